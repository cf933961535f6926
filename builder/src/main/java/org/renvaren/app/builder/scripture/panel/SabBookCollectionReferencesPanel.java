/*
 * Edits how scripture references are shown and recognised in a book collection. The settings cover
 * the separators for chapter/verse, verse ranges, verse lists and chapter ranges, extra-material
 * text, and whether introductions and the glossary are parsed. update copies the collection's
 * feature values into the controls while listeners are paused. After that, every checkbox click or
 * text edit calls save, which writes all values back to the features and rebuilds the read-only
 * example fields from a sample book name. setBookCollection must have been given a non-null
 * collection before any edit reaches save, because save reads its features without a null check.
 */
package org.renvaren.app.builder.scripture.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.reader.dialog.ReferenceTestDialog;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

@SuppressWarnings("unused")
public class SabBookCollectionReferencesPanel extends BaseCommonReaderPanel {
	private BookCollection mBookCollection;
	private final JCheckBox chkShowScriptureRefs;
	private final JLabel lblRefChapterVerseSep;
	private final JTextField txtRefChapterVerseSep;
	private final JTextField txtRefChapterVerseSepEx;
	private final JTextField txtRefListOfVerses;
	private final JTextField txtRefListOfVersesEx;
	private final JTextField txtRefRangeOfVerses;
	private final JTextField txtRefRangeOfVersesEx;
	private final JTextField txtRefRangeOfChapters;
	private final JTextField txtRefRangeOfChaptersEx;
	private final JTextField txtRefExtraMaterial;
	private final JTextField txtRefExtraMaterialEx;
	private final JCheckBox chkRefParseIntroductions;
	private final JCheckBox chkRefParseGlossary;

