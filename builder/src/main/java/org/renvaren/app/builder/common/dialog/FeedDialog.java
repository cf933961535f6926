/*
 * Edits an existing Feed or creates a new one through three text fields for id, title and URL. The
 * constructor builds the form and fills it from the given feed, or with the id from
 * feeds.getNextAvailableId() when the feed is null. It then calls updateButtons so that OK is
 * enabled only while both id and URL are non-blank, and a shared document listener repeats that
 * check on every edit. confirm creates the feed and appends it to the Feeds list if needed, copies
 * the field texts into it, hides the dialog and sets mSuccess, which callers read through
 * isSuccessful after setVisible returns.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.Feeds;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FeedDialog extends BaseDialog
{
	private final JTextField txtFeedId;
	private final JTextField txtFeedTitle;
	private final JTextField txtFeedUrl;
	
	private final Feeds mFeeds;
	/**
	 * Null means add mode; confirm replaces it with the newly created feed, so a second confirm
	 * would update that feed rather than add another.
	 */
	private Feed mFeed;
	
	public FeedDialog(Window window, Settings settings, Feeds feeds, Feed feed)
	{
		// getTitle must be static because it is called in the super argument, before any instance
		// method can run.
		super(window, getTitle(feed));
		setSettings(settings);
	
		mFeed = feed; // existing feed
		mFeeds = feeds;

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = new JPanel();
		// Columns are two 12dlu indents, a 100dlu field column, a growing column and a 20dlu right
		// margin; rows repeat label (pref), 3dlu gap, 15dlu field and 8dlu spacer for each of the
		// three fields.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 100dlu, 10dlu:grow, 20dlu",
				"20dlu, pref, 3dlu, 15dlu, 8dlu, pref, 3dlu, 15dlu, 8dlu, pref, 3dlu, 15dlu, 8dlu,");
		formPanel.setLayout(layout);
		
		// One listener serves all three fields, so any insert, remove or attribute change
		// re-evaluates the OK button.
		DocumentListener listener = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateButtons();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateButtons();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateButtons();
			}};
		
		int usedWidth = dialogUnitXToPixels(400);
		// 400 dialog units wide and 160 + 50 = 210 dialog units high, each axis converted to
		// pixels separately.
		int usedHeight = dialogUnitYToPixels(160) + dialogUnitYToPixels(50);
		setSize(usedWidth, usedHeight);
		
		setLocationRelativeTo(window);

		JLabel lbl;

		lbl = buildMultiLineLabel(getString("Feed_ID_Info"));
		formPanel.add(lbl, "2, 2, 3, 1");
		txtFeedId = new JTextField();
		txtFeedId.getDocument().addDocumentListener(listener);
		formPanel.add(txtFeedId, "3, 4, 1, 1");

		lbl = buildMultiLineLabel(getString("Feed_Title_Info"));
		formPanel.add(lbl, "2, 6, 3, 1");
		txtFeedTitle = new JTextField();
		txtFeedTitle.getDocument().addDocumentListener(listener);
		formPanel.add(txtFeedTitle, "3, 8, 1, 1");
		
		lbl = buildMultiLineLabel(getString("Feed_URL_Info"));
		formPanel.add(lbl, "2, 10, 3, 1");
		txtFeedUrl = new JTextField();
		txtFeedUrl.getDocument().addDocumentListener(listener);
		// The URL field spans columns 3 and 4, so unlike the id and title fields it widens with
		// the growing column.
		formPanel.add(txtFeedUrl, "3, 12, 2, 1");
		
		mainPanel.add(formPanel, BorderLayout.CENTER);
		
		if (mFeed != null)
		{
			// The listeners are already attached, so these setText calls also trigger
			// updateButtons.
			txtFeedId.setText(mFeed.getId());
			txtFeedTitle.setText(mFeed.getTitle());
			txtFeedUrl.setText(mFeed.getFeedUrl());
		}
		else
		{
			// new one
			String id = feeds.getNextAvailableId();
			txtFeedId.setText(id);
		}
		
		// Explicit call covers texts that fire no document event, e.g. an empty title and URL left
		// empty, which must still disable OK.
		updateButtons();
	}

	private static String getTitle(Feed feed)
	{
		String stringId = (feed == null) ? "Feed_Dialog_Add_Feed" : "Feed_Dialog_Edit_Feed";
		return StringManager.INSTANCE.getString(stringId);
	}
	
	@Override
	protected void confirm()
	{
		// new feed
		if (mFeed == null)
		{
			mFeed = new Feed();
			// The feed is in the list before its fields are set; because it is the same object,
			// the setters below update the list entry.
			mFeeds.add(mFeed);
		}
		
		mFeed.setId(txtFeedId.getText());
		mFeed.setTitle(txtFeedTitle.getText());
		mFeed.setFeedUrl(txtFeedUrl.getText());
		
		setVisible(false);
		mSuccess = true;
	}
	
	private void updateButtons()
	{
		String id = txtFeedId.getText().trim();
		String url = txtFeedUrl.getText().trim();
		
		// Title may be blank; an id of only spaces trims to empty and keeps OK disabled.
		getOkButton().setEnabled(StringUtils.isNotBlank(url) && StringUtils.isNotBlank(id));
	}
}
