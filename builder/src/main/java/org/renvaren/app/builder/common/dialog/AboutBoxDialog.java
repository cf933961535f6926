/*
 * Builds an about box sized in dialog units and centred on the owner window. It has an OK button
 * panel at the bottom, a text column in the centre and a logo panel on the left. The text comes
 * from the settings and localized strings. The website label opens the settings URL when clicked.
 * Both panels get a white background only when the theme is not dark. A left double-click on the
 * logo flips the experimental-mode flag in the settings.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AboutBoxDialog extends BaseDialog {

	/**
	 * Settings are stored first because the link and logo handlers read them back later through
	 * getSettings(). A null settings object throws at the first isThemeDark() call.
	 */
	public AboutBoxDialog(Window window, Settings settings, String title) {
		super(window, title);
		setSettings(settings);

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

		int usedWidth = unitConverter.dialogUnitXAsPixel(380, this);
		// The 200 and 50 dialog units are converted separately, so each part is rounded to whole
		// pixels before they are added.
		int usedHeight = unitConverter.dialogUnitYAsPixel(200, this) + unitConverter.dialogUnitYAsPixel(50, this);
		this.setSize(usedWidth, usedHeight);
		this.setLocationRelativeTo(window);

		JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        this.setContentPane(mainPanel);

        // Buttons at bottom.
    	JPanel buttonPanel = buildOkButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Main panel
		JPanel textPanel = new JPanel();
		// Cell constraints below read "column, row, column span, row span", starting at 1. Text
		// sits in column 2, the only growing column. The unused rows between 4 and 6, 7 and 9, and
		// 9 and 11 act as gaps.
		FormLayout layout = new FormLayout(
				"6dlu, 200dlu:grow, 12dlu",  // columns
				"22dlu, 20dlu, 15dlu, 12dlu, 8dlu, 12dlu, 12dlu, 6dlu, 12dlu, 10dlu, pref, 5dlu"); // rows
		textPanel.setLayout(layout);
		mainPanel.add(textPanel, BorderLayout.CENTER);
		if (!settings.isThemeDark()) {
			textPanel.setBackground(Color.WHITE);
		}

		JLabel lblAppName = buildBoldLabel(settings.getProgramName());
		lblAppName.setFont(lblAppName.getFont().deriveFont(Font.BOLD, 20f));
		textPanel.add(lblAppName, "2, 2, 1, 1");

		// Build version
		JLabel lblVersion = buildLabel(StringUtils.format(getString("About_Box_Version"), settings.getVersion()));
		textPanel.add(lblVersion, "2, 3, 1, 1");

		// Build build info
		JLabel lblBuild = buildLabel(StringUtils.format(getString("About_Box_Build"), settings.getVersionBuild()));
		textPanel.add(lblBuild, "2, 4, 1, 1");

		JLabel lblCopyright1 = buildLabel("Copyright \u00a9 2014-2026, Example Organization.");
		textPanel.add(lblCopyright1, "2, 6, 1, 1");

		JLabel lblCopyright2 = buildLabel(getString("About_Box_Rights"));
		textPanel.add(lblCopyright2, "2, 7, 1, 1");

		LinkLabel lblJdkInfo = new LinkLabel("[" + settings.getWebsiteUrl() + "]");
		// The URL is read from the settings at click time, not taken from the label text.
		lblJdkInfo.setListener(link -> FileUtils.viewWebsite(this.getSettings().getWebsiteUrl()));

		textPanel.add(lblJdkInfo, "2, 9, 1, 1");

		JLabel lblAck1 = buildMultiLineLabel(settings.getAcknowledgements());
		lblAck1.setFont(lblAck1.getFont().deriveFont(Font.PLAIN, 10f));
		// Row 11 is sized "pref", so its height follows the acknowledgement text.
		textPanel.add(lblAck1, "2, 11, 1, 1");

		JPanel imgPanel = new JPanel();
		imgPanel.setLayout(new BorderLayout());
		imgPanel.setBorder(new EmptyBorder(30, 24, 16, 10));
		if (!settings.isThemeDark()) {
			imgPanel.setBackground(Color.WHITE);
		}
		try {
			URL logoResource = getClass().getResource("/res/images/sil_logo_149x80.png");
            // If the image is missing, the panel keeps only its border, with no logo and no click
            // handler.
            if (logoResource != null) {
    			BufferedImage myPicture;
				myPicture = ImageIO.read(logoResource);
    			JLabel picLabel = new JLabel(new ImageIcon(myPicture));
    			imgPanel.add(picLabel, BorderLayout.NORTH);
    			// Double-click on the logo toggles experimental mode
    			picLabel.addMouseListener(new MouseAdapter() {
    			    @Override
    			    public void mouseClicked(MouseEvent e) {
    			        // Only a click count of exactly 2 with the left button toggles, so a third
    			        // quick click does not flip the flag back.
    			        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
    			        	AboutBoxDialog.this.getSettings().setExperimentalMode(!AboutBoxDialog.this.getSettings().isExperimentalMode());
    			        }
    			    }
    			});
            }
		} catch (IOException e) {
			// A failed image read is only printed, and the dialog still opens without the logo.
			e.printStackTrace();
		}
		mainPanel.add(imgPanel, BorderLayout.WEST);
	}
}
