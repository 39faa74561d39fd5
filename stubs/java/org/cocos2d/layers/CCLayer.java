/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: a layer of
 * a scene. It takes no touches or keys.
 */
package org.cocos2d.layers;

import org.cocos2d.nodes.CCNode;

public class CCLayer extends CCNode {

	public void setIsTouchEnabled(boolean enabled) {
	}

	public void setIsKeyEnabled(boolean enabled) {
	}
}
