/*
 * Collects FinderItem entries for searching and keeps only entries whose text is not blank. Before
 * storing, it strips tags and replaces a few HTML entities. Each of the two public add overloads
 * fills one location path, page id with tab, or tree node with page title.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Component;
import java.util.ArrayList;

import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FinderItems extends ArrayList<FinderItem> {
	public void add(String pageId, String tabTitle, Component component, String text) {
		add(pageId, null, null, tabTitle, component, text);
	}
	public void add(AppBuilderTreeNode treeNode, String pageTitle, Component component, String text) {
		add(null, pageTitle, treeNode, null, component, text);
	}
	private void add(String pageId, String pageTitle, AppBuilderTreeNode treeNode, String tabTitle, Component component, String text) {
		// Blank text adds nothing; text made only of entities such as "&nbsp;" passes this check
		// and is stored as an empty string after the trim.
		if (StringUtils.isNotBlank(text)) {
			String textToAdd = StringUtils.stripTags(text);
			// The entities are replaced after tags are stripped, so "a&nbsp;&lt;b&gt;" becomes "a
			// <b>" and that literal text is kept.
			textToAdd = textToAdd.replace("&nbsp;", " ");
			textToAdd = textToAdd.replace("&bull;", " ");
			textToAdd = textToAdd.replace("&lt;", "<");
			textToAdd = textToAdd.replace("&gt;", ">");
			textToAdd = textToAdd.trim();
			FinderItem finderItem = new FinderItem();
			finderItem.setPageId(pageId);
			finderItem.setPageTitle(pageTitle);
			finderItem.setTreeNode(treeNode);
			finderItem.setTabTitle(tabTitle);
			finderItem.setComponent(component);
			finderItem.setText(textToAdd);
			add(finderItem);
		}
	}
}
