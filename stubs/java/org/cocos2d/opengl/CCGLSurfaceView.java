/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: the view
 * the director attaches to. It draws nothing.
 */
package org.cocos2d.opengl;

import android.content.Context;
import android.view.View;

public class CCGLSurfaceView extends View {

	public CCGLSurfaceView(Context context) {
		super(context);
	}
}
