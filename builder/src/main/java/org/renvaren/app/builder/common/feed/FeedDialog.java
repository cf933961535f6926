/*
 * Swing dialog for a feed's title and URL that either edits a given Feed or creates a new one,
 * added to the Feeds list only when OK is confirmed. OK and Test are enabled only while the URL
 * field holds non-blank text, and a document listener shared by both fields keeps this current.
 * Test builds a throwaway feed and reads it through FeedManager in ASYNC mode, then shows the
 * result in a message box on the Swing event thread. confirm writes the field text into the feed
 * and sets the success flag that callers read after the dialog closes.
 */
package org.renvaren.app.builder.common.feed;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.feed.Feeds;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Dialog for adding or editing a feed.
 */
public class FeedDialog extends BaseDialog {
    /**
     * Fixed id for the temporary feed built by Test; that feed is never added to mFeeds.
     */
    private static final String TEST_FEED_ID = "__test_feed__";
    private final AppDefinition mAppDefinition;
    private final JTextField txtFeedTitle;
    private final JTextField txtFeedUrl;
    private final JButton btnTest;
    private final Feeds mFeeds;
    /**
     * Null in add mode until confirm creates the feed, after which it points to the feed added to
     * mFeeds.
     */
    private Feed mFeed;

    /**
     * Constructor for Feed Dialog.
     * @param window Parent window
     * @param settings Current Settings information
     * @param appDefinition App definition
     * @param feeds Feed list that a new feed is added to
     * @param feed Feed to edit, or null to add a new feed
     */
    public FeedDialog(Window window, Settings settings, AppDefinition appDefinition, Feeds feeds, Feed feed)
    {
        // getTitle is static because instance methods cannot run before the superclass constructor
        // finishes.
        super(window, getTitle(feed));

        setSettings(settings);
        mAppDefinition = appDefinition;
        mFeed = feed;
        mFeeds = feeds;
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        JPanel buttonPanel = buildOkCancelButtonPanel();
        setOkButtonAsDefault(true);

        // Add buttons to mainPanel
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        // Form Panel
        JPanel formPanel = new JPanel();
        // Components go on rows 2, 4, 6 and 8 with constraints "column, row, column span, row
        // span"; rows 3, 5 and 7 are spacers.
        FormLayout layout = new FormLayout(
            "12dlu, 12dlu, 100dlu, 10dlu:grow, 6dlu, pref, 12dlu",  // columns
            "20dlu, pref, 3dlu, 15dlu, 8dlu, pref, 3dlu, 15dlu, 8dlu,");  // rows

        formPanel.setLayout(layout);

        // Any edit in either field reruns updateButtons, although only the URL decides the result.
        SimpleDocumentListener listener = e -> updateButtons();

        // Set dialog size and position
        int usedWidth = dialogUnitXToPixels(400);
        int usedHeight = dialogUnitYToPixels(120) + dialogUnitYToPixels(50); // extra buffer

        this.setSize(usedWidth, usedHeight);
        this.setLocationRelativeTo(window);

        // Row starts at 2 and steps by 2, so the labels and fields land on the pref and 15dlu
        // rows, skipping the spacer rows.
        int row = 2;
        JLabel lbl = buildMultiLineLabel(getString("Feed_Title_Info"));
        formPanel.add(lbl, "2, " + row + ", 4, 1");

        row += 2;
        txtFeedTitle = new JTextField();
        txtFeedTitle.getDocument().addDocumentListener(listener);
        formPanel.add(txtFeedTitle, "3, " + row + ", 3, 1");

        row += 2;
        lbl = buildMultiLineLabel(getString("Feed_URL_Info"));
        formPanel.add(lbl, "2, " + row + ", 4, 1");

        row += 2;
        txtFeedUrl = new JTextField();
        txtFeedUrl.getDocument().addDocumentListener(listener);
        // The URL field spans columns 3 and 4 so column 6 stays free for the Test button.
        formPanel.add(txtFeedUrl, "3, " + row + ", 2, 1");

        btnTest = new JButton(getString("Button_Test"));
        btnTest.addActionListener(e -> testFeedUrl());
        formPanel.add(btnTest, "6, " + row + ", 1, 1");

        mainPanel.add(formPanel, BorderLayout.CENTER);

        if (mFeed != null) {
            txtFeedTitle.setText(mFeed.getTitle());
            txtFeedUrl.setText(mFeed.getFeedUrl());
        }

        // Needed in add mode, where the fields stay empty and no document event fires to set the
        // initial disabled state.
        updateButtons();
    }

    private static String getTitle(Feed feed)
    {
        String stringId = (feed == null) ? "Feed_Dialog_Add_Feed" : "Feed_Dialog_Edit_Feed";
        return StringManager.INSTANCE.getString(stringId);
    }


    /**
     * On confirm, save changes.
     */
    @Override
    protected void confirm() {
        // In add mode the new feed is added to the list first and then given the id returned by
        // getNextAvailableId.
        if (mFeed == null) {
            mFeed = new Feed();
            mFeeds.add(mFeed);
            mFeed.setId(mFeeds.getNextAvailableId());
        }
        mFeed.setTitle(txtFeedTitle.getText());
        mFeed.setFeedUrl(txtFeedUrl.getText());

        setVisible(false);
        // The flag is set only here, so closing or cancelling leaves it false.
        mSuccess = true;
    }

    private void updateButtons() {
        // Trimming makes a whitespace-only URL count as empty, which disables both buttons.
        String url = txtFeedUrl.getText().trim();
        boolean hasUrl = StringUtils.isNotBlank(url);
        getOkButton().setEnabled(hasUrl);
        btnTest.setEnabled(hasUrl);
    }

    private void testFeedUrl() {
        String url = txtFeedUrl.getText().trim();

        if (StringUtils.isBlank(url)) {
            return;
        }

        // Disabled while the request runs so it cannot be started again, and re-enabled in both
        // callbacks.
        btnTest.setEnabled(false);

        Feed testFeed = new Feed();
        testFeed.setId(TEST_FEED_ID);
        testFeed.setFeedUrl(url);

        FeedManager manager = new FeedManager(mAppDefinition, getSettings());

        manager.readFeed(testFeed, new FeedListener() {
            @Override
            public void onSuccess(Feed f, String xml) {
                // invokeLater moves the button update and dialog onto the event dispatch thread,
                // because the listener may be called from the reader's thread.
                SwingUtilities.invokeLater(() -> {
                    // Re-enabled only if the URL is still non-blank, since the user may have
                    // cleared it while the test ran.
                    btnTest.setEnabled(StringUtils.isNotBlank(txtFeedUrl.getText().trim()));
                    JOptionPane.showMessageDialog(FeedDialog.this,
                        "Feed URL is valid.",
                        getSettings().getProgramName(),
                        JOptionPane.INFORMATION_MESSAGE);
                });
            }

            @Override
            public void onNotModified(Feed f) {
                // A not-modified response counts as a valid feed and is reported as success
                // without XML.
                onSuccess(f, null);
            }

            @Override
            public void onFailure(Feed f, String message) {
                SwingUtilities.invokeLater(() -> {
                    btnTest.setEnabled(StringUtils.isNotBlank(txtFeedUrl.getText().trim()));
                    // The failure message is added on a new line only when it has text.
                    String detail = StringUtils.isNotBlank(message) ? ("\n" + message) : "";
                    JOptionPane.showMessageDialog(FeedDialog.this,
                        "Feed URL is not valid." + detail,
                        getSettings().getProgramName(),
                        JOptionPane.WARNING_MESSAGE);
                });
            }
        }, FeedManager.Mode.ASYNC);
    }
}
