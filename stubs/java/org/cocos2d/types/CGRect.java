/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: a
 * rectangle; only its size is kept.
 */
package org.cocos2d.types;

public class CGRect {

	public CGSize size;

	public CGRect(CGSize size) {
		this.size = size;
	}
}
