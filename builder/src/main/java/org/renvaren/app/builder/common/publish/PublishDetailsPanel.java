/*
 * Edits the text part of a store listing: title, short description, full description and
 * promotional video link. All four fields share one document listener. Each edit recounts the
 * characters of the title and both descriptions. It also writes all four values back to the
 * listing, and flags the app definition as modified when any value differs. update() loads the
 * listing into the fields with mPauseListeners set, so the saves the listener triggers while
 * loading are skipped.
 */
package org.renvaren.app.builder.common.publish;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.ComponentOrientation;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.StoreListing;

public class PublishDetailsPanel extends PublishBasePanel {
	private final JTextField txtTitle;
	private final JTextArea txtShortDescription;
	private final JTextArea txtFullDescription;
	private final JTextField txtPromoVideo;
	/**
	 * True only inside update(); while it is set, save() does nothing, so document events fired by
	 * loading the fields cannot write half-loaded values into the listing.
	 */
	private boolean mPauseListeners = false;
	private final JLabel mTitleNumCharsLabel;
	private final JLabel mShortDescriptionNumCharsLabel;
	private final JLabel mFullDescriptionNumCharsLabel;

	public PublishDetailsPanel(Settings settings) {
		super(settings);
		
		// There are seven columns and 27 rows. Column 5 and row 20 grow, so extra width widens
		// every field and extra height goes to the full description box, which spans rows 19 and
		// 20.
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, 70dlu, 70dlu, 20dlu:grow, 20dlu, 12dlu",
				"12dlu, 8dlu, pref, 3dlu, 15dlu, 12dlu, 0dlu, 8dlu, pref, 3dlu, 12dlu, 6dlu, 6dlu, 12dlu, 0dlu, 8dlu, pref, 3dlu, 12dlu, 12dlu:grow, 12dlu, 0dlu,8dlu, pref, 3dlu, 15dlu, 4dlu");
		setLayout(layout);

		// One listener serves all four fields, so a change in any of them recounts and saves all
		// of them together.
		SimpleDocumentListener listener = e -> onFieldUpdated();

		// Title of the App/Book
		JLabel lbl = buildBoldLabel(getString("Publish_Title"));
		// Constraints read column, row, column span, row span: this heading starts at column 2,
		// row 2 and spans columns 2 to 5.
		this.add(lbl, "2, 2, 4, 1");

		lbl = buildMultiLineLabel(getString("Publish_Title_Info"));
		this.add(lbl, "2, 3, 5, 1");

		txtTitle = new JTextField();
		this.add(txtTitle, "3, 5, 4, 1");
		txtTitle.getDocument().addDocumentListener(listener);

		mTitleNumCharsLabel = buildLabel("");
		mTitleNumCharsLabel.setHorizontalAlignment(JLabel.RIGHT);
		this.add(mTitleNumCharsLabel, "3, 6, 4, 1");

		// Short Description of the App/Book
		lbl = buildBoldLabel(getString("Publish_Short_Description"));
		this.add(lbl, "2, 8, 4, 1");

		lbl = buildMultiLineLabel(getString("Publish_Short_Description_Info"));
		this.add(lbl, "2, 9, 5, 1");

		txtShortDescription = buildTextArea(listener);

		JScrollPane scrollPane = new JScrollPane(txtShortDescription);
		this.add(scrollPane, "3, 11, 4, 3");

		mShortDescriptionNumCharsLabel = buildLabel("");
		mShortDescriptionNumCharsLabel.setHorizontalAlignment(JLabel.RIGHT);
		this.add(mShortDescriptionNumCharsLabel, "3, 14, 4, 1");

		// Full Description of App/Book
		lbl = buildBoldLabel(getString("Publish_Full_Description"));
		this.add(lbl, "2, 16, 4, 1");

		lbl = buildMultiLineLabel(getString("Publish_Full_Description_Info"));
		this.add(lbl, "2, 17, 5, 1");

		txtFullDescription = buildTextArea(listener);

		scrollPane = new JScrollPane(txtFullDescription);
		this.add(scrollPane, "3, 19, 4, 2");

		mFullDescriptionNumCharsLabel = buildLabel("");
		mFullDescriptionNumCharsLabel.setHorizontalAlignment(JLabel.RIGHT);
		this.add(mFullDescriptionNumCharsLabel, "3, 21, 4, 1");

		// Promotional Video link
		lbl = buildBoldLabel(getString("Publish_Promo_Video"));
		this.add(lbl, "2, 23, 5, 1");

		lbl = buildMultiLineLabel(getString("Publish_Promo_Video_Description"));
		this.add(lbl, "2, 24, 5, 1");

		txtPromoVideo = new JTextField();
		this.add(txtPromoVideo, "3, 26, 4, 1");
		txtPromoVideo.getDocument().addDocumentListener(listener);
	}

	/**
	 * Runs on every change in any field, including those caused by update(); then the counts still
	 * refresh, but save() is skipped.
	 */
	private void onFieldUpdated() {
		updateCharCount();

		save();
	}

	/**
	 * The limits passed are 30 for the title, 80 for the short description and 4000 for the full
	 * description. The title is trimmed here as in save(), so leading or trailing spaces do not
	 * count.
	 */
	private void updateCharCount() {
		String title = txtTitle.getText().trim();
		updateCharCountLabel(mTitleNumCharsLabel, title, 30);

		String shortDesc = getTextFromTextArea(txtShortDescription);
		updateCharCountLabel(mShortDescriptionNumCharsLabel, shortDesc, 80);

		String fullDesc = getTextFromTextArea(txtFullDescription);
		updateCharCountLabel(mFullDescriptionNumCharsLabel, fullDesc, 4000);
	}
	
	public void save() {
		StoreListing listing = getStoreListing();
		if ((listing != null) && (!mPauseListeners)) {
			String title = txtTitle.getText().trim();
			String shortDescription = getTextFromTextArea(txtShortDescription);
			String fullDescription = getTextFromTextArea(txtFullDescription);
			String promoVideo = txtPromoVideo.getText().trim();

			// The modified flag is raised only when a trimmed value differs from the stored one,
			// so an edit that ends with the same text does not mark the definition changed. The
			// setters below run either way.
			if (!listing.getTitle().equals(title)
					|| !listing.getShortDescription().equals(shortDescription)
					|| !listing.getFullDescription().equals(fullDescription)
					|| !listing.getPromoVideo().equals(promoVideo)) {
				getAppDefinition().setModified(true);
			}

			listing.setTitle(title);
			listing.setShortDescription(shortDescription);
			listing.setFullDescription(fullDescription);
			listing.setPromoVideo(promoVideo);
		}
	}
	
	@Override
	public void update() {
		StoreListing sl = getStoreListing();
		if (sl != null) {
			// Each setText below fires the shared listener. Without the pause, setting the title
			// would save it alongside descriptions that still hold the previous listing's text.
			mPauseListeners = true;
			
			txtTitle.setText(sl.getTitle());
			setTextInTextArea(txtShortDescription, sl.getShortDescription());
			setTextInTextArea(txtFullDescription, sl.getFullDescription());
			txtPromoVideo.setText(sl.getPromoVideo());

			updateCharCount();
	
			mPauseListeners = false;
		}
	}
	
	public void setTextDirection(boolean isRightToLeft) {
		ComponentOrientation orientation = isRightToLeft ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT;
		txtTitle.setComponentOrientation(orientation);
		txtShortDescription.setComponentOrientation(orientation);
		txtFullDescription.setComponentOrientation(orientation);
	}
}
