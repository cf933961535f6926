/*
 * Shows one checkbox that sets whether GeckoView is used for font handling in the configuration of
 * the AppDefinition passed in. update() copies the stored setting into the checkbox. Each click on
 * the checkbox runs save(), which writes the setting back into the same FontHandling object. While
 * update() is running, mPauseListeners makes save() do nothing, so loading the value cannot write
 * it straight back.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.FontHandling;
import org.renvaren.app.lib.common.utils.StringUtils;

public class NewAppFontHandlingPanel extends BaseWizardPage {

	private final JCheckBox chkUseGeckoView;	
	
	/**
	 * True only during update(), so that loading the value cannot trigger a write-back.
	 */
	private boolean mPauseListeners = false;
	
	public NewAppFontHandlingPanel(Settings settings, AppDefinition app) {
		super(settings);
		setAppDefinition(app);
		
		FormLayout layout = new FormLayout("12dlu, 6dlu, 70dlu, 50dlu:grow, 6dlu, 48dlu, 20dlu",  //$NON-NLS-1$
				"20dlu, " + //spacer //$NON-NLS-1$
				"pref, " + //info //$NON-NLS-1$
				"6dlu, " + //spacer //$NON-NLS-1$
				"12dlu, " + //label //$NON-NLS-1$
				"pref, " + //link //$NON-NLS-1$
				"4dlu, " + //spacer //$NON-NLS-1$
				"15dlu"); //checkbox //$NON-NLS-1$
		setLayout(layout);
		
		ActionListener actionListener = e -> {
			save();
		};

		JLabel lbl1 = buildMultiLineLabel(getString("Fonts_Font_Handling_Info"));	//$NON-NLS-1$
		add(lbl1, "2, 2, 5, 1");	// info //$NON-NLS-1$
		
		JLabel lbl = buildBoldLabel(getString("Fonts_GeckoView"));	//$NON-NLS-1$
		add(lbl, "2, 4, 3, 1");	//$NON-NLS-1$
		LinkLabel lblLink = new LinkLabel(StringUtils.format(getString("Fonts_GeckoView_Info"), 150));	//$NON-NLS-1$
		lblLink.setListener(link -> FileUtils.viewWebsite("https://mozilla.github.io/geckoview/")); //$NON-NLS-1$
		add(lblLink, "2, 5, 3, 1");	//$NON-NLS-1$
		// The image is optional; when it is present it spans rows 5 to 7 beside the link and
		// checkbox.
		JLabel picGeckoView = buildGeckoViewImage();
		if (picGeckoView != null) {
			add(picGeckoView, "6, 5, 1, 3");	//$NON-NLS-1$
		}
		chkUseGeckoView = new JCheckBox(getString("Fonts_Use_GeckoView"));	//$NON-NLS-1$
		chkUseGeckoView.addActionListener(actionListener);
		add(chkUseGeckoView, "3, 7, 5, 1");	//$NON-NLS-1$
	}

	@Override
	public String getPageTitle() {
		return getString("Fonts_Font_Handling"); //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Font_Handling_Page_Subtitle"); //$NON-NLS-1$
	}

	@Override
	public void save() {
		// Skipped while update() is setting the checkbox, so only user clicks change the
		// configuration.
		if (!mPauseListeners) {
			FontHandling fontHandling = getAppConfig().getFonts().getFontHandling();
			fontHandling.setGeckoViewUsed(chkUseGeckoView.isSelected());
		}
	}

	@Override
	public void update() {
		// Without an AppDefinition the checkbox keeps its current state.
		if (getAppDefinition() != null) {
			mPauseListeners = true;
			FontHandling fontHandling = getAppConfig().getFonts().getFontHandling();
			chkUseGeckoView.setSelected(fontHandling.isGeckoViewUsed());
			mPauseListeners = false;
		}
	}
	
}
