/*
 * Settings panel for a book collection's footnote and cross-reference options: whether each is
 * shown, the caller type, a custom caller symbol and a no-caller-to-auto option. update loads
 * these from the collection's Features with listeners paused. Any later check box, combo or text
 * edit calls save, which writes all eight feature values and then shows, hides or disables the
 * dependent controls. Typing a symbol also swaps the text field's font when the default font
 * cannot display it.
 */
package org.renvaren.app.builder.scripture.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.reader.components.CallerComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.config.CallerType;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class SabBookCollectionLinksPanel extends BaseCommonReaderPanel
{
	private BookCollection mBookCollection;
	private final JCheckBox chkShowFootnotes;
	private final JCheckBox chkShowCrossRefs;
	private final JLabel lblFootnoteCaller;
	private final JLabel lblCrossRefCaller;
	private final CallerComboBox cbxFootnoteCaller;
	private final JCheckBox chkFootnoteChangeNoCallerToAuto;
	private final CallerComboBox cbxCrossRefCaller;
	private final JTextField txtFootnoteCallerSymbol;
	private final JTextField txtCrossRefCallerSymbol;
	private final JLabel lblFootnoteCallerSymbol;
	private final JLabel lblCrossRefCallerSymbol;
	private final JCheckBox chkCrossRefChangeNoCallerToAuto;

	public SabBookCollectionLinksPanel(CommonReaderSettings settings)
    {
		super(settings);

		// Rows 2–9 hold the footnote group and rows 11–18 the cross-reference group; constraints
		// are column, row, column span, row span.
		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 12dlu, 100dlu, 200dlu, 20dlu:grow, 6dlu",
			"12dlu, 12dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 16dlu, 12dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu");
		setLayout(layout);

		// Runs on every document change in either symbol field. The font is refreshed before save
		// so the field can display what was just typed.
		SimpleDocumentListener docListener = e ->
		{
			updateCallerTextFieldFonts();
			save();
		};

		// Every check box and combo saves all values, not just its own.
		ActionListener actionListener = e -> save();

		JLabel lbl;
		JTextComponent lblInfo;

		// Footnotes group-box

		lbl = buildBoldLabel(getString("Features_Footnotes"));
		add(lbl, "2, 2, 5, 1");

		lblInfo = buildTextAreaLabel(getString("Features_Footnotes_Info"));
		add(lblInfo, "2, 3, 5, 1");

		chkShowFootnotes = new JCheckBox(getString("Features_Footnotes_Show"));
		chkShowFootnotes.addActionListener(actionListener);
		add(chkShowFootnotes, "3, 5, 4, 1");

		lblFootnoteCaller = buildLabel("  " + getString("Features_Footnotes_Caller"));
		add(lblFootnoteCaller, "4, 7, 1, 1");

		cbxFootnoteCaller = new CallerComboBox();
		add(cbxFootnoteCaller, "5, 7, 1, 1");
		cbxFootnoteCaller.addActionListener(actionListener);

		lblFootnoteCallerSymbol = buildLabel("  " + getString("Features_Footnotes_Symbol"));
		add(lblFootnoteCallerSymbol, "4, 9, 1, 1");

		txtFootnoteCallerSymbol = new JTextField();
		add(txtFootnoteCallerSymbol, "5, 9, 1, 1");
		txtFootnoteCallerSymbol.getDocument().addDocumentListener(docListener);

		chkFootnoteChangeNoCallerToAuto = new JCheckBox(getString("Features_Footnotes_Change_No_Caller_To_Auto"));
		chkFootnoteChangeNoCallerToAuto.addActionListener(actionListener);
		// Shares row 9 with the symbol label and field. They never show together, because the
		// symbol controls are visible only for custom caller types and this box only for DEFAULT.
		add(chkFootnoteChangeNoCallerToAuto, "4, 9, 3, 1");

		// Cross-References group-box

		lbl = buildBoldLabel(getString("Features_Cross_References"));
		add(lbl, "2, 11, 5, 1");

		lblInfo = buildTextAreaLabel(getString("Features_Cross_References_Info"));
		add(lblInfo, "2, 12, 5, 1");

		chkShowCrossRefs = new JCheckBox(getString("Features_Cross_References_Show"));
		chkShowCrossRefs.addActionListener(actionListener);
		add(chkShowCrossRefs, "3, 14, 4, 1");

		lblCrossRefCaller = buildLabel("  " + getString("Features_Cross_References_Caller"));
		add(lblCrossRefCaller, "4, 16, 1, 1");

		cbxCrossRefCaller = new CallerComboBox();
		add(cbxCrossRefCaller, "5, 16, 1, 1");
		cbxCrossRefCaller.addActionListener(actionListener);

		lblCrossRefCallerSymbol = buildLabel("  " + getString("Features_Cross_References_Symbol"));
		add(lblCrossRefCallerSymbol, "4, 18, 1, 1");

		txtCrossRefCallerSymbol = new JTextField();
		add(txtCrossRefCallerSymbol, "5, 18, 1, 1");
		txtCrossRefCallerSymbol.getDocument().addDocumentListener(docListener);

		chkCrossRefChangeNoCallerToAuto = new JCheckBox(getString("Features_Cross_References_Change_No_Caller_To_Auto"));
		chkCrossRefChangeNoCallerToAuto.addActionListener(actionListener);
		// Same row sharing as the footnote box: visible only for DEFAULT, when the symbol controls
		// are hidden.
		add(chkCrossRefChangeNoCallerToAuto, "4, 18, 3, 1");
    }

	protected void save()
	{
		// update sets this flag while loading, so the control events it causes do not write back
		// to the features.
		if (!mPauseListeners)
		{
			if (mBookCollection != null)
			{
				Features features = mBookCollection.getFeatures();
				features.setBooleanValue("show-footnotes", chkShowFootnotes.isSelected());
				// The caller type is stored as its text; update reads it back through the
				// collection's getFootnoteCallerType, not as this raw value.
				features.setValue("footnote-caller-type", cbxFootnoteCaller.getSelectedCallerType().getText());
				features.setValue("footnote-caller-symbol", txtFootnoteCallerSymbol.getText());
				features.setBooleanValue("footnote-caller-no-caller-to-auto",
					chkFootnoteChangeNoCallerToAuto.isSelected());
				features.setBooleanValue("show-cross-refs", chkShowCrossRefs.isSelected());
				features.setValue("crossref-caller-type", cbxCrossRefCaller.getSelectedCallerType().getText());
				features.setValue("crossref-caller-symbol", txtCrossRefCallerSymbol.getText());
				features.setBooleanValue("crossref-caller-no-caller-to-auto",
					chkCrossRefChangeNoCallerToAuto.isSelected());
			}

			// Runs even without a collection, so the control states keep in step with the check
			// boxes.
			enableOrDisableControls();
		}
	}

	/**
	 * The caller label and combo follow only the show check box. The symbol label and field need
	 * the box checked plus CUSTOM_SYMBOL or CUSTOM_SEQUENCE, and the no-caller-to-auto box needs
	 * it checked plus DEFAULT. For example, footnotes shown with CUSTOM_SYMBOL shows the symbol
	 * field and hides the auto box; with footnotes off, both stay hidden and the combo is
	 * disabled.
	 */
	private void enableOrDisableControls()
    {
		CallerType callerType = cbxFootnoteCaller.getSelectedCallerType();
		lblFootnoteCaller.setEnabled(chkShowFootnotes.isSelected());
		cbxFootnoteCaller.setEnabled(chkShowFootnotes.isSelected());
		lblFootnoteCallerSymbol.setVisible(chkShowFootnotes.isSelected() &&
			isCustomCallerValue(callerType));
		txtFootnoteCallerSymbol.setVisible(chkShowFootnotes.isSelected() &&
			isCustomCallerValue(callerType));
		chkFootnoteChangeNoCallerToAuto.setVisible(chkShowFootnotes.isSelected() &&
			callerType == CallerType.DEFAULT);

		callerType = cbxCrossRefCaller.getSelectedCallerType();
		lblCrossRefCaller.setEnabled(chkShowCrossRefs.isSelected());
		cbxCrossRefCaller.setEnabled(chkShowCrossRefs.isSelected());
		lblCrossRefCallerSymbol.setVisible(chkShowCrossRefs.isSelected() &&
			isCustomCallerValue(callerType));
		txtCrossRefCallerSymbol.setVisible(chkShowCrossRefs.isSelected() &&
			isCustomCallerValue(callerType));
		chkCrossRefChangeNoCallerToAuto.setVisible(chkShowCrossRefs.isSelected() &&
			callerType == CallerType.DEFAULT);
    }

	private boolean isCustomCallerValue(CallerType callerType)
    {
		return (callerType == CallerType.CUSTOM_SYMBOL || callerType == CallerType.CUSTOM_SEQUENCE);
    }

	/*----------------------------------------------------------------------------------------------
		Use a custom font when the default font cannot display the caller symbol text.
	----------------------------------------------------------------------------------------------*/
	private void updateCallerTextFieldFonts()
	{
		updateCallerTextFieldFont(txtFootnoteCallerSymbol);
		updateCallerTextFieldFont(txtCrossRefCallerSymbol);
	}

	/**
	 * Starts from the look-and-feel text field font, or from the field's own font if none is
	 * defined. It asks the font file manager for a custom font of the same size only when that
	 * font cannot display the text. Because the default is read again each time, a field returns
	 * to it once its text is displayable again. A null custom font leaves the current font
	 * unchanged.
	 */
	private void updateCallerTextFieldFont(JTextField textField)
	{
		if (textField != null)
		{
			String text = textField.getText();
			Font defaultFont = UIManager.getFont("TextField.font");
			if (defaultFont == null)
				defaultFont = textField.getFont();

			Font fontToUse = defaultFont;
			if (!FontUtils.canDisplay(defaultFont, text))
				fontToUse = getFontFileManager().getCustomFontForText(text, defaultFont.getSize());

			if (fontToUse != null)
				textField.setFont(fontToUse);
		}
	}

	@Override
	public void update()
	{
		mPauseListeners = true;

		if (mBookCollection != null)
		{
			Features features = mBookCollection.getFeatures();
			// Check boxes reflect whether the feature is present, while the symbol fields take the
			// stored value text.
			chkShowFootnotes.setSelected(features.hasFeature("show-footnotes"));
			cbxFootnoteCaller.setSelectedCallerType(mBookCollection.getFootnoteCallerType());
			// setText fires the document listener, which updates fonts and calls save; save does
			// nothing while paused.
			txtFootnoteCallerSymbol.setText(features.getValue("footnote-caller-symbol"));
			chkFootnoteChangeNoCallerToAuto.setSelected(features.hasFeature("footnote-caller-no-caller-to-auto"));

			chkShowCrossRefs.setSelected(features.hasFeature("show-cross-refs"));
			cbxCrossRefCaller.setSelectedCallerType(mBookCollection.getCrossRefCallerType());
			txtCrossRefCallerSymbol.setText(features.getValue("crossref-caller-symbol"));
			chkCrossRefChangeNoCallerToAuto.setSelected(features.hasFeature("crossref-caller-no-caller-to-auto"));

			// Fonts and control states are set once after all values are loaded.
			updateCallerTextFieldFonts();
			enableOrDisableControls();
		}

		// Cleared at the end so later user edits save again.
		mPauseListeners = false;
	}

	public void setBookCollection(BookCollection bc)
	{
		mBookCollection = bc;
	}
}
