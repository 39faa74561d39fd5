/*
 * Stand-in for cocos2d for Android, a game engine and renderer that is not rebuilt here: a node of
 * a scene. It keeps its position, scale, rotation and children, and draws nothing.
 */
package org.cocos2d.nodes;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

import java.util.ArrayList;
import java.util.List;

public class CCNode {

	private final List<CCNode> children = new ArrayList<CCNode>();
	private CCNode parent;
	private int zOrder;
	private float x;
	private float y;
	private float scaleX = 1;
	private float scaleY = 1;
	private float rotation;
	private CGSize contentSize = new CGSize(0, 0);

	protected void setContentSize(CGSize contentSize) {
		this.contentSize = contentSize;
	}

	/** Children stay sorted by z order; equal orders keep the order they were added in. */
	public void addChild(CCNode child, int z) {
		int index = 0;
		while (index < children.size() && children.get(index).zOrder <= z) {
			index++;
		}
		child.zOrder = z;
		child.parent = this;
		children.add(index, child);
	}

	public void addChild(CCNode child) {
		addChild(child, 0);
	}

	public List<CCNode> getChildren() {
		return children;
	}

	public void removeFromParentAndCleanup(boolean cleanup) {
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	/** The node's size with its scale applied. */
	public CGRect getBoundingBox() {
		return new CGRect(new CGSize(contentSize.width * Math.abs(scaleX), contentSize.height * Math.abs(scaleY)));
	}

	public void runAction(CCAction action) {
		action.startWithTarget(this);
	}
}
