/*
 * Builds a modal-style About dialog that lays out the program name, version, build, rights text, a
 * website link and acknowledgements beside a logo, all drawn from the given Settings. The
 * constructor sizes the dialog in dialog units, centres it on its owner and fills a BorderLayout:
 * an OK button panel at the bottom, the text form in the centre and the logo on the left. Clicking
 * the link opens the website, and double-clicking the logo flips experimental mode in the shared
 * settings.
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

public class AboutBoxDialog extends BaseDialog
{
	public AboutBoxDialog(Window window, Settings settings, String title)
	{
		super(window, title);

		// The link and logo listeners read settings through getSettings() when clicked, so the
		// settings must be stored before they are attached.
		setSettings(settings);

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

		// Set width and height
		int usedWidth = unitConverter.dialogUnitXAsPixel(380, this);
		// Height is 200 plus 50 dialog units, with each part converted to pixels separately, so
		// rounding applies to each part.
		int usedHeight = unitConverter.dialogUnitYAsPixel(200, this) + unitConverter.dialogUnitYAsPixel(50, this);
		setSize(usedWidth, usedHeight);
		// Runs after setSize so the centring uses the final dialog size.
		setLocationRelativeTo(window);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		JPanel textPanel = new JPanel();
		// Cells "2, n, 1, 1" place each label in the growing second column at row n. Rows 1, 5, 8,
		// 10 and 12 are fixed gaps, and row 11 takes the acknowledgement label's preferred height.
		FormLayout layout = new FormLayout(
				"6dlu, 200dlu:grow, 12dlu", // columns
				"22dlu, 20dlu, 15dlu, 12dlu, 8dlu, 12dlu, 12dlu, 6dlu, 12dlu, 10dlu, pref, 5dlu"); // rows
		textPanel.setLayout(layout);
		mainPanel.add(textPanel, BorderLayout.CENTER);
		if (!settings.isThemeDark())
			textPanel.setBackground(Color.WHITE);

		JLabel lblAppName = buildBoldLabel(settings.getProgramName());
		lblAppName.setFont(lblAppName.getFont().deriveFont(Font.BOLD, 20f));
		textPanel.add(lblAppName, "2, 2, 1, 1");

		JLabel lblVersion = buildLabel(String.format(getString("About_Box_Version"), settings.getVersion()));
		textPanel.add(lblVersion, "2, 3, 1, 1");

		JLabel lblBuild = buildLabel(String.format(getString("About_Box_Build"), settings.getVersionBuild()));
		textPanel.add(lblBuild, "2, 4, 1, 1");

		JLabel lblCopyright1 = buildLabel("Copyright \u00a9 2014-2026, Example Publisher.");
		textPanel.add(lblCopyright1, "2, 6, 1, 1");

		JLabel lblCopyright2 = buildLabel(getString("About_Box_Rights"));
		textPanel.add(lblCopyright2, "2, 7, 1, 1");

		LinkLabel lblJdkInfo = new LinkLabel("[" + settings.getWebsiteUrl() + "]");
		// The URL is read again from settings at click time rather than taken from the label text.
		lblJdkInfo.setListener(link -> {
			FileUtils.viewWebsite(getSettings().getWebsiteUrl());
		});
		textPanel.add(lblJdkInfo, "2, 9, 1, 1");

		JLabel lblAck1 = buildMultiLineLabel(settings.getAcknowledgements());
		lblAck1.setFont(lblAck1.getFont().deriveFont(Font.PLAIN, 10f));
		textPanel.add(lblAck1, "2, 11, 1, 1");

		JPanel imgPanel = new JPanel();
		imgPanel.setLayout(new BorderLayout());
		if (settings.isThemeDark())
			imgPanel.setBorder(new EmptyBorder(30, 24, 16, 10));
		else
		{
			imgPanel.setBorder(new EmptyBorder(30, 24, 16, 10));
			imgPanel.setBackground(Color.WHITE);
		}
		try
		{
			BufferedImage myPicture;
			URL logoResource = getClass().getResource("/res/images/sil_logo_149x80.png");
			// If the image is absent, no logo label is added and the west panel holds only its
			// border.
			if (logoResource != null)
			{
				myPicture = ImageIO.read(logoResource);
				JLabel picLabel = new JLabel(new ImageIcon(myPicture));
				imgPanel.add(picLabel, BorderLayout.NORTH);
				picLabel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// Double-clicking the logo toggles experimental mode
						if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
							getSettings().setExperimentalMode(!getSettings().isExperimentalMode());
						}
					}
				});
			}
		}
		catch (IOException e)
		{
			// A read failure is only printed, and the dialog still opens without the logo.
			e.printStackTrace();
		}

		mainPanel.add(imgPanel, BorderLayout.WEST);
	}
}
