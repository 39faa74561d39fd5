/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: a sprite
 * takes the size of the PNG of that name in the app's assets, and draws nothing.
 */
package org.cocos2d.nodes;

import org.cocos2d.types.CGSize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CCSprite extends CCNode {

	protected CCSprite() {
	}

	public static CCSprite sprite(String filepath) {
		CCSprite sprite = new CCSprite();
		sprite.setContentSize(pngSize(filepath));
		return sprite;
	}

	/** Reads the width and height from the PNG's header chunk, which follows its 8-byte signature. */
	private static CGSize pngSize(String filepath) {
		try {
			InputStream in = CCDirector.sharedDirector().getContext().getAssets().open(filepath);
			try {
				DataInputStream data = new DataInputStream(in);
				data.skipBytes(16);
				int width = data.readInt();
				int height = data.readInt();
				return new CGSize(width, height);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot read sprite " + filepath, e);
		}
	}
}
