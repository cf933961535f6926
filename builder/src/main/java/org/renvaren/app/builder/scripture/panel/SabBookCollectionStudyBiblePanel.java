/*
 * Edits four study-bible display flags of a book collection through checkboxes, under an info link
 * that opens a web page. update loads the flags while listeners are paused. Each checkbox click
 * calls save, which writes all four flags and then recomputes enabling, so the collapsible option
 * for explanatory text is only enabled while the box option is selected.
 */
package org.renvaren.app.builder.scripture.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.library.BookCollection;

@SuppressWarnings("unused")
public class SabBookCollectionStudyBiblePanel extends BaseCommonReaderPanel {
	private BookCollection mBookCollection;
	private final JCheckBox chkExplanatoryTextBox;
	private final JCheckBox chkExplanatoryTextCollapsible;
	private final JCheckBox chkSidebarsCollapsible;
	private final JCheckBox chkFootnoteKeywordLinks;

	/**
	 * The same address is opened when the info link is clicked and shown as the link's tooltip.
	 */
	private static final String URL_USFM_STUDY_BIBLES = "https://ubsicap.github.io/usfm/usfm3.0.3/notes_study/";

	public SabBookCollectionStudyBiblePanel(CommonReaderSettings s) {
		super(s);

		// Headings and info labels span columns 2 to 3, while checkboxes start in column 3, so
		// column 2's 12dlu indents them under their heading. Column 3 grows to absorb any extra
		// width.
		FormLayout layout = new FormLayout(
				"6dlu, " + // column 1
						"12dlu, " + // column 2: 1 unit for line
						"40dlu:grow, " + // column 3: enough width for text
						"12dlu", // column 4
				"12dlu, " + // row 1
						"pref, " + // row 2: study bible info link
						"12dlu, " + // row 3
						"12dlu, " + // row 4: explanatory text heading
						"1dlu, " + // row 5
						"pref, " + // row 6: explanatory text info
						"4dlu, " + // row 7
						"15dlu, " + // row 8: checkbox - explanatory text in a box
						"1dlu, " + // row 9
						"15dlu, " + // row 10: checkbox - make collapsible
						"12dlu, " + // row 11
						"12dlu, " + // row 12: sidebars heading
						"1dlu, " + // row 13
						"pref, " + // row 14: sidebars info
						"4dlu, " + // row 15
						"15dlu, " + // row 16: checkbox - make collapsible
						"12dlu, " + // row 17
						"12dlu, " + // row 18: extended footnotes heading
						"1dlu, " + // row 19
						"pref, " + // row 20: extended footnotes info
						"4dlu, " + // row 21
						"15dlu"); // row 22: checkbox - footnote keyword links
		setLayout(layout);

		ActionListener actionListener = e -> save();

		LinkLabel lblLink = new LinkLabel(getString("Study_Bible_Info"));
		lblLink.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				FileUtils.viewWebsite(URL_USFM_STUDY_BIBLES);
			}

			@Override
			public String onGetLinkToolTip(String link) {
				return URL_USFM_STUDY_BIBLES;
			}
		});
		add(lblLink, "2, 2, 2, 1");
		JLabel lbl = buildBoldLabel(getString("Study_Bible_Explanatory_Text"));
		add(lbl, "2, 4, 2, 1");
		lbl = buildMultiLineLabel(getString("Study_Bible_Explanatory_Text_Info"));
		add(lbl, "2, 6, 2, 1");
		
		chkExplanatoryTextBox = new JCheckBox(getString("Study_Bible_Explanatory_Text_Box"));
		add(chkExplanatoryTextBox, "3, 8, 1, 1");
		chkExplanatoryTextBox.addActionListener(actionListener);

		chkExplanatoryTextCollapsible = new JCheckBox(getString("Study_Bible_Explanatory_Text_Collapsible"));
		add(chkExplanatoryTextCollapsible, "3, 10, 1, 1");
		chkExplanatoryTextCollapsible.addActionListener(actionListener);

		lbl = buildBoldLabel(getString("Study_Bible_Sidebars"));
		add(lbl, "2, 12, 2, 1");
		lbl = buildMultiLineLabel(getString("Study_Bible_Sidebars_Info"));
		add(lbl, "2, 14, 2, 1");

		chkSidebarsCollapsible = new JCheckBox(getString("Study_Bible_Sidebars_Collapsible"));
		add(chkSidebarsCollapsible, "3, 16, 1, 1");
		chkSidebarsCollapsible.addActionListener(actionListener);

		lbl = buildBoldLabel(getString("Study_Bible_Extended_Footnotes"));
		add(lbl, "2, 18, 2, 1");
		lbl = buildMultiLineLabel(getString("Study_Bible_Extended_Footnotes_Info"));
		add(lbl, "2, 20, 2, 1");

		chkFootnoteKeywordLinks = new JCheckBox(getString("Study_Bible_Extended_Footnotes_Keyword_Links"));
		add(chkFootnoteKeywordLinks, "3, 22, 1, 1");
		chkFootnoteKeywordLinks.addActionListener(actionListener);
	}

	protected void save() {
		if (!mPauseListeners) {
			// A click made before a collection is set is not stored anywhere, but enabling is
			// still updated.
			if (mBookCollection != null) {
				Features features = mBookCollection.getFeatures();
				features.setBooleanValue("study-bible-explanatory-text-box", chkExplanatoryTextBox.isSelected());
				features.setBooleanValue("study-bible-explanatory-text-collapsible", chkExplanatoryTextCollapsible.isSelected());
				features.setBooleanValue("study-bible-sidebars-collapsible", chkSidebarsCollapsible.isSelected());
				features.setBooleanValue("study-bible-footnote-keyword-links", chkFootnoteKeywordLinks.isSelected());
			}
			// Unticking the box option disables the collapsible option at once. The stored
			// collapsible flag keeps whatever value was just written.
			enableOrDisableControls();
		}
	}

	private void enableOrDisableControls() {
		// The collapsible checkbox only makes sense when explanatory text is shown in a box, so it
		// follows that option's selection.
		chkExplanatoryTextCollapsible.setEnabled(chkExplanatoryTextBox.isSelected());
	}

	@Override
	public void update() {
		mPauseListeners = true;
		if (mBookCollection != null) {
			Features features = mBookCollection.getFeatures();
			chkExplanatoryTextBox.setSelected(features.getBooleanValue("study-bible-explanatory-text-box"));
			chkExplanatoryTextCollapsible.setSelected(features.getBooleanValue("study-bible-explanatory-text-collapsible"));
			chkSidebarsCollapsible.setSelected(features.getBooleanValue("study-bible-sidebars-collapsible"));
			chkFootnoteKeywordLinks.setSelected(features.getBooleanValue("study-bible-footnote-keyword-links"));
			enableOrDisableControls();
		}
		// Cleared even when no collection is set, so later clicks are saved normally.
		mPauseListeners = false;
	}

	/**
	 * Only stores the collection; update must be called afterwards for the checkboxes to reflect
	 * its flags.
	 */
	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
	}
}
