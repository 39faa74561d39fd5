/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: it keeps
 * the view it is attached to and the running scene, and draws nothing.
 */
package org.cocos2d.nodes;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import org.cocos2d.layers.CCScene;
import org.cocos2d.types.CGSize;

public class CCDirector {

	private static CCDirector sharedDirector;
	private View view;
	private CCScene runningScene;

	private CCDirector() {
	}

	public static synchronized CCDirector sharedDirector() {
		if (sharedDirector == null) {
			sharedDirector = new CCDirector();
		}
		return sharedDirector;
	}

	public void attachInView(View view) {
		this.view = view;
	}

	Context getContext() {
		return view.getContext();
	}

	/** The attached view's size once it has one, the screen's until then. */
	public CGSize displaySize() {
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			return new CGSize(view.getWidth(), view.getHeight());
		}
		DisplayMetrics metrics = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
		return new CGSize(metrics.widthPixels, metrics.heightPixels);
	}

	public void runWithScene(CCScene scene) {
		runningScene = scene;
	}

	public CCScene getRunningScene() {
		return runningScene;
	}

	public void end() {
		runningScene = null;
		view = null;
	}
}
