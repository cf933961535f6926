package org.renvaren.app.builder.common.components;

import javax.swing.tree.DefaultMutableTreeNode;

import org.renvaren.app.builder.common.node.BaseNode;

/**
 * A node of the builder's tree. Its user object is a BaseNode (or the text of a plain node); it
 * can be hidden, and a BaseNode can keep itself out of the simple view.
 */
public class AppBuilderTreeNode extends DefaultMutableTreeNode {

	private boolean mVisible = true;

	public AppBuilderTreeNode(Object userObject) {
		super(userObject);
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	/**
	 * Whether the node shows: not hidden and, in the simple view, meant for the simple view.
	 */
	public boolean isVisible(boolean simpleView) {
		boolean visible = mVisible;
		if (visible && simpleView && getUserObject() instanceof BaseNode) {
			visible = ((BaseNode) getUserObject()).isVisibleInSimpleView();
		}
		return visible;
	}

	public String getCardDescriptionStringId() {
		return (getUserObject() instanceof BaseNode) ? ((BaseNode) getUserObject()).getCardDescriptionStringId() : null;
	}

	public String getImageType() {
		return (getUserObject() instanceof BaseNode) ? ((BaseNode) getUserObject()).getImageType() : "generic";
	}
}
