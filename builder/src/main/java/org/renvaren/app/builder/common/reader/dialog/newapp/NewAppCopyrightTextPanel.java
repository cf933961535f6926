package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.dialog.copyright.CopyrightWizard;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class NewAppCopyrightTextPanel extends BaseWizardPage {
	
	/**
	 * Set during update so that text written into the area by code is not echoed back into the
	 * metadata by save.
	 */
	private boolean mPauseListeners = false;
	private final JTextArea txtCopyrightText;
	private final AddBooksInfo mAddBooksInfo;
	private final BookCollection mBookCollection;
	
	public NewAppCopyrightTextPanel(Settings settings, AppDefinition app, BookCollection bc) {
		// Without an AddBooksInfo, isPageShown always returns true.
		this(settings, app, null, bc);
	}
	
	public NewAppCopyrightTextPanel(Settings settings, AppDefinition app, AddBooksInfo addBooksInfo, BookCollection bc) {
		super(settings);
		
		setAppDefinition(app);
		mAddBooksInfo = addBooksInfo;
		mBookCollection = bc;
		
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 50dlu:grow, 6dlu, 50dlu, 6dlu, 50dlu, 12dlu", 
				"20dlu, pref, 6dlu, 15dlu, 28dlu, 18dlu, 6dlu, 18dlu, 15dlu:grow, 15dlu");
		setLayout(layout);
		
		SimpleDocumentListener listener = e -> {
			save();
		};
		
		JLabel lbl = buildMultiLineLabel(getString("App_New_App_Text_Copyright_Page_Info"));
		add(lbl, "2, 2, 4, 1");
		
		txtCopyrightText = buildTextArea(listener);
		JScrollPane scrollPane = new JScrollPane(txtCopyrightText);
		// The text area spans the rows beside the wizard and symbol buttons, down to the growing
		// row.
		add(scrollPane, "2, 4, 2, 7");
		
		JButton btnBuildCopyright = new JButton(getString("Copyright_Wizard_Button"));
		add(btnBuildCopyright, "5, 4, 3, 1");
		btnBuildCopyright.addActionListener((e) -> buildCopyright());
		
		JButton btnSymbolCopyright = new JButton("©");
		// Symbol glyphs are drawn 5 points larger than the button's default font, so a 12pt font
		// gives 17pt; one derived font is shared by all four symbol buttons.
		float fontSize = btnSymbolCopyright.getFont().getSize() + 5;
		Font symbolFont = btnSymbolCopyright.getFont().deriveFont(fontSize);
		btnSymbolCopyright.setFont(symbolFont);
		add(btnSymbolCopyright, "5, 6, 1, 1");
		btnSymbolCopyright.addActionListener((e) -> insertSymbol("© "));
		
		JButton btnSymbolProduction = new JButton("℗");
		btnSymbolProduction.setFont(symbolFont);
		add(btnSymbolProduction, "7, 6, 1, 1");
		btnSymbolProduction.addActionListener((e) -> insertSymbol("℗ "));
		
		JButton btnSymbolRegTrademark = new JButton("®");
		btnSymbolRegTrademark.setFont(symbolFont);
		add(btnSymbolRegTrademark, "5, 8, 1, 1");
		btnSymbolRegTrademark.addActionListener((e) -> insertSymbol("® "));
		
		JButton btnSymbolTrademark = new JButton("™");
		btnSymbolTrademark.setFont(symbolFont);
		add(btnSymbolTrademark, "7, 8, 1, 1");
		btnSymbolTrademark.addActionListener((e) -> insertSymbol("™ "));
	}
	
	private void buildCopyright() {
		CopyrightWizard dlg = new CopyrightWizard(getRootWindow(), getLibrary(), getBookCollection(), "copyright-text", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			update();
		}
	}
	
	private AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}
	
	private BookCollection getBookCollection() {
		return mBookCollection;
	}
	
	private void insertSymbol(String symbol) {
		// The symbol and a trailing space go in at the caret. The insert fires the document
		// listener, so it is saved at once, and focus returns to the area so typing can continue.
		txtCopyrightText.insert(symbol, txtCopyrightText.getCaretPosition());
		txtCopyrightText.requestFocus();
	}

	@Override
	public String getPageTitle() {
		return getString("App_New_App_Text_Copyright_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Text_Copyright_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		return (mAddBooksInfo == null || mAddBooksInfo.getType() != AddBooksType.COMMON_BIBLES);
	}

	@Override
	public void save() {
		// Skipped while update is filling the area.
		if (!mPauseListeners) {
			Metadata md = getBookCollection().getMetadata();
			String textCopyright = getTextFromTextArea(txtCopyrightText);
			md.addOrModifyItem("copyright-text", textCopyright);
		}
	}

	@Override
	public void update() {
		if (getAppDefinition() != null) {
			mPauseListeners = true;
			Metadata md = getBookCollection().getMetadata();
			String textCopyright = md.getItemContent("copyright-text");
			// A blank stored value leaves the area unchanged rather than clearing it.
			if (StringUtils.isNotBlank(textCopyright)) {
				setTextInTextArea(txtCopyrightText, textCopyright);
				// If the current font cannot render the text, a custom font of the same size is
				// looked up; when none is found, the existing font stays.
				if (!FontUtils.canDisplay(txtCopyrightText.getFont(), textCopyright)) {
					Font font = getFontFileManager().getCustomFontForText(textCopyright, txtCopyrightText.getFont().getSize());
					if (font != null) {
						txtCopyrightText.setFont(font);
					}
				}
			}
			mPauseListeners = false;
		}
	}
	
}
