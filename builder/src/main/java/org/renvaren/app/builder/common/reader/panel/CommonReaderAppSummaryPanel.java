/*
 * Builds the summary text for reader apps. It lists each book collection as a clickable link
 * followed by its book count, and it lists engagement features as links whose ids name the page to
 * open. Each collection link gets an id of the form "bookCollection:" plus a counter. A map from
 * id to collection is cleared and rebuilt on every update, so a click is resolved against the
 * collections from the latest update. Clicks on collection links go to a navigation listener, and
 * all other clicks go to the base class.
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

public class CommonReaderAppSummaryPanel extends AppSummaryPanel
{
    // INTERFACE ///////////////////////////////////////////////////////////////////////////////////

    public interface BookCollectionNavigationListener
    {
        /**
         * Called when a collection link is clicked, with the current app definition and the
         * collection that the clicked link id maps to.
         */
        public void showBookCollectionPage(AppDefinition app, BookCollection bookCollection);
    }

    // CONSTRUCTOR /////////////////////////////////////////////////////////////////////////////////

    public CommonReaderAppSummaryPanel(CommonReaderSettings settings)
    {
        super(settings);
    }

    // PUBLIC METHODS //////////////////////////////////////////////////////////////////////////////

    public void setBookCollectionNavigationListener(BookCollectionNavigationListener listener)
    {
        mBookCollectionNavigationListener = listener;
    }

    // PROTECTED METHODS //////////////////////////////////////////////////////////////////////////

    @Override
    protected void updateBookCollections(AppDefinition app)
    {
        List<SummaryTextPiece> pieces = new ArrayList<>();

        // Clearing first keeps link ids from an earlier app or update from resolving to
        // collections that are no longer shown.
        mBookCollectionLinks.clear();

        // add Book Collections
        if (app instanceof AppLibrary)
        {
            AppLibrary library = (AppLibrary)app;

            // The ", " separator goes only between collections that were actually added, so a
            // collection with a blank name is skipped without leaving an extra comma.
            boolean firstCollection = true;
            for (BookCollection bc : library.getBookCollections())
            {
                String collection = getBookCollectionName(library, bc);
                if (StringUtils.isNotBlank(collection))
                {
                    if (!firstCollection)
                    {
                        pieces.add(buildSummaryTextPiece(", "));
                    }

                    // The number is the map size before this insert, so ids run bookCollection:0,
                    // bookCollection:1 and so on in link order; the third link added gets
                    // bookCollection:2.
                    String linkId = LINK_BOOK_COLLECTION + mBookCollectionLinks.size();
                    mBookCollectionLinks.put(linkId, bc);

                    pieces.add(buildSummaryLinkPiece(collection, linkId));
                    // The text after each link is a space plus the formatted book count, giving
                    // the collection name as a link and then its count as plain text.
                    pieces.add(buildSummaryTextPiece(" " + getBookCountText(bc)));

                    firstCollection = false;
                }
            }
        }

        // pieces is empty when the app is not an AppLibrary or when no collection produced a
        // non-blank name.
        if (pieces.isEmpty())
        {
            setBookCollectionsText(getString("App_Summary_None"));
        }
        else
        {
            setBookCollectionsText(pieces);
        }
    }

    @Override
    protected List<SummaryLinkValue> getEngagementFeatureLinks(AppDefinition app)
    {
        List<SummaryLinkValue> features = new ArrayList<>();

        // populate the AppLibrary features with links to pages
        if (app instanceof AppLibrary)
        {
            AppLibrary library = (AppLibrary)app;

            // Verse on image, verse of the day, resources and assistant are listed only for SAB
            // settings. Plans, news feeds and onboarding are listed for any library. The second
            // argument is the link id used to pick the page.
            if (getSettings().isSab() && library.getConfig().hasFeature("text-on-image"))
            {
                features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Verse_On_Image"), "Text_On_Image"));
            }
            if (getSettings().isSab() && library.getConfig().hasFeature("verse-of-the-day"))
            {
                features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Verse_Of_The_Day"), "Notifications"));
            }
            if (library.hasPlan())
            {
                features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Plans"), "Plans"));
            }
            if (hasNewsFeeds(app))
            {
                features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_News_Feeds"), "Feeds"));
            }
            if (hasOnboarding(app))
            {
                features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Onboarding"), "Onboarding"));
            }
            if (getSettings().isSab() && library.hasResourceCollections())
            {
                features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Resources"), "Resource_Collections"));
            }
            if (getSettings().isSab() && library.getAssistant().isEnabled())
            {
                features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Assistant"), "Assistant"));
            }
        }
        else
        {
            // Apps that are not libraries fall back to the base class's list of features.
            features = super.getEngagementFeatureLinks(app);
        }

        return features;
    }

    @Override
    protected boolean isEngagementLink(String linkId)
    {
        // Adds five of the ids produced in getEngagementFeatureLinks to the ids the base class
        // accepts; "Feeds" and "Onboarding" are not added here.
        return super.isEngagementLink(linkId) ||
            "Notifications".equals(linkId) ||
            "Assistant".equals(linkId) ||
            "Plans".equals(linkId) ||
            "Resource_Collections".equals(linkId) ||
            "Text_On_Image".equals(linkId);
    }

    @Override
    protected void onSummaryLinkClicked(String linkId)
    {
        // Collection links are recognised by prefix alone; the number after the prefix is resolved
        // only through the map.
        if (linkId.startsWith(LINK_BOOK_COLLECTION))
        {
            AppDefinition app = getAppDefinition();
            BookCollection bc = mBookCollectionLinks.get(linkId);

            // The click is ignored if there is no app, if the id is not in the current map, or if
            // no listener has been set.
            if ((app != null) && (bc != null) && (mBookCollectionNavigationListener != null))
            {
                mBookCollectionNavigationListener.showBookCollectionPage(app, bc);
            }
        }
        else
        {
            super.onSummaryLinkClicked(linkId);
        }
    }

    // PRIVATE METHODS //////////////////////////////////////////////////////////////////////////

    private String getBookCollectionName(AppLibrary library, BookCollection bc)
    {
        // The name falls back in three steps: the collection's name, then its abbreviation, then a
        // numbered default. The numbered default uses a 1-based position, so the second collection
        // is formatted with 2.
        String result = bc.getName().getFirstText();
        if (StringUtils.isBlank(result))
        {
            result = bc.getAbbrev().getFirstText();
        }
        if (StringUtils.isBlank(result))
        {
            int index = library.getBookCollections().indexOf(bc);
            result = String.format(getString("Book_Collection_Default_Name_With_Number"), index + 1);
        }
        return result;
    }

    private String getBookCountText(BookCollection bc)
    {
        // The count is the number of books in the collection, inserted into a localized format
        // string.
        return String.format(getString("App_Summary_Book_Count"), bc.getBooks().size());
    }

    // DATA MEMBERS ////////////////////////////////////////////////////////////////////////////////

    private static final String LINK_BOOK_COLLECTION = "bookCollection:";
    private final Map<String, BookCollection> mBookCollectionLinks = new HashMap<>();
    private BookCollectionNavigationListener mBookCollectionNavigationListener;
}
