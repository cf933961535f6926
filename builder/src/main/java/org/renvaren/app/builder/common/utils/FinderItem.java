/*
 * Holds one searchable text entry and where it was found. FinderItems fills either a page id with
 * a tab title, or a tree node with a page title, and leaves the other pair null. The component
 * holding the text is stored in both cases.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Component;

import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FinderItem {
	private String mPageId;
	private String mPageTitle;
	private String mTabTitle;
	private Component mComponent;
	private String mText;
	private AppBuilderTreeNode mTreeNode;

	public String getPageId() {
		return mPageId;
	}

	public void setPageId(String pageId) {
		mPageId = pageId;
	}

	public String getPageTitle() {
		return mPageTitle;
	}

	public void setPageTitle(String pageTitle) {
		mPageTitle = pageTitle;
	}

	public Component getComponent() {
		return mComponent;
	}

	public void setComponent(Component component) {
		mComponent = component;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public AppBuilderTreeNode getTreeNode() {
		return mTreeNode;
	}

	public void setTreeNode(AppBuilderTreeNode treeNode) {
		mTreeNode = treeNode;
	}

	public String getTabTitle() {
		return mTabTitle;
	}

	public void setTabTitle(String title) {
		mTabTitle = title;
	}

	/**
	 * A blank title counts as absent, so null, empty and whitespace-only titles all return false.
	 */
	public boolean hasTabTitle() {
		return StringUtils.isNotBlank(mTabTitle);
	}

	public boolean hasTreeNode() {
		return (mTreeNode != null);
	}
}
