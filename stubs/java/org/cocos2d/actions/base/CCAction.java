/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: an action
 * that a node runs. Nothing animates: an action takes effect at once.
 */
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCAction {

	public abstract void startWithTarget(CCNode target);
}
