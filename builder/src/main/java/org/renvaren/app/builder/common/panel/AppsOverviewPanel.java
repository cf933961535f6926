/*
 * Shows a logo header above a TreeParentCardsPanel and rebuilds that panel's cards from a list of
 * apps. update() gathers apps by project group in order of first appearance. All cards of a group
 * are emitted together where the group's first member appears, while ungrouped apps keep their own
 * place. For apps A (group g1), B (no group) and C (g1), the cards come out as A, C, B, with A and
 * C titled g1. After the cards are set, each one's corner status starts as CHECKING, and later
 * calls to setCardCornerStatus change it per node.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.LogoPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This panel displays the apps as cards, grouped by project group.
 */
public class AppsOverviewPanel extends BasePanel {

	private static final int LOGO_WIDTH = 220;

	private final TreeParentCardsPanel mCardsPanel;

	public AppsOverviewPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());
		add(buildLogoPanel(), BorderLayout.NORTH);
		mCardsPanel = new TreeParentCardsPanel(settings, true);
		add(mCardsPanel, BorderLayout.CENTER);
	}

	public void setNavigationListener(TreeParentCardsPanel.CardNavigationListener listener) {
		mCardsPanel.setNavigationListener(listener);
	}

	public void setCardCornerStatus(AppBuilderTreeNode node, TreeParentCardsPanel.CardCornerStatus status) {
		mCardsPanel.setCardCornerStatus(node, status);
	}

	private JPanel buildLogoPanel() {
		JPanel panel = new JPanel();
		// The top and bottom padding are given in dialog units and converted to pixels so they
		// scale with the font.
		panel.setBorder(new EmptyBorder(dialogUnitYToPixels(14), 0, dialogUnitYToPixels(4), 0));
		JPanel logoPanel = LogoPanel.build(getSettings(), LOGO_WIDTH);
		logoPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		panel.add(logoPanel);
		return panel;
	}

	public void update(
			List<AppDefinition> apps,
			Function<AppDefinition, AppBuilderTreeNode> nodeResolver) {
		List<TreeParentCardsPanel.TreeParentCard> cards = new ArrayList<>();
		// A LinkedHashMap keeps each group's members in the order the apps were listed.
		Map<String, List<AppDefinition>> membersByGroup = new LinkedHashMap<>();
		for (AppDefinition app : apps) {
			if (app.hasProjectGroup()) {
				membersByGroup.computeIfAbsent(app.getProjectGroup(), key -> new ArrayList<>()).add(app);
			}
		}
		Set<String> emittedGroups = new HashSet<>();
		for (AppDefinition app : apps) {
			if (app.hasProjectGroup()) {
				String group = app.getProjectGroup();
				// Set.add returns false for a group already emitted, so each group's cards are
				// added only once, at its first member.
				if (emittedGroups.add(group)) {
					addCardsForGroup(cards, membersByGroup.get(group), group, nodeResolver);
				}
			}
			else {
				// An ungrouped app becomes a one-card group with a null title, so no group title
				// is set on it.
				addCardsForGroup(cards, Collections.singletonList(app), null, nodeResolver);
			}
		}
		mCardsPanel.update(cards);
		for (TreeParentCardsPanel.TreeParentCard card : cards) {
			// Every card starts in the CHECKING state until a later call sets its real status.
			mCardsPanel.setCardCornerStatus(card.getNode(), TreeParentCardsPanel.CardCornerStatus.CHECKING);
		}
	}

	private void addCardsForGroup(
			List<TreeParentCardsPanel.TreeParentCard> cards,
			List<AppDefinition> groupApps,
			String groupTitle,
			Function<AppDefinition, AppBuilderTreeNode> nodeResolver) {
		for (AppDefinition app : groupApps) {
			AppBuilderTreeNode node = nodeResolver.apply(app);
			TreeParentCardsPanel.TreeParentCard card = new TreeParentCardsPanel.TreeParentCard(
					getCardTitle(app),
					getCardDescription(app),
					node,
					FileManager.getAppIcon(app));
			// A blank group title is left unset rather than applied to the card.
			if (StringUtils.isNotBlank(groupTitle)) {
				card.setGroupTitle(groupTitle);
			}
			cards.add(card);
		}
	}

	private String getCardTitle(AppDefinition app) {
		String name = app.getProjectName();
		// Falls back to the localized "App" text when the project name is blank.
		return StringUtils.isNotBlank(name) ? name : getString("App");
	}

	private String getCardDescription(AppDefinition app) {
		// A missing package name shows as an empty description.
		return StringUtils.nullToEmpty(app.getPackageName());
	}

	@Override
	public void addFinderItems(AppDefinition app, FinderItems finderItems, String pageId, String tabTitle) {
		mCardsPanel.addFinderItems(app, finderItems, pageId, tabTitle);
	}
}
