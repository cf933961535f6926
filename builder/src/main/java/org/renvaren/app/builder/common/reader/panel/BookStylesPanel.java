/*
 * Edits style settings either for a book collection or for one book, depending on the StyleLevel
 * given at construction. The constructor builds the form once, and updateStyles must run before
 * any save, because it sets the collection and book that getStylesInfo reads from. Each field
 * change calls saveStyles, which writes the form into the current StylesInfo and rebuilds the
 * style tables. At book level, two radio buttons switch between inheriting the collection's
 * settings and using custom ones. StyleTabsPanel callbacks store a style as an override only when
 * it differs from the parent level, and the shared mPauseListeners flag suppresses saving while
 * the panel fills its own fields.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.FontFamilyComboBox;
import org.renvaren.app.builder.common.components.KeyboardComboBox;
import org.renvaren.app.builder.common.components.NumeralsComboBox;
import org.renvaren.app.builder.common.components.TextDirectionComboBox;
import org.renvaren.app.builder.common.panel.StyleTabsPanel;
import org.renvaren.app.builder.common.reader.components.VerseNumberStyleComboBox;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.table.StylesTablePane;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleLevel;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookStylesPanel extends BaseCommonReaderPanel implements StylesTablePane.StyleChangeListener {

	/**
	 * getStylesInfo prefers the book's StylesInfo whenever mBook is non-null, whatever mLevel is,
	 * and falls back to this collection's StylesInfo.
	 */
	private BookCollection mBookCollection;
	private Book mBook;

	private JLabel lblTextFont;
	private JLabel lblDefaultTextSize;
	private JLabel lblDefaultLineHeight;
	private JLabel lblTextDirection;
	private JLabel lblNumeralSystem;
	private JLabel lblVerseNumberStyle;
	private FontFamilyComboBox cbxTextFont;
	private TextDirectionComboBox cbxTextDirection;
	private NumeralsComboBox cbxNumeralSystem;
	private VerseNumberStyleComboBox cbxVerseNumberStyle;
	private JRadioButton radDefault;
	private JRadioButton radCustom;
	private JSpinner spnDefaultTextSize;
	private JSpinner spnDefaultLineHeight;
	private JLabel lblLanguageCode;
	private JTextField txtLanguageCode;
	private StyleTabsPanel mStyleTabsPanel;
	/**
	 * Decides whether the Default/Custom radio buttons exist (book level only), which parent
	 * getParentLevelStyle resolves, and how table rows are flagged as default.
	 */
	private final StyleLevel mLevel;
	private JLabel lblKeyboard;
	private KeyboardComboBox cbxKeyboard;
	
	public BookStylesPanel(CommonReaderSettings settings, StyleLevel level) {
		super(settings);
		mLevel = level;
		buildPanel();
	}

	private void buildPanel() {
		setLayout(new BorderLayout());
		JPanel formPanel = new JPanel();
		// Constraint strings below read as column, row, column span, row span against these column
		// and row specs.
		FormLayout layout = new FormLayout(
				"6dlu, 10dlu, 90dlu, 40dlu, 30dlu:grow, 20dlu, 70dlu, 40dlu, 30dlu:grow, 6dlu",
				"12dlu, pref, 3dlu, pref, 4dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 6dlu");

		formPanel.setLayout(layout);

		// The radio buttons switch inheritance mode, and every other control saves the whole form
		// on any change.
		ActionListener radActionListener = e -> onChangedDefaultCustomSetting();
		ActionListener actionListener = e -> saveStyles();
		ChangeListener changeListener = e -> saveStyles();
		SimpleDocumentListener docListener = e -> saveStyles();
		
		// At collection level there is only an explanatory text. At book level the ButtonGroup
		// keeps exactly one of the two radio buttons selected, starting with Default.
		switch (mLevel) {
			case BOOK_COLLECTION_LEVEL:
				{
					JTextComponent lblInfo = buildTextAreaLabel(getString("Book_Collection_Styles_Info"));
					formPanel.add(lblInfo, "2, 2, 8, 1");
				}
				break;
			case BOOK_LEVEL:
				radDefault = new JRadioButton(getString("Book_Styles_Default"), true);
				radDefault.addActionListener(radActionListener);
				formPanel.add(radDefault, "2, 2, 4, 1");

				radCustom = new JRadioButton(getString("Book_Styles_Custom"), false);
				radCustom.addActionListener(radActionListener);
				formPanel.add(radCustom, "2, 4, 4, 1");

				ButtonGroup radGroup = new ButtonGroup();
				radGroup.add(radDefault);
				radGroup.add(radCustom);
				break;
		}

		lblTextFont = new JLabel(getString("Text_Font"));
		formPanel.add(lblTextFont, "3, 6, 1, 1");

		cbxTextFont = new FontFamilyComboBox();
		cbxTextFont.addActionListener(actionListener);
		formPanel.add(cbxTextFont, "4, 6, 2, 1");

		lblDefaultTextSize = new JLabel(getString("Book_Collection_Styles_Text_Size"));
		formPanel.add(lblDefaultTextSize, "3, 8, 1, 1");

		// Integer model (default 20, range 5 to 200, step 1); saveStyles casts its value to
		// Integer and relies on this.
		SpinnerModel modelCode = new SpinnerNumberModel(20, 5, 200, 1);
		spnDefaultTextSize = new JSpinner(modelCode);
		formPanel.add(spnDefaultTextSize, "4, 8, 1, 1");
		spnDefaultTextSize.addChangeListener(changeListener);

		lblDefaultLineHeight = new JLabel(getString("Book_Collection_Styles_Line_Height"));
		formPanel.add(lblDefaultLineHeight, "3, 10, 1, 1");

		// Double model for the line-height multiplier (1.0 to 2.5, step 0.1); saveStyles casts its
		// value to Double.
		modelCode = new SpinnerNumberModel(1.2, 1.0, 2.5, 0.1);
		spnDefaultLineHeight = new JSpinner(modelCode);
		formPanel.add(spnDefaultLineHeight, "4, 10, 1, 1");
		spnDefaultLineHeight.addChangeListener(changeListener);
		
		lblTextDirection = new JLabel(getString("Text_Direction"));
		formPanel.add(lblTextDirection, "3, 12, 1, 1");

		cbxTextDirection = new TextDirectionComboBox();
		cbxTextDirection.addActionListener(actionListener);
		formPanel.add(cbxTextDirection, "4, 12, 2, 1");

		lblLanguageCode = new JLabel(getString("Book_Collection_Styles_Language_Code"));
		formPanel.add(lblLanguageCode, "7, 6, 1, 1");

		txtLanguageCode = new JTextField();
		txtLanguageCode.getDocument().addDocumentListener(docListener);
		formPanel.add(txtLanguageCode, "8, 6, 1, 1");

		lblNumeralSystem = new JLabel(getString("Book_Collection_Styles_Numeral_System"));
		formPanel.add(lblNumeralSystem, "7, 8, 1, 1");

		cbxNumeralSystem = new NumeralsComboBox();
		cbxNumeralSystem.addActionListener(actionListener);
		formPanel.add(cbxNumeralSystem, "8, 8, 2, 1");
		
		// The verse number controls are created only when isSab() is true, and every later use
		// checks isSab() again, so they stay null otherwise.
		if (isSab()) {
			lblVerseNumberStyle = new JLabel(getString("Verse_Number_Style"));
			formPanel.add(lblVerseNumberStyle, "7, 10, 1, 1");

			cbxVerseNumberStyle = new VerseNumberStyleComboBox();
			cbxVerseNumberStyle.addActionListener(actionListener);
			formPanel.add(cbxVerseNumberStyle, "8, 10, 2, 1");
		}
		
		lblKeyboard = new JLabel(getString("Keyboard"));
		formPanel.add(lblKeyboard, "7, 12, 1, 1");

		cbxKeyboard = new KeyboardComboBox();
		cbxKeyboard.addActionListener(actionListener);
		formPanel.add(cbxKeyboard, "8, 12, 2, 1");

		add(formPanel, BorderLayout.PAGE_START);

		// Table edits come back through the StyleChangeListener methods of this class.
		mStyleTabsPanel = new StyleTabsPanel(getSettings(), false);
		mStyleTabsPanel.setStyleChangeListener(this);
		add(mStyleTabsPanel, BorderLayout.CENTER);
		
	}

	/**
	 * Switching to Custom seeds the book with the collection's font family, text size, direction,
	 * numeral system and language code; line height and keyboard are not copied. Switching to
	 * Default marks the book as inheriting and drops all its style overrides.
	 */
	private void onChangedDefaultCustomSetting() {
		if (radCustom.isSelected()) {
			StylesInfo bcStylesInfo = mBookCollection.getStylesInfo();
			StylesInfo bookStylesInfo = mBook.getStylesInfo();
			bookStylesInfo.setUseDefaults(false);
			bookStylesInfo.setTextFontFamily(bcStylesInfo.getTextFontFamily());
			bookStylesInfo.setDefaultTextSize(bcStylesInfo.getDefaultTextSize());
			bookStylesInfo.setTextDirection(bcStylesInfo.getTextDirection());
			bookStylesInfo.setNumeralSystem(bcStylesInfo.getNumeralSystem());
			bookStylesInfo.setLanguageCode(bcStylesInfo.getLanguageCode());
			// Filling the fields fires action, change and document events; pausing stops those
			// events from calling saveStyles halfway through.
			mPauseListeners = true;
			updateFields(bookStylesInfo);
			updateTables();
			mPauseListeners = false;
		} else {
			StylesInfo bookStylesInfo = mBook.getStylesInfo();
			bookStylesInfo.setUseDefaults(true);
			bookStylesInfo.getStyles().clear();
		}
		enableOrDisableControls();
	}

	/**
	 * At collection level everything is always visible. At book level the fields and tables show
	 * only while Custom is selected.
	 */
	private void enableOrDisableControls() {
		boolean isCustom;
		if (mLevel == StyleLevel.BOOK_LEVEL) {
			isCustom = radCustom != null && radCustom.isSelected();
		} else {
			isCustom = true;
		}
		lblTextFont.setVisible(isCustom);
		lblDefaultTextSize.setVisible(isCustom);
		lblDefaultLineHeight.setVisible(isCustom);
		lblTextDirection.setVisible(isCustom);
		lblNumeralSystem.setVisible(isCustom);
		cbxTextFont.setVisible(isCustom);
		spnDefaultTextSize.setVisible(isCustom);
		spnDefaultLineHeight.setVisible(isCustom);
		cbxTextDirection.setVisible(isCustom);
		cbxNumeralSystem.setVisible(isCustom);
		lblLanguageCode.setVisible(isCustom);
		txtLanguageCode.setVisible(isCustom);
		lblKeyboard.setVisible(isCustom);
		cbxKeyboard.setVisible(isCustom);
		if (isSab()) {
			lblVerseNumberStyle.setVisible(isCustom);
			cbxVerseNumberStyle.setVisible(isCustom);
		}
		mStyleTabsPanel.setVisible(isCustom);
	}

	/**
	 * At collection level radDefault is null, so useDefaults stays false and all fields are always
	 * written.
	 */
	private void saveStyles() {
		if (!mPauseListeners) {
			StylesInfo stylesInfo = getStylesInfo();
			boolean useDefaults = false;
			if (radDefault != null)
				useDefaults = radDefault.isSelected();
			stylesInfo.setUseDefaults(useDefaults);
			if (!useDefaults) {
				String oldFamily = stylesInfo.getTextFontFamily();
				String family = cbxTextFont.getSelectedFontFamily();
				// When the family actually changes, for example from "A" to "B", the styles
				// already using "A" are switched to "B" before the new family is stored. Blank old
				// or new values skip the rename.
				if (StringUtils.isNotBlank(oldFamily) && StringUtils.isNotBlank(family) && !oldFamily.equals(family)) {
					stylesInfo.getStyles().replaceFontFamily(oldFamily, family);
				}
				stylesInfo.setTextFontFamily(family);
	
				int textSize = (Integer) spnDefaultTextSize.getValue();
				stylesInfo.setDefaultTextSize(textSize);
				
				// Spinner shows line height as a multiplier, stored as a percentage: 1.2 becomes
				// 120. The product is rounded to the nearest whole percentage, so floating-point
				// error in the multiplication does not change the stored value.
				int lineHeight = (int) Math.round((Double) spnDefaultLineHeight.getValue() * 100d);
				stylesInfo.setDefaultLineHeight(lineHeight);
				
				TextDirection dir = cbxTextDirection.getSelectedTextDirection();
				stylesInfo.setTextDirection(dir);

				stylesInfo.setNumeralSystem(cbxNumeralSystem.getSelectedNumeralSystem());
	
				stylesInfo.setLanguageCode(txtLanguageCode.getText().trim());
				
				stylesInfo.setKeyboardId(cbxKeyboard.getSelectedKeyboardId());
				
				if (isSab()) {
					stylesInfo.setVerseNumberStyle(cbxVerseNumberStyle.getSelectedVerseNumberStyle());
				}
				
				// Rebuilds the tables so the body style and the default text-font styles reflect
				// the new values.
				updateTables();
			}
			enableOrDisableControls();
		}
	}

	/**
	 * Loads a collection/book pair with saving paused. Only at book level can useDefaults be true.
	 * In that case updateFields is not called, so the hidden fields keep whatever values they last
	 * showed.
	 */
	public void updateStyles(AppLibrary app, BookCollection bc, Book book) {
		mPauseListeners = true;
		setAppDefinition(app);
		mBookCollection = bc;
		mBook = book;
		
		StylesInfo stylesInfo = getStylesInfo();
		boolean useDefaults = mLevel == StyleLevel.BOOK_LEVEL && stylesInfo.isUseDefaults();
		if (useDefaults) {
			if (radDefault != null)
				radDefault.setSelected(true);
		}
		else {
			if (radCustom != null)
				radCustom.setSelected(true);
			updateFields(stylesInfo);
			updateTables();
		}
		enableOrDisableControls();
		mPauseListeners = false;
	}
	
	private void updateFields(StylesInfo stylesInfo) {
		AppLibrary library = getLibrary();
		cbxTextFont.setAppDefinition(library);
		cbxTextFont.setSelectedFontFamily(stylesInfo.getTextFontFamily());
		spnDefaultTextSize.setValue(stylesInfo.getDefaultTextSize());
		// Converts the stored percentage back to the spinner's multiplier, for example 120 to 1.2.
		spnDefaultLineHeight.setValue((double)stylesInfo.getDefaultLineHeight() / 100d);
		cbxTextDirection.setSelectedTextDirection(stylesInfo.getTextDirection());
		cbxNumeralSystem.setSelectedNumeralSystem(stylesInfo.getNumeralSystem());
		txtLanguageCode.setText(stylesInfo.getLanguageCode());
		cbxKeyboard.setAppDefinition(library);
		cbxKeyboard.setSelectedKeyboardId(stylesInfo.getKeyboardId());
		if (isSab()) {
			cbxVerseNumberStyle.setSelectedVerseNumberStyle(stylesInfo.getVerseNumberStyle());
		}
	}

	/**
	 * Builds the displayed style list by layering each applicable app-level style with any
	 * collection override and then any book override. Each row is flagged as default when the
	 * level being edited adds nothing of its own.
	 */
	private void updateTables() {
		StyleLevel styleLevel = getStyleLevel();
		StylesInfo stylesInfo = getStylesInfo();
		Styles bcStyles = mBookCollection != null ? mBookCollection.getStylesInfo().getStyles() : null;
		Styles bookStyles = mBook != null ? mBook.getStylesInfo().getStyles() : null;
		Styles styles = new Styles();

		TextDirection dir = stylesInfo != null ? stylesInfo.getTextDirection() : TextDirection.LEFT_TO_RIGHT;
		TextDirection appDirection = getAppLevelTextDirection();
		Styles appLevelStyles = getAppDefinition().getAppConfig().getStyles();
		// When the edited direction differs from the app's, the app styles are swapped left/right
		// through a new Styles built from them, rather than by calling swap on the app config's
		// Styles directly.
		if (dir != appDirection) {
			appLevelStyles = new Styles(appLevelStyles);
			appLevelStyles.swapLeftAndRightStyles();
		}

		for (Style appLevelStyle : appLevelStyles) {
			if (appLevelStyle.isApplicableLevel(styleLevel)) {
				String styleName = appLevelStyle.getName();
				Style bcStyle = bcStyles != null ? bcStyles.getStyle(styleName) : null;
				Style bookStyle = bookStyles != null ? bookStyles.getStyle(styleName) : null;
				
				// A book override exists. The row counts as default only if merging the book
				// override onto the collection result changes nothing.
				if (bookStyle != null) {
					Style bcMergedStyle = Styles.mergeStyles(appLevelStyle, bcStyle);
					Style mergedStyle = Styles.mergeStyles(bcMergedStyle, bookStyle);
					styles.add(mergedStyle);
					boolean isDefault = bcMergedStyle.equals(mergedStyle);
					mergedStyle.setIsDefault(isDefault);
				} else if (bcStyle != null) {
					Style mergedStyle = Styles.mergeStyles(appLevelStyle, bcStyle);
					styles.add(mergedStyle);
					if (mLevel == StyleLevel.BOOK_COLLECTION_LEVEL) {
						boolean isDefault = appLevelStyle.equals(mergedStyle);
						mergedStyle.setIsDefault(isDefault);
					} else {
						mergedStyle.setIsDefault(true);
					}
				} else {
					// No override at either level, so the row shows the app style unchanged,
					// marked default.
					Style parentStyle = new Style(appLevelStyle);
					styles.add(parentStyle);
					parentStyle.setIsDefault(true);
				}
			}
		}

		// The body row always carries the current font family, size in pixels (20 becomes "20px")
		// and "rtl" or "ltr". Default text-font rows take the current family too, so only
		// customised rows keep their own font.
		if (stylesInfo != null) {
			Style bodyStyle = styles.getStyle("body");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-family", stylesInfo.getTextFontFamily());
				bodyStyle.addOrModifyDeclaration("font-size", stylesInfo.getDefaultTextSize() + "px");
				bodyStyle.addOrModifyDeclaration("direction", stylesInfo.isTextDirectionRTL() ? "rtl" : "ltr");
			}

			for (Style style : styles) {
				if (style.isDefault() && StylesInfo.isTextFontStyle(style.getName())) {
					style.addOrModifyDeclaration("font-family", stylesInfo.getTextFontFamily());
				}
			}
		}

		mStyleTabsPanel.updateTables(getAppDefinition(), styles);
	}

	/**
	 * Reads the app body style's "direction" property. A missing body style or a blank value means
	 * left-to-right.
	 */
	private TextDirection getAppLevelTextDirection() {
		TextDirection appDirection = TextDirection.LEFT_TO_RIGHT;
		Style bodyStyle = getAppDefinition().getAppConfig().getStyles().getStyle("body");
		if (bodyStyle != null) {
			String dirStr = bodyStyle.getPropertyValue("direction");
			appDirection = StringUtils.isNotBlank(dirStr) ? TextDirection.fromString(dirStr) : TextDirection.LEFT_TO_RIGHT;
		}
		return appDirection;
	}

	private StyleLevel getStyleLevel() {
		return mLevel;
	}

	/**
	 * Returns null before updateStyles has set a collection or book. updateTables copes with that,
	 * but the listener callbacks below dereference the result directly.
	 */
	private StylesInfo getStylesInfo() {
		StylesInfo result = null;
		if (mBook != null)
			result = mBook.getStylesInfo();
		else if (mBookCollection != null)
			result = mBookCollection.getStylesInfo();
		return result;
	}

	/**
	 * Replaces any stored override for this style name. A copy marked non-default is kept only
	 * when there is no parent style or the edited style differs from it, so StylesInfo holds real
	 * differences only.
	 */
	@Override
	public void onStyleChanged(Style style) {
		StylesInfo stylesInfo = getStylesInfo();
		stylesInfo.getStyles().removeStyle(style.getName());

		boolean addThisStyle = false;
		Style parentStyle = getParentLevelStyle(style.getName());
		if (parentStyle != null) {
			if (!parentStyle.equals(style)) {
				addThisStyle = true;
			}
		} else {
			addThisStyle = true;
		}

		if (addThisStyle) {
			Style modifiedStyle = new Style(style);
			modifiedStyle.setIsDefault(false);
			stylesInfo.getStyles().add(modifiedStyle);
		}
	}

	/**
	 * Removes the style from the app configuration's style list, not from the StylesInfo of the
	 * level being edited.
	 */
	@Override
	public void onStyleDeleted(Style style) {
		if (style != null) {
			getAppConfig().getStyles().remove(style);
		}
	}

	/**
	 * Copies the parent level's declarations, as a single-line string, into the table's style
	 * object, marks it default, and drops the stored override. A parent style is expected to exist
	 * for this name.
	 */
	@Override
	public void onStyleResetToDefault(Style style) {
		StylesInfo stylesInfo = getStylesInfo();
		Style parentStyle = getParentLevelStyle(style.getName());
		style.setDeclarations(parentStyle.getDeclarationsString(CssRuleStyle.SINGLE_LINE));
		style.setIsDefault(true);
		stylesInfo.getStyles().removeStyle(style.getName());
	}

	/**
	 * At collection level the parent is the app style, swapped when the collection's direction
	 * differs from the app's. At book level the app style (swapped on the same test) is merged
	 * with the collection override, then swapped again if the book's direction differs from the
	 * collection's. For example, with the app LTR, the collection RTL and the book LTR, the app
	 * style is swapped once before the merge and the merged result is swapped back.
	 */
	private Style getParentLevelStyle(String styleName) {
		Style parentStyle = null;
		TextDirection appLevelDirection = getAppLevelTextDirection();
		Style appStyle = getAppDefinition().getAppConfig().getStyles().getStyle(styleName);
		switch (getStyleLevel()) {
			case BOOK_COLLECTION_LEVEL:
				TextDirection bcDirection = mBookCollection.getStylesInfo().getTextDirection();
				if (bcDirection != appLevelDirection) {
					parentStyle = new Style(appStyle);
					parentStyle.swapLeftAndRightProperties();
				} else {
					parentStyle = appStyle;
				}
				break;
			case BOOK_LEVEL:
				Style bcStyle = mBookCollection.getStylesInfo().getStyles().getStyle(styleName);
				bcDirection = mBookCollection.getStylesInfo().getTextDirection();
				if (bcDirection != appLevelDirection) {
					appStyle = new Style(appStyle);
					appStyle.swapLeftAndRightProperties();
				}
				parentStyle = Styles.mergeStyles(appStyle, bcStyle);
				TextDirection bookDirection = mBook.getStylesInfo().getTextDirection();
				if (bookDirection != bcDirection) {
					parentStyle.swapLeftAndRightProperties();
				}
				break;
		}
		return parentStyle;
	}
	
	/**
	 * Registers one finder entry per verse-number-style option, each labelled with the localised
	 * caption, a colon and the option text. Nothing is added when the combo box was never created.
	 */
	@Override
	public void addFinderItems(AppDefinition app, FinderItems finderItems, String pageId, String tabTitle) {
		if (cbxVerseNumberStyle != null) {
			int itemCount = cbxVerseNumberStyle.getItemCount();
			for (int i = 0; i < itemCount; i++) {
				String comboItem = cbxVerseNumberStyle.getItemAt(i);
				finderItems.add(pageId, tabTitle, cbxVerseNumberStyle, getString("Verse_Number_Style") + ": " + comboItem);
			}
		}
	}

}
