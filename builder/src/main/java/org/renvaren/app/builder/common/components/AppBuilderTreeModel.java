package org.renvaren.app.builder.common.components;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The builder's tree model. It leaves out hidden nodes once the filter is on, and nodes not meant
 * for the simple view while the simple view is on.
 */
public class AppBuilderTreeModel extends DefaultTreeModel {

	private boolean mFilterActive;
	private boolean mSimpleView;

	public AppBuilderTreeModel(TreeNode root) {
		super(root);
	}

	public void activateFilter(boolean active) {
		mFilterActive = active;
	}

	public void setSimpleView(boolean simpleView) {
		mSimpleView = simpleView;
		reload();
	}

	public boolean isNodeVisible(AppBuilderTreeNode node) {
		if (node == null) {
			return false;
		}
		boolean visible = !mFilterActive || node.isVisible(false);
		if (visible && mSimpleView) {
			visible = node.isVisible(true);
		}
		return visible;
	}

	private boolean isChildVisible(Object child) {
		return !(child instanceof AppBuilderTreeNode) || isNodeVisible((AppBuilderTreeNode) child);
	}

	@Override
	public Object getChild(Object parent, int index) {
		TreeNode node = (TreeNode) parent;
		int visibleIndex = -1;
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode child = node.getChildAt(i);
			if (isChildVisible(child) && ++visibleIndex == index) {
				return child;
			}
		}
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		TreeNode node = (TreeNode) parent;
		int count = 0;
		for (int i = 0; i < node.getChildCount(); i++) {
			if (isChildVisible(node.getChildAt(i))) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null) {
			return -1;
		}
		TreeNode node = (TreeNode) parent;
		int visibleIndex = -1;
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode c = node.getChildAt(i);
			if (isChildVisible(c)) {
				visibleIndex++;
				if (c == child) {
					return visibleIndex;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0 && ((TreeNode) node).isLeaf();
	}

	/**
	 * While nodes are left out, the inserted children may be hidden, so the parent's subtree is
	 * reloaded rather than told about single indices.
	 */
	@Override
	public void nodesWereInserted(TreeNode parent, int[] childIndices) {
		if (mFilterActive || mSimpleView) {
			reload(parent);
		} else {
			super.nodesWereInserted(parent, childIndices);
		}
	}

	@Override
	public void removeNodeFromParent(MutableTreeNode node) {
		if (!mFilterActive && !mSimpleView) {
			super.removeNodeFromParent(node);
			return;
		}
		TreeNode parent = node.getParent();
		if (parent instanceof MutableTreeNode) {
			((MutableTreeNode) parent).remove(node);
			reload(parent);
		}
	}
}