	public SabBookCollectionReferencesPanel(CommonReaderSettings s) {
		super(s);

		// Column 6 holds the short separator inputs, and columns 8 to 9 hold the matching
		// read-only examples. The extra-material input and its example instead span columns 6 to
		// 9, on rows 15 and 17.
		FormLayout layout = new FormLayout(
				"6dlu, " + // column 1
						"12dlu, " + // column 2: indent
						"70dlu, " + // column 3: labels
						"30dlu, " + // column 4
						"20dlu, " + // column 5
						"30dlu, " + // column 6: separator fields
						"6dlu, " + // column 7
						"120dlu, " + // column 8: example fields
						"60dlu, " + // column 9: width of the test button
						"1dlu:grow, " + // column 10: stretchy column, leftover space goes here
						"6dlu", // column 11
				"12dlu, " + // row 1
						"12dlu, " + // row 2: title
						"pref, " + // row 3: info
						"6dlu, " + // row 4
						"15dlu, " + // row 5: show references, test button
						"8dlu, " + // row 6
						"15dlu, " + // row 7: chapter-verse separator
						"3dlu, " + // row 8
						"15dlu, " + // row 9: range of verses
						"3dlu, " + // row 10
						"15dlu, " + // row 11: list of verses
						"3dlu, " + // row 12
						"15dlu, " + // row 13: range of chapters
						"3dlu, " + // row 14
						"15dlu, " + // row 15: extra material
						"3dlu, " + // row 16
						"15dlu, " + // row 17: extra material example
						"12dlu, " + // row 18
						"pref, " + // row 19: parse info
						"3dlu, " + // row 20
						"15dlu, " + // row 21: parse introductions
						"1dlu, " + // row 22
						"15dlu"); // row 23: parse glossary
		setLayout(layout);

		// Both listeners save on every change, so each keystroke rewrites all eight feature values
		// and regenerates the examples.
		ActionListener actionListener = e -> save();
		SimpleDocumentListener docListener = e -> save();

		JLabel lbl = buildBoldLabel(getString("Features_Scripture_References"));
		add(lbl, "2, 2, 8, 1");
		lbl = buildMultiLineLabel(getString("Features_Scripture_References_Info"));
		add(lbl, "2, 3, 8, 1");

		this.chkShowScriptureRefs = new JCheckBox(getString("Features_Scripture_References_Show"));
		chkShowScriptureRefs.addActionListener(actionListener);
		add(chkShowScriptureRefs, "3, 5, 5, 1");
		
		JButton btnTestReference = new JButton(getString("Features_Scripture_References_Test_Button"));
		add(btnTestReference, "9, 5, 1, 1");
		// The test dialog receives the current book collection, so it works with whatever
		// separators have already been saved.
		btnTestReference.addActionListener(e -> showReferenceTestDialog());

		lblRefChapterVerseSep = buildLabel(getString("Features_Scripture_References_Chapter_Verse_Separator"));
		add(lblRefChapterVerseSep, "3, 7, 3, 1");
		txtRefChapterVerseSep = new JTextField();
		add(txtRefChapterVerseSep, "6, 7, 1, 1");
		txtRefChapterVerseSep.getDocument().addDocumentListener(docListener);
		txtRefChapterVerseSepEx = new JTextField();
		txtRefChapterVerseSepEx.setEditable(false);
		add(txtRefChapterVerseSepEx, "8, 7, 2, 1");

		lbl = buildLabel(getString("Features_Scripture_References_Range_Of_Verses"));
		add(lbl, "3, 9, 3, 1");
		txtRefRangeOfVerses = new JTextField();
		add(txtRefRangeOfVerses, "6, 9, 1, 1");
		txtRefRangeOfVerses.getDocument().addDocumentListener(docListener);
		txtRefRangeOfVersesEx = new JTextField();
		txtRefRangeOfVersesEx.setEditable(false);
		add(txtRefRangeOfVersesEx, "8, 9, 2, 1");

		JLabel lblRefListOfVerses = buildLabel(getString("Features_Scripture_References_List_Of_Verses"));
		add(lblRefListOfVerses, "3, 11, 3, 1");
		txtRefListOfVerses = new JTextField();
		add(txtRefListOfVerses, "6, 11, 1, 1");
		txtRefListOfVerses.getDocument().addDocumentListener(docListener);
		txtRefListOfVersesEx = new JTextField();
		txtRefListOfVersesEx.setEditable(false);
		add(txtRefListOfVersesEx, "8, 11, 2, 1");

		JLabel lblRefRangeOfChapters = buildLabel(getString("Features_Scripture_References_Range_Of_Chapters"));
		add(lblRefRangeOfChapters, "3, 13, 3, 1");
		txtRefRangeOfChapters = new JTextField();
		add(txtRefRangeOfChapters, "6, 13, 1, 1");
		txtRefRangeOfChapters.getDocument().addDocumentListener(docListener);
		txtRefRangeOfChaptersEx = new JTextField();
		txtRefRangeOfChaptersEx.setEditable(false);
		add(txtRefRangeOfChaptersEx, "8, 13, 2, 1");

		lbl = buildLabel(getString("Features_Scripture_References_Extra_Material"));
		add(lbl, "3, 15, 3, 1");
		txtRefExtraMaterial = new JTextField();
		add(txtRefExtraMaterial, "6, 15, 4, 1");
		txtRefExtraMaterial.getDocument().addDocumentListener(docListener);
		txtRefExtraMaterialEx = new JTextField();
		txtRefExtraMaterialEx.setEditable(false);
		add(txtRefExtraMaterialEx, "6, 17, 4, 1");
		
		lbl = buildMultiLineLabel(getString("Features_Scripture_References_Parse_Info"));
		add(lbl, "2, 19, 9, 1");
		this.chkRefParseIntroductions = new JCheckBox(getString("Features_Scripture_References_Parse_Introductions"));
		chkRefParseIntroductions.addActionListener(actionListener);
		add(chkRefParseIntroductions, "3, 21, 8, 1");
		this.chkRefParseGlossary = new JCheckBox(getString("Features_Scripture_References_Parse_Glossary"));
		chkRefParseGlossary.addActionListener(actionListener);
		add(chkRefParseGlossary, "3, 23, 8, 1");
	}

	private void showReferenceTestDialog() {
		ReferenceTestDialog dlg = new ReferenceTestDialog(getRootWindow(), getSettings(), getLibrary(), mBookCollection);
		dlg.setVisible(true);
	}

	protected void save() {
		// update sets mPauseListeners while it fills the controls. Without it, each setText or
		// setSelected would save a half-loaded mix of old and new values.
		if (!mPauseListeners) {
			Features features = mBookCollection.getFeatures();
			features.setBooleanValue("show-scripture-refs", chkShowScriptureRefs.isSelected());
			// Text values are stored exactly as typed, including empty strings and surrounding
			// spaces.
			features.setValue("ref-chapter-verse-separator", txtRefChapterVerseSep.getText());
			features.setValue("ref-verse-range-separator", txtRefRangeOfVerses.getText());
			features.setValue("ref-verse-list-separator", txtRefListOfVerses.getText());
			features.setValue("ref-chapter-range-separator", txtRefRangeOfChapters.getText());
			features.setValue("ref-extra-material", txtRefExtraMaterial.getText());
			features.setBooleanValue("ref-parse-introductions", chkRefParseIntroductions.isSelected());
			features.setBooleanValue("ref-parse-glossary", chkRefParseGlossary.isSelected());

			updateExampleFields();
		}
	}

