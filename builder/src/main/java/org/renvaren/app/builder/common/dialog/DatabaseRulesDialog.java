/*
 * Shows database access rules generated from the app's configuration as read-only, word-wrapped
 * text, with only an OK button. getRules assembles the JSON text step by step. In REGISTER
 * security mode it writes a users node, either at the top level or nested under "apps" and
 * "$package", depending on the configured users database path. When the "user-accounts" feature is
 * enabled it also writes an "authenticated-users" node. The dialog can be resized and starts at no
 * less than 600 by 400 pixels.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityMode;

public class DatabaseRulesDialog extends BaseDialog {
	private final AppDefinition mApp;
	
	public DatabaseRulesDialog(Window window, Settings settings, AppDefinition app) {
		super(window, getString("Firebase_Database_Rules_Dialog_Title"));
		
		setSettings(settings);
		setResizable(true);
		
		// This must be assigned before buildRulesPanel runs below, because getRules reads the
		// configuration through getAppDefinition.
		mApp = app;
		
		// The converted dialog-unit size is clamped upward. If 380 horizontal units came to 550
		// pixels, for example, the width would still be 600.
		Dimension min = new Dimension(600, 400);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(330, this));
		int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(380, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel panel = buildRulesPanel();
		mainPanel.add(panel, BorderLayout.CENTER);
		
		JPanel btnPanel = buildOkButtonPanel();
		mainPanel.add(btnPanel, BorderLayout.PAGE_END);
	}
	
	protected JPanel buildRulesPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 8dlu");
		topPanel.setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("Firebase_Database_Rules_Info"));
		topPanel.add(lbl, "2, 2, 2, 1");

		panel.add(topPanel, BorderLayout.PAGE_START);
		
		// The monospaced font keeps the two-space indentation of the generated JSON aligned.
		// Because the area is not editable, the user can select the text but not change it.
		JTextArea textArea = new JTextArea();
		Font courierFont = new Font("Courier New", Font.PLAIN, 14);
	    textArea.setFont(courierFont);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		textArea.setText(getRules());
	
		JScrollPane scrollPane = new JScrollPane(textArea);
		// The border's inset values are converted from dialog units, so the padding around the
		// rules scales with the font just as the window does.
		scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(1), dialogUnitXToPixels(12), dialogUnitYToPixels(3), dialogUnitXToPixels(12), Color.LIGHT_GRAY));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		panel.add(scrollPane, BorderLayout.CENTER);
		
		return panel;
	}
	
	private String getRules() {
		String nl = "\n";
		
		StringBuilder sb = new StringBuilder();
		sb.append("{").append(nl);
		sb.append("  \"rules\": {").append(nl);

		// This one flag decides two things: whether the authenticated-users node is written, and
		// whether the users block needs a trailing comma.
		boolean hasUserAccounts = getAppDefinition().getAppConfig().getFeatures().hasFeature("user-accounts");
		Security security = getAppDefinition().getAppConfig().getSecurity();
        // Only REGISTER mode writes a users block. Every other mode goes straight to the optional
        // authenticated-users node.
        if (security.getMode() == SecurityMode.REGISTER) {
	        switch (security.getUsersDatabasePath()) {
	        	case TOP_LEVEL:
					sb.append("    \"users\": {").append(nl);
					sb.append("      \"$uid\": {").append(nl);
					sb.append("        \".read\": false,").append(nl);
					sb.append("        \".write\": \"$uid === auth.uid\"").append(nl);
					sb.append("      }").append(nl);
		        	break;
	        	case APP_SPECIFIC:
					sb.append("    \"apps\": {").append(nl);
					sb.append("      \"$package\": {").append(nl);
					sb.append("        \"users\": {").append(nl);
					sb.append("          \"$uid\": {").append(nl);
					sb.append("            \".read\": false,").append(nl);
					sb.append("            \".write\": \"$uid === auth.uid\"").append(nl);
					sb.append("          }").append(nl);
					sb.append("        }").append(nl);
					sb.append("      }").append(nl);
		        	break;
	        }
			// This closes the outermost node opened in either branch: "users" for TOP_LEVEL,
			// "apps" for APP_SPECIFIC. The comma goes in only when authenticated-users follows, so
			// REGISTER with user accounts yields two comma-separated children, and REGISTER alone
			// yields one.
			sb.append("    }");
			if (hasUserAccounts) {
				sb.append(",");
			}
			sb.append(nl);
        }

        // Each user may read and write only the entry keyed by their own auth uid.
        if (hasUserAccounts) {
			sb.append("    \"authenticated-users\": {").append(nl);
			sb.append("      \"$uid\": {").append(nl);
			sb.append("        \".read\": \"$uid === auth.uid\",").append(nl);
			sb.append("        \".write\": \"$uid === auth.uid\"").append(nl);
			sb.append("      }").append(nl);
			sb.append("    }").append(nl);
        }
        
		sb.append("  }").append(nl);
		sb.append("}").append(nl);
		
		return sb.toString();
	}
	
	public AppDefinition getAppDefinition() {
		return mApp;
	}
}
