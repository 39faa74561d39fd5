/*
 * Draws two side-by-side dial gauges, labelled Downloading and Uploading in megabits per second,
 * as a cocos2d layer and animates each needle toward a new reading. The constructor sizes every
 * sprite and label from the director's display size. getSurfaceView creates the GL view once,
 * attaches the shared director to it and keeps it in a static field until onDestroy clears it.
 * setValue1 and setValue2 drop out-of-range readings, stretch the rest with a piecewise scale and
 * turn them into a needle angle from -128 to 128 degrees. addChartInSurfaceView puts the layer in
 * a new scene and starts it.
 */
package com.syranex.wispy.adapters;

import android.content.Context;
import android.util.Log;

import org.cocos2d.actions.interval.CCRotateTo;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class DialChart extends CCLayer
{
	private final String TAG = "DialChart";

	// Chart Values
	private float	duration1;
	private float	duration2;
	
	private float	x1;
	private float	x2;
	
	private float	y1;
	private float	y2;
	
	private float	minValue1;
	private float	maxValue1;
	private float	minValue2;
	private float	maxValue2;
	
	private float value1;
	private float value2;
	
	/**
	 * Needle angles span minAngle to minAngle+256, so a reading at the minimum points to -128
	 * degrees.
	 */
	private final float minAngle = -128;
	private final float maxAngle = 128;
	
	private float angle1;
	private float angle2;
	
	// Chart widgets
	private CCSprite needleSprite1;
	private CCSprite needleSprite2;
	
	private float displayWidth;
	private float displayHeight;
	private float chartsHeight;
	
	private static CCGLSurfaceView glSurfaceView;

	public DialChart()
	{
		// Enable touches.
		this.setIsTouchEnabled( true );
		// Enable KeyBoard
		this.setIsKeyEnabled( true );
		
		CGSize displaySize = CCDirector.sharedDirector().displaySize();
		displayWidth = displaySize.width;
		displayHeight = displaySize.height;
		Log.i(TAG,"displayWidth:"+displayWidth+" displayHeight:"+displayHeight);
		
		// Initialize Variables
		this.init();
		
		CCSprite spriteBackground = CCSprite.sprite("background.png");
		CGSize backgroundSize = spriteBackground.getBoundingBox().size;
		spriteBackground.setScaleX(displayWidth/backgroundSize.width);
		spriteBackground.setScaleY(displayHeight/backgroundSize.height);
		spriteBackground.setPosition(0.5f*displayWidth, 0.5f*displayHeight);
		// Z orders are background 0, meters 1, needles 2, center wheels 3 and labels 4, so the
		// needles draw over the dial face and under the hub.
		this.addChild(spriteBackground,0);
		
		// Dial
		CCSprite spriteMeter1 = CCSprite.sprite("meter.png");
		spriteMeter1.setPosition(displayWidth*x1, displayHeight*y1);
		CGSize spriteMeter1Size = spriteMeter1.getBoundingBox().size;
		this.addChild(spriteMeter1,1);
		
		CCSprite spriteMeter2 = CCSprite.sprite("meter.png");
		spriteMeter2.setPosition(displayWidth*x2, displayHeight*y2);
		CGSize spriteMeter2Size = spriteMeter2.getBoundingBox().size;
		this.addChild(spriteMeter2,1);
		
		// Each meter is shrunk horizontally to at most 45% of the display width, then stretched
		// vertically to match its width. For example, a 600x400 meter on a 1000-wide display gets
		// scaleX 0.75 (width 450), then scaleY 450/400 = 1.125 (height 450).
		if(spriteMeter1Size.width>0.45f*displayWidth){
			spriteMeter1.setScaleX(0.45f*displayWidth/spriteMeter1Size.width);
			spriteMeter1Size = spriteMeter1.getBoundingBox().size;
		}
		if(spriteMeter2Size.width>0.45f*displayWidth){
			spriteMeter2.setScaleX(0.45f*displayWidth/spriteMeter2Size.width);
			spriteMeter2Size = spriteMeter2.getBoundingBox().size;
		}
		
		spriteMeter1.setScaleY(spriteMeter1Size.width/spriteMeter1Size.height);
		spriteMeter2.setScaleY(spriteMeter2Size.width/spriteMeter2Size.height);
		spriteMeter1Size = spriteMeter1.getBoundingBox().size;
		spriteMeter2Size = spriteMeter2.getBoundingBox().size;
		
		// This is the taller of the two scaled meters, reported through getChartsHeight and used
		// by getSpaceAboveCharts.
		chartsHeight = spriteMeter2Size.height>spriteMeter1Size.height?spriteMeter2Size.height:spriteMeter1Size.height;
		
		CCSprite spriteWheel1 = CCSprite.sprite("center_wheel.png");
		spriteWheel1.setPosition(displayWidth*x1, displayHeight*y1);
		this.addChild(spriteWheel1,3);
		
		CCSprite spriteWheel2 = CCSprite.sprite("center_wheel.png");
		spriteWheel2.setPosition(displayWidth*x2, displayHeight*y2);
		this.addChild(spriteWheel2,3);
		
		needleSprite1 = CCSprite.sprite("arrow.png");
		needleSprite1.setPosition(displayWidth*x1, displayHeight*y1);
		this.addChild(needleSprite1, 2);
		
		needleSprite2 = CCSprite.sprite("arrow.png");
		needleSprite2.setPosition(displayWidth*x2, displayHeight*y2);
		this.addChild(needleSprite2, 2);
		
		CCLabel label1 = CCLabel.makeLabel( "Downloading", "Helvetica",0.025f*displayWidth);
		// The title sits 20% of the meter height below the dial center, and the units line sits
		// one label height further down.
		label1.setPosition(displayWidth*x1,displayHeight*y1-spriteMeter1Size.height*0.2f);
		label1.setColor( new ccColor3B(255, 255, 255 ));
		this.addChild(label1,4);
		CCLabel label1units = CCLabel.makeLabel( "Megabits per second", "Helvetica",0.020f*displayWidth);
		CGSize label1uinitsSize = label1units.getBoundingBox().size;
		label1units.setPosition(displayWidth*x1,displayHeight*y1-spriteMeter1Size.height*0.2f-label1uinitsSize.height);
		label1units.setColor( new ccColor3B(255, 255, 255));
		this.addChild(label1units,4);
		
		CCLabel label2 = CCLabel.makeLabel( "Uploading", "Helvetica",0.025f*displayWidth);
		label2.setPosition(displayWidth*x2,displayHeight*y2-spriteMeter2Size.height*0.2f);
		label2.setColor( new ccColor3B(255, 255, 255 ));
		this.addChild(label2,4);
		CCLabel label2units = CCLabel.makeLabel( "Megabits per second", "Helvetica",0.020f*displayWidth);
		CGSize label2uinitsSize = label2units.getBoundingBox().size;
		label2units.setPosition(displayWidth*x2,displayHeight*y2-spriteMeter2Size.height*0.2f-label2uinitsSize.height);
		label2units.setColor( new ccColor3B(255, 255, 255));
		this.addChild(label2units,4);
		
		// Zero passes the range check with the default limits, so both needles start at -128
		// degrees.
		this .setValue1(0.0f);
		this .setValue2(0.0f);
		
	}
	
	private void init(){
		
		x1 = 0.25f;
		x2 = 0.75f;
		y1 = 0.75f;
		y2 = 0.75f;
		duration1 = 0.25f;
		duration2 = 0.25f;
		minValue1 = 0.0f;
		maxValue1 = 100.0f;
		minValue2 = 0.0f;
		maxValue2 = 100.0f;
	}
	
	public float getChart1X() {
		return x1;
	}

	/**
	 * Position setters only store the fraction of the display size: sprites placed by the
	 * constructor stay where they are, and y1 also feeds getSpaceAboveCharts.
	 */
	public void setChart1X(float x1) {
		this .x1=x1;
	}
	
	public float getChart2X() {
		return x2;
	}

	public void setChart2X(float x2) {
		this .x2=x2;
	}
	
	public float getChart1Y() {
		return y1;
	}

	public void setChart1Y(float y1) {
		this .y1=y1;
	}
	
	public float getChart2Y() {
		return y2;
	}

	public void setChart2Y(float y2) {
		this .y2=y2;
	}

	public float getMinValue1() {
		return minValue1;
	}
	
	public float getMinValue2() {
		return minValue2;
	}

	public void setMinValue1(float min1) {
		minValue1 = min1;
	}
	
	public void setMinValue2(float min2) {
		minValue2 = min2;
	}
	
	public float getMaxValue1() {
		return maxValue1;
	}
	
	public float getMaxValue2() {
		return maxValue2;
	}
	
	public void setMaxValue1(float max1) {
		maxValue1 = max1;
	}
	
	public void setMaxValue2(float max2) {
		maxValue2 = max2;
	}
	
	public float getValue1() {
		return value1;
	}
	
	public float getValue2() {
		return value2;
	}
	
	public void setValue1(float value) {
		
		// Readings below minValue1 or at or above maxValue1 are ignored, so with the defaults a
		// reading of exactly 100 leaves the needle where it was.
		if(value<minValue1 || value >=maxValue1){
			return;
		}

		this.value1 = value;
		
		float absoluteValue = getAbsoluteValue(value);
		// With the default limits, value 10 maps to 30 on the stretched scale, which is 30% of the
		// range, so angle1 = 0.30*256 - 128 = -51.2 degrees. Value 50 maps to 70 and gives 51.2.
		float relativeValue = (absoluteValue-minValue1)*100.0f/(maxValue1-minValue1);
		angle1 = (relativeValue/100.0f)*256.0f + minAngle;
		Log.i(TAG, "setValue1 :: value:"+absoluteValue+" percentage:"+relativeValue+" angle:"+angle1);
		// CCRotateTo animates the needle to an absolute angle over duration1 seconds rather than
		// rotating it by a delta.
		needleSprite1.runAction(CCRotateTo.action(duration1, angle1 ));
	}
	
	public void setValue2(float value) {
		if(value<minValue2 || value >=maxValue2){
			return;
		}

		this.value2 = value;
		
		float absoluteValue = getAbsoluteValue(value);
		float relativeValue = (absoluteValue-minValue2)*100.0f/(maxValue2-minValue2);
		angle2 = (relativeValue/100.0f)*256.0f + minAngle;
			
		needleSprite2.runAction(CCRotateTo.action(duration2, angle2 ));
	}
	
	// Maps a value onto a piecewise linear dial scale
	private float getAbsoluteValue(float value){
		
		// Breakpoints 1, 5, 10, 50, 75 and 90 map to 10, 20, 30, 70, 80 and 90, so the curve is
		// continuous, low readings get more dial space and values above 90 pass through unchanged.
		// For example, 3 maps to 10+2.5*2 = 15. The scale works on the raw value and ignores
		// minValue and maxValue.
		float a = 0.0f;
		if(value<=1.0f){
			a = 10*value;
		}
		else if(value<=5.0f){
			a = 10+2.5f*(value-1.0f);
		}
		else if(value<=10.0f){
			a = 20+2.0f*(value-5.0f);
		}
		else if(value<=50.0f){
			a = 30+value-10.0f;
		}
		else if(value<=75.0f){
			a = 70+(value-50.0f)/2.5f;
		}
		else if(value<=90.0f){
			a = 80+(value-75.0f)/1.5f;
		}
		else {
			a = value;
		}
		return a;
	}
	
	public float getDuration1() {
		return duration1;
	}

	public void setDuration1(float delay1) {
		this .duration1=delay1;
	}
	
	public float getDuration2() {
		return duration2;
	}

	public void setDuration2(float delay2) {
		this .duration2=delay2;
	}
	
	public static CCGLSurfaceView getSurfaceView(Context context){
		Log.i("DialChart","getSurfaceView");
		// The view is created and attached only once; later calls return the cached view, even
		// when given a different context.
		if(glSurfaceView==null){
			
			glSurfaceView = new CCGLSurfaceView( context );
			CCDirector.sharedDirector().attachInView(glSurfaceView);
		}
		return glSurfaceView;
	}
	
	public void addChartInSurfaceView(){
		
		Log.i(TAG,"addChartInSurfaceView");
		// Each call wraps this layer in a new scene and hands that scene to the director.
		CCScene scene = CCScene.node();
		scene.addChild( this );
		CCDirector.sharedDirector().runWithScene( scene);
	}
	public float getSpaceAboveCharts() {
		// With y1 0.75, display height 800 and chartsHeight 200, this gives 0.25*800 - 100 = 100,
		// the gap between the top of dials centered on y1 and the top of the display.
		return (1-y1)*displayHeight-0.5f*chartsHeight;
	}
	public float getChartsHeight() {
		return chartsHeight;
	}
	
	public void onDestroy(){
		Log.i(TAG,"onDestroy");
		// This only drops the cached view, so the next getSurfaceView call builds and attaches a
		// new one.
		glSurfaceView = null;
	}
}