	/**
	 * Only the chapter-verse separator follows the show checkbox; the other inputs stay enabled.
	 * This is called from update, not save, so ticking the checkbox changes enablement only at the
	 * next update.
	 */
	private void enableOrDisableControls() {
		lblRefChapterVerseSep.setEnabled(chkShowScriptureRefs.isSelected());
		txtRefChapterVerseSep.setEnabled(chkShowScriptureRefs.isSelected());
	}

	@Override
	public void update() {
		mPauseListeners = true;
		if (mBookCollection != null) {
			Features features = mBookCollection.getFeatures();
			chkShowScriptureRefs.setSelected(features.hasFeature("show-scripture-refs"));
			txtRefChapterVerseSep.setText(features.getValue("ref-chapter-verse-separator"));
			txtRefRangeOfVerses.setText(features.getValue("ref-verse-range-separator"));
			txtRefListOfVerses.setText(features.getValue("ref-verse-list-separator"));
			txtRefRangeOfChapters.setText(features.getValue("ref-chapter-range-separator"));
			// Extra material falls back to an empty string when unset. The separator fields take
			// getValue's result directly.
			txtRefExtraMaterial.setText(features.getValueOrDefault("ref-extra-material", ""));
			chkRefParseIntroductions.setSelected(features.hasFeature("ref-parse-introductions"));
			chkRefParseGlossary.setSelected(features.hasFeature("ref-parse-glossary"));

			// Starts from the collection's custom font. If the sample book name contains text that
			// font cannot display, the font file manager is asked for a font that can, at the
			// example field's current size. If the result is null, all fields keep their existing
			// fonts.
			Font customFont = getCustomFont(mBookCollection, null);
			String bookName = getExampleBookName();
			if (StringUtils.isNotBlank(bookName) && !FontUtils.canDisplay(customFont, bookName)) {
				customFont = getFontFileManager().getCustomFontForText(bookName, txtRefChapterVerseSepEx.getFont().getSize());
			}
			if (customFont != null) {
				txtRefChapterVerseSep.setFont(customFont);
				txtRefChapterVerseSepEx.setFont(customFont);
				txtRefListOfVerses.setFont(customFont);
				txtRefListOfVersesEx.setFont(customFont);
				txtRefRangeOfVerses.setFont(customFont);
				txtRefRangeOfVersesEx.setFont(customFont);
				txtRefRangeOfChapters.setFont(customFont);
				txtRefRangeOfChaptersEx.setFont(customFont);
				txtRefExtraMaterial.setFont(customFont);
				txtRefExtraMaterialEx.setFont(customFont);
			}

			enableOrDisableControls();
			updateExampleFields();
		}
		mPauseListeners = false;
	}

	/**
	 * Worked example with book name "Name ", chapter-verse separator ":", range "-", list "," and
	 * chapter range "-". The examples read "Name 1:23", "Name 1:1-3", "Name 1:1,3" and "Name
	 * 1:2-3:4". Extra material "see " gives "see Name 1:2".
	 */
	private void updateExampleFields() {
		String bookName = getExampleBookName();
		String cvSep = txtRefChapterVerseSep.getText();
		txtRefChapterVerseSepEx.setText(bookName + "1" + cvSep + "23");
		txtRefRangeOfVersesEx.setText(bookName + "1" + cvSep + "1" + txtRefRangeOfVerses.getText() + "3");
		txtRefListOfVersesEx.setText(bookName + "1" + cvSep + "1" + txtRefListOfVerses.getText() + "3");
		txtRefRangeOfChaptersEx
				.setText(bookName + "1" + cvSep + "2" + txtRefRangeOfChapters.getText() + "3" + cvSep + "4");
		String extra = txtRefExtraMaterial.getText();
		// A blank extra-material value clears its example rather than showing a bare reference.
		if (StringUtils.isNotBlank(extra)) {
			txtRefExtraMaterialEx.setText(txtRefExtraMaterial.getText() + bookName + "1" + cvSep + "2");
		} else {
			txtRefExtraMaterialEx.setText("");
		}
	}

	@NotNull
	private String getExampleBookName() {
		Book book = mBookCollection.getBook("MAT");
		if (book == null) {
			book = mBookCollection.getFirstBibleBook();
		}
		return book != null ? book.getName() + " " : "";
	}

	/**
	 * Only stores the collection; update must be called afterwards to load its values into the
	 * controls.
	 */
	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
	}
}
