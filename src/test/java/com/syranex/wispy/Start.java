/*
 * Starts the app the way a user would, with Wi-Fi connected. The screen class comes from the
 * component name of the intent MainActivity started, and that screen is built with the same intent
 * so its extras reach it. The decor view is drawn into an ARGB bitmap and saved as a PNG.
 */
package com.syranex.wispy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, run by the README's start command: MainActivity with Wi-Fi on and connected,
 * then the screen it opens, whose text is printed and whose picture goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Radios.wifiConnected();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// visible() attaches the window so layout gives the decor view a real size;
		// Bitmap.createBitmap throws when the width or height is 0.
		Activity screen = Robolectric.buildActivity(screenClass, intent).setup().visible().get();
		// The idle lets posted work fill the screen before its texts are read.
		Radios.idle(1000);

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screenClass.getSimpleName());
		for (String text : Radios.texts(root)) {
			System.out.println("  " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
