/*
 * Shows font settings in tabs: an optional main-font tab, an optional font-files tab and a
 * font-handling tab that is always present. The tabs are rebuilt only when the optional tabs
 * actually shown differ from what hasMainFontTab and hasFontFilesTab ask for; subclasses can
 * override those two hooks. On the main tab the user either picks a common font from a combo box
 * or chooses custom font files. Picking a font replaces the app's text fonts with that font group
 * and notifies the font change listener. update() reads the app's fonts back into the controls and
 * sets mPauseListeners so these refreshes do not run changeFont or save.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.components.FontChangeListener;
import org.renvaren.app.builder.common.components.FontComboBox;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.panel.FontHandlingTabPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.FontFilesTablePanel;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FontsPanel extends BasePanel {

	private final JTabbedPane mTabs;
	private JRadioButton radCommon;
	private FontComboBox cbxFont;
	private JCheckBox chkFontSubsets;
	private JRadioButton radCustom;
	/**
	 * Set during update() and showFontSubsets so that changes made by code are not treated as user
	 * choices.
	 */
	private boolean mPauseListeners = false;
	private FontChangeListener mFontChangeListener;
	private FontFilesTablePanel mFontFilesPanel;
	private FontHandlingTabPanel mFontHandlingPanel;

	public FontsPanel(Settings settings) {
		super(settings);

		setLayout(new BorderLayout());

		this.mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(mTabs, BorderLayout.CENTER);

		updateTabs();
	}

	private void updateTabs() {
		// The tabs already present are kept, together with their child panels and field
		// references, unless the set of tabs shown has to change.
		if (!isTabRebuildNeeded()) {
			return;
		}

		mTabs.removeAll();
		
		if (hasMainFontTab()) {
			JPanel pnlMain = buildMainPanel();
			mTabs.addTab(getString("Fonts_Main_Font"), pnlMain);
		}
		if (hasFontFilesTab()) {
			JPanel pnlFiles = buildFontFilesPanel();
			mTabs.addTab(getString("Fonts_Font_Files"), pnlFiles);
		}
		JPanel pnlHandling = buildFontHandlingPanel();
		mTabs.addTab(getString("Fonts_Font_Handling"), pnlHandling);
	}
	
	private boolean isTabRebuildNeeded() {
		// No tabs at all means this is the first build. Otherwise each optional tab is checked by
		// passing whether it is wanted, with its title key, to the inherited overload.
		return mTabs.getTabCount() == 0 || isTabRebuildNeeded(hasMainFontTab(), mTabs, "Fonts_Main_Font")
				|| isTabRebuildNeeded(hasFontFilesTab(), mTabs, "Fonts_Font_Files");
	}

	/**
	 * Both hooks return true here, so the base panel shows all three tabs.
	 */
	protected boolean hasFontFilesTab() {
		return true;
	}
	
	protected boolean hasMainFontTab() {
		return true;
	}

	public void moveToTab(String tabTitleId) {
		moveToTabWithTitle(mTabs, tabTitleId);
	}
	
	public JPanel buildMainPanel() {
		JPanel panelMain = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 28dlu, 150dlu, 10dlu:grow, 6dlu, 48dlu, 20dlu",
				"12dlu, 12dlu, pref, 8dlu, 15dlu, 15dlu, 2dlu, 15dlu, 10dlu, 15dlu");
		panelMain.setLayout(layout);

		ActionListener actionListener = e -> {
			save();
		};

		JLabel lblFonts = buildBoldLabel(getString("Font"));
		panelMain.add(lblFonts, "2, 2, 3, 1");
		
		JTextComponent lblFontsInfo = buildTextAreaLabel(getString("Fonts_Specify_Main_Info"));
		panelMain.add(lblFontsInfo, "2, 3, 6, 1");
		
		// Common font starts selected. The ButtonGroup below makes the two radio buttons
		// exclusive, and update() later sets the real choice.
		radCommon = new JRadioButton(getString("Fonts_Select_Common_Font"), true);
		panelMain.add(radCommon, "3, 5, 3, 1");
		radCommon.addActionListener(actionListener);

		cbxFont = new FontComboBox(getSettings());
		panelMain.add(cbxFont, "4, 6, 1, 1");
		ItemListener itemListener = event -> {
			if (!mPauseListeners) {
				// Only SELECTED events with a String item count, so the deselect event that comes
				// with every change does not run changeFont a second time.
				if (event.getStateChange() == ItemEvent.SELECTED) {
					// Get the affected item
					Object item = event.getItem();
	 
					if (item instanceof String) {
						String fontName = (String)item;
						changeFont(fontName);
					}
				}
			}
		};
		cbxFont.addItemListener(itemListener);
		
		chkFontSubsets = new JCheckBox(getString("Fonts_Show_Subsets"));
		chkFontSubsets.addActionListener(e -> {
			showFontSubsets(chkFontSubsets.isSelected());
		});
		panelMain.add(chkFontSubsets, "4, 8, 3, 1");
		
		radCustom = new JRadioButton(getString("Fonts_Specify_Font_Files"), false);
		panelMain.add(radCustom, "3, 10, 3, 1");
		radCustom.addActionListener(actionListener);

		ButtonGroup fontGroup = new ButtonGroup();
		fontGroup.add(radCommon);
		fontGroup.add(radCustom);

		return panelMain;
	}

	private JPanel buildFontHandlingPanel() {
		mFontHandlingPanel = new FontHandlingTabPanel(getSettings());
		return mFontHandlingPanel;
	}

	private JPanel buildFontFilesPanel() {
		mFontFilesPanel = new FontFilesTablePanel(getSettings());
		return mFontFilesPanel;
	}

	/**
	 * Only refreshes which controls are enabled after a radio button changes. No font setting is
	 * written here.
	 */
	protected void save() {
		if (getAppDefinition() != null && !mPauseListeners) {
			enableOrDisableControls();
		}
	}

	private void showFontSubsets(boolean show) {
		// Keeps the old flag value instead of clearing it, so a call made while update() is
		// running leaves the listeners paused.
		boolean wasPaused = this.mPauseListeners;
		this.mPauseListeners = true;
		this.cbxFont.setSubsets(show);
		this.mPauseListeners = wasPaused;
	}

	protected void changeFont(String fontName) {
		Fonts fonts = getFonts();
		FontGroup group = getSettings().getFontGroups().getFromDisplayName(fontName);
		FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());
		// Fonts are replaced, and the app marked modified, only when the chosen group is not
		// already the app's text font. The listener is notified in either case.
		if (!ffMgr.isKnownFontGroupInFonts(fonts, group)) {
			ffMgr.replaceTextFontsWithKnownFontGroup(fonts, group);
			// Depends on the font files tab and the font change listener being in place, since
			// both are used here without a null check.
			this.mFontFilesPanel.update(getAppDefinition(), this.mFontChangeListener);
			getAppDefinition().setModified(true);
		}
		
		this.mFontChangeListener.onFontChanged(getAppDefinition());
	}

	@Override
	public void update() {
		this.mPauseListeners = true;
		
		updateTabs();
		
		// The radio buttons exist only after the main tab has been built.
		if (this.radCommon != null && this.radCustom != null) {
			FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());
			Fonts textFonts = ffMgr.getChosenTextFonts(getFonts());
			boolean isCustom;
			// More than one text font family counts as custom. For a single family, a font group
			// found by findKnownFontInFonts selects Common and sets the combo box; no match falls
			// back to Custom.
			if (textFonts.getFamilyCount() > 1) {
				isCustom = true;
			} else {
				String knownFontGroup = ffMgr.findKnownFontInFonts(textFonts);
				if (StringUtils.isNotBlank(knownFontGroup)) {
					radCommon.setSelected(true);
					cbxFont.setSelectedFontName(knownFontGroup);
					isCustom = false;
				} else {
					isCustom = true;
				}
			}
			if (isCustom) {
				this.radCustom.setSelected(true);
			}
		}

		enableOrDisableControls();
		if (this.mFontHandlingPanel != null) {
			this.mFontHandlingPanel.update(getAppDefinition());
		}
		if (this.mFontFilesPanel != null) {
			this.mFontFilesPanel.update(getAppDefinition(), this.mFontChangeListener);
		}

		this.mPauseListeners = false;
	}

	private Fonts getFonts() {
		return getAppDefinition().getAppConfig().getFonts();
	}

	private void enableOrDisableControls() {
		if (this.cbxFont != null) {
			this.cbxFont.setEnabled(radCommon.isSelected());
		}
	}

	public void setFontChangeListener(FontChangeListener listener) {
		mFontChangeListener = listener;
	}

	/**
	 * Both callbacks ignore the app passed in and run a full update() against the current app
	 * definition.
	 */
	public void updateOnFontChange(AppDefinition app) {
		update();
	}

	public void updateOnKeyboardChange(AppDefinition app) {
		update();
	}

}
