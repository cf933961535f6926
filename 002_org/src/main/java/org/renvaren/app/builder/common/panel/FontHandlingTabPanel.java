/*
 * Builds a tab with font-handling info text, a bold heading, a clickable link label, an optional
 * image and a checkbox tied to the GeckoView flag of the app config's FontHandling. Clicking the
 * checkbox calls save, which writes its state into the config whenever an app definition is
 * loaded. update runs the other way, copying the stored flag into the checkbox. It sets
 * mPauseListeners while doing so, so save stays out of the way during the refresh.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.font.FontHandling;

/**
 * This panel allows for the control of special font handling options like GeckoView.
 * 
 */
public class FontHandlingTabPanel extends BasePanel {
	private final JCheckBox chkUseGeckoView;
	/**
	 * While true, save returns without writing anything; update raises it only for the span of its
	 * refresh and clears it at the end.
	 */
	private boolean mPauseListeners = false;

    public FontHandlingTabPanel(Settings settings) {
    	super(settings);
        
        // Eight columns and eight rows; the "x, y, w, h" constraints below address these cells, so
        // "2, 2, 6, 1" spans columns 2 to 7 of row 2.
        FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 120dlu, 10dlu, 10dlu:grow, 6dlu, 48dlu, 20dlu",		// columns
				"12dlu, pref, 6dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu");		// rows
        setLayout(layout);
        
        // Only the checkbox uses this listener, so each user toggle is stored in the config
        // straight away.
        ActionListener actionListener = e -> save();

        JLabel lbl1 = buildMultiLineLabel(getString("Fonts_Font_Handling_Info"));
        add(lbl1, "2, 2, 6, 1");

        JLabel lbl3 = buildBoldLabel(getString("Fonts_GeckoView"));
        add(lbl3, "2, 4, 3, 1");

        LinkLabel lblLink = new LinkLabel(String.format(getString("Fonts_GeckoView_Info"), 150));
        lblLink.setListener((link) -> {
        	FileUtils.viewWebsite("https://mozilla.github.io/geckoview/");
        });
        add(lblLink, "2, 6, 4, 1");
        
        JLabel picGeckoView = buildGeckoViewImage();
        // The image is optional; when present it sits in column 7 and spans rows 6 to 8, beside
        // the link and the checkbox.
        if (picGeckoView != null) {
        	add(picGeckoView, "7, 6, 1, 3");
        }
        
        chkUseGeckoView = new JCheckBox(getString("Fonts_Use_GeckoView"));
        chkUseGeckoView.addActionListener(actionListener);
        add(chkUseGeckoView, "3, 8, 5, 1");
    }
    
    protected void save() {
    	// Both conditions must hold: with no app definition there is no config to write to, and
    	// during update the flag blocks the write.
    	if (getAppDefinition() != null && !mPauseListeners) {
    		FontHandling fontHandling = getAppConfig().getFonts().getFontHandling(); 
	        if (chkUseGeckoView != null) {
	        	fontHandling.setGeckoViewUsed(chkUseGeckoView.isSelected());
	        }
	        else {
	        	// This shouldn't ever happen, but just in case...
	        	fontHandling.setGeckoViewUsed(false);
	        }
	        
	        enableOrDisableControls();
    	}
    }

    @Override
    public void update() {
    	// Raised before the checkbox is touched and lowered only after the controls are refreshed.
    	mPauseListeners = true;
    	
		FontHandling fontHandling = getAppConfig().getFonts().getFontHandling();

		if (chkUseGeckoView != null) {
			chkUseGeckoView.setSelected(fontHandling.isGeckoViewUsed());
		}
		
    	enableOrDisableControls();
    	
    	mPauseListeners = false;
    }
    
    private void enableOrDisableControls() {
    }

    private void openSupportWebsite(String link) {
    	FileUtils.viewWebsite(getSettings().getWebsiteUrl() + "/support");
    }
}
