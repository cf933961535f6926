/*
 * Builds the Book Collections line and the engagement feature links of an app summary when the app
 * is a library, and sends clicks on collection links to a registered navigation listener.
 * updateBookCollections refills a map from generated link ids to collections, and
 * onSummaryLinkClicked reads that map later, so a click only resolves against the collections from
 * the latest update. Apps that are not libraries use the base panel's feature list, and link ids
 * without the collection prefix go to the base click handler.
 */
package org.renvaren.app.builder.common.reader.panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.builder.common.panel.AppSummaryPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * This class defines the summary panel for the common reader builder.
 */
public class CommonReaderAppSummaryPanel extends AppSummaryPanel {
	/**
	 * Implemented by the owner of the panel to open the page for the clicked collection.
	 */
	public interface BookCollectionNavigationListener {
		void showBookCollectionPage(final AppDefinition app, final BookCollection bookCollection);
	}

	/**
	 * Prefix of every collection link id; onSummaryLinkClicked uses it to tell collection links
	 * apart from engagement links.
	 */
	private static final String LINK_BOOK_COLLECTION = "bookCollection:";

	/**
	 * Maps each generated link id to its collection; rebuilt on every updateBookCollections call.
	 */
	private final Map<String, BookCollection> mBookCollectionLinks = new HashMap<>();
	/**
	 * May stay null, in which case clicks on collection links do nothing.
	 */
	private BookCollectionNavigationListener mBookCollectionNavigationListener;

	/**
	 * Initializes a new instance of the CommonReaderAppSummaryPanel class.
	 */
	public CommonReaderAppSummaryPanel(final CommonReaderSettings settings) {
		super(settings);
	}

	/**
	 * Set the listener for when a book collection is clicked.
	 */
	public void setBookCollectionNavigationListener(final BookCollectionNavigationListener listener) {
		mBookCollectionNavigationListener = listener;
	}

	/**
	 * Updates the Book Collections section.
	 */
	@Override
	protected void updateBookCollections(final AppDefinition app) {
		final List<SummaryTextPiece> pieces = new ArrayList<>();
		// Clearing first means ids from an earlier app or update no longer resolve to stale
		// collections.
		mBookCollectionLinks.clear();

		if (app instanceof AppLibrary) {
			AppLibrary library = (AppLibrary)app;
			// The separator goes only between collections that are shown, so skipping a
			// blank-named first collection leaves no leading comma.
			boolean firstCollection = true;
			for (BookCollection bc : library.getBookCollections()) {
				String collection = getBookCollectionName(library, bc);
				if (StringUtils.isNotBlank(collection)) {
					if (!firstCollection) {
						pieces.add(buildSummaryTextPiece(", "));
					}

					// Ids are numbered by the count of collections linked so far in this pass, so
					// the first is "bookCollection:0" and the second "bookCollection:1".
					final String linkId = LINK_BOOK_COLLECTION + mBookCollectionLinks.size();
					mBookCollectionLinks.put(linkId, bc);
					pieces.add(buildSummaryLinkPiece(collection, linkId));
					// Each entry reads as the linked name followed by a space and the formatted
					// book count.
					pieces.add(buildSummaryTextPiece(" " + getBookCountText(bc)));
					firstCollection = false;
				}
			}
		}

		// Pieces stay empty when the app is not a library, has no collections, or every name is
		// blank, and the localized "none" text is shown instead.
		if (pieces.isEmpty()) {
			setBookCollectionsText(getString("App_Summary_None"));
		} else {
			setBookCollectionsText(pieces);
		}
	}

	/**
	 * Gets the engagement feature links.
	 */
	@Override
	protected List<SummaryLinkValue> getEngagementFeatureLinks(final AppDefinition app) {
		List<SummaryLinkValue> features = new ArrayList<>();
		// The order of these checks sets the order of the links in the summary; several features
		// are listed only when the settings report isSab.
		if (app instanceof AppLibrary) {
			AppLibrary library = (AppLibrary)app;

			// Text on image
			if (getSettings().isSab() && library.getConfig().hasFeature("text-on-image")) {
				features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Verse_On_Image"), "Text_On_Image"));
			}

			// Verse of the day
			if (getSettings().isSab() && library.getConfig().hasFeature("verse-of-the-day")) {
				features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Verse_Of_The_Day"), "Notifications"));
			}

			// Plans
			if (library.hasPlan()) {
				features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Plans"), "Plans"));
			}

			// News Feeds
			if (hasNewsFeeds(app)) {
				features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_News_Feeds"), "Feeds"));
			}

			// Onboarding
			if (hasOnboarding(app)) {
				features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Onboarding"), "Onboarding"));
			}

			// Resource Collections
			if (getSettings().isSab() && library.hasResourceCollections()) {
				features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Resources"), "Resource_Collections"));
			}

			// AI Assistant
			if (getSettings().isSab() && library.getAssistant().isEnabled()) {
				features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Assistant"), "Assistant"));
			}
		} else {
			features = super.getEngagementFeatureLinks(app);
		}

		return features;
	}

	/**
	 * Determines whether the specified link id belongs to the Engagement section.
	 */
	@Override
	protected boolean isEngagementLink(final String linkId) {
		// Adds the feature ids built above; "Feeds" and "Onboarding" are not listed here, so
		// whether they count depends on the base check.
		return super.isEngagementLink(linkId) ||
				"Notifications".equals(linkId) ||
				"Assistant".equals(linkId) ||
				"Plans".equals(linkId) ||
				"Resource_Collections".equals(linkId) ||
				"Text_On_Image".equals(linkId);
	}

	/**
	 * Handles when a summary link is clicked.
	 */
	@Override
	protected void onSummaryLinkClicked(final String linkId) {
		if (linkId.startsWith(LINK_BOOK_COLLECTION)) {
			AppDefinition app = getAppDefinition();
			BookCollection bc = mBookCollectionLinks.get(linkId);
			// If the app, the mapped collection or the listener is missing, the click is ignored.
			if (app != null && bc != null && mBookCollectionNavigationListener != null) {
				mBookCollectionNavigationListener.showBookCollectionPage(app, bc);
			}
		} else {
			super.onSummaryLinkClicked(linkId);
		}
	}

	/**
	 * Falls back from the name to the abbreviation, then to a localized numbered default using the
	 * 1-based position in the library, so the third collection gets 3.
	 */
	private String getBookCollectionName(final AppLibrary library, final BookCollection bc) {
		String result = bc.getName().getFirstText();
		if (StringUtils.isBlank(result)) {
			result = bc.getAbbrev().getFirstText();
		}
		if (StringUtils.isBlank(result)) {
			int index = library.getBookCollections().indexOf(bc);
			result = StringUtils.format(getString("Book_Collection_Default_Name_With_Number"), index + 1);
		}
		return result;
	}

	private String getBookCountText(final BookCollection bc) {
		return StringUtils.format(getString("App_Summary_Book_Count"), bc.getBooks().size());
	}
}
