package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.Feeds;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A combobox for choosing a Feed.
 */
public class FeedComboBox extends JComboBox<String> {
    private AppDefinition mApp;

    /**
     * Constructor
     */
    public FeedComboBox() {
        updateItems();
    }

    /**
     * Sets the app definition for the combobox.
     * @param app the app definition
     */
    public void setAppDefinition(AppDefinition app) {
        mApp = app;
        updateItems();
    }

    /**
     * One item per feed, in feed order, so a combo index is also a Feeds index.
     */
    private void updateItems() {
        this.removeAllItems();
        if (mApp != null) {
            for (Feed f : getFeeds()) {
                String itemName = f.getTitle();
                // Feeds with a blank title are shown by their ID when they have one.
                if (f.hasId() && StringUtils.isBlank(itemName)) {
                    itemName = f.getId();
                }
                this.addItem(itemName);
            }
        }
    }

    /**
     * Sets the selected feed by ID. If the ID is blank, set the selection to the first entry.
     * @param feedId the feed ID
     */
    public void setSelectedFeed(String feedId) {
        Feeds feeds = getFeeds();
        // With a non-blank ID, the app definition must already be set, because getFeeds
        // dereferences mApp.
        if ((feeds != null) && StringUtils.isNotBlank(feedId)) {
            Feed feed = feeds.getFromId(feedId);
            int index = feeds.indexOf(feed);
            this.setSelectedIndex(index);
        } else if (this.getItemCount() > 0) {
            this.setSelectedIndex(0);
        }
    }

    /**
     * Gets the selected feed id.
     * @return the selected id
     */
    public String getSelectedFeedId() {
        int index = this.getSelectedIndex();
        String result;
        if (index < 0) {
            result = "";
        } else {
            // Relies on the combo holding exactly one item per feed, in order.
            Feed feed = getFeeds().get(index);
            result = feed.getId();
        }
        return result;
    }

    private Feeds getFeeds() {
        return mApp.getFeeds();
    }

    /**
     * Gets a string from the String resource by ID.
     * @param id the resource ID
     * @return the localized string
     */
    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
