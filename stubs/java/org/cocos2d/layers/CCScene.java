/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: the root
 * node that the director runs.
 */
package org.cocos2d.layers;

import org.cocos2d.nodes.CCNode;

public class CCScene extends CCNode {

	protected CCScene() {
	}

	public static CCScene node() {
		return new CCScene();
	}
}
