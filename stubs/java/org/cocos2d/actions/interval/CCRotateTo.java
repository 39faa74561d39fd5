/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: turns a
 * node to an angle. Nothing animates, so the duration is not waited for.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCRotateTo extends CCAction {

	private final float angle;

	protected CCRotateTo(float duration, float angle) {
		this.angle = angle;
	}

	public static CCRotateTo action(float duration, float angle) {
		return new CCRotateTo(duration, angle);
	}

	@Override
	public void startWithTarget(CCNode target) {
		target.setRotation(angle);
	}
}
