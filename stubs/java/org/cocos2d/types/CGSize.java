/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: a size.
 */
package org.cocos2d.types;

public class CGSize {

	public float width;
	public float height;

	public CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
