/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: a text
 * label, sized from its text and font size, that draws nothing.
 */
package org.cocos2d.nodes;

import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CCLabel extends CCNode {

	protected CCLabel(String text, float fontSize) {
		setContentSize(new CGSize(text.length() * fontSize * 0.6f, fontSize));
	}

	public static CCLabel makeLabel(String text, String fontName, float fontSize) {
		return new CCLabel(text, fontSize);
	}

	public void setColor(ccColor3B color) {
	}
}
