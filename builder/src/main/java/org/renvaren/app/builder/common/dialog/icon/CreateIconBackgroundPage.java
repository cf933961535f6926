/*
 * A wizard page that lets the user give an adaptive icon's background either an image file or a
 * solid color, and shows that background next to a preview of the combined icon. Each button
 * handler changes the shared AdaptiveIcon and then calls update(). update() redraws the left panel
 * from the icon's state, asks the wizard to refresh the preview, and sets whether the clear button
 * is enabled. The image is checked before the color, so a background image filename takes priority
 * when both are set. Double-clicking the left panel opens the background image in the wizard's
 * viewer.
 */
package org.renvaren.app.builder.common.dialog.icon;

import com.bric.swing.ColorPicker;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AdaptiveIconImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AdaptiveIcon;

public class CreateIconBackgroundPage extends BaseWizardPage {

	private final CreateIconWizard mWizard;
	private final AdaptiveIcon mIcon;
	private final AdaptiveIconImagePanel mImage;
	private final AdaptiveIconImagePanel mPreviewImage;
	private final JButton mClearImageButton;


	public CreateIconBackgroundPage(CreateIconWizard wizard, AdaptiveIcon icon) {
		super(wizard.getSettings());
		mWizard = wizard;
		mIcon = icon;

		FormLayout layout = new FormLayout("12dlu, 6dlu, 94dlu, 6dlu, 110dlu, 24dlu, 94dlu, 12dlu:grow, 12dlu",
										   "12dlu, pref, 8dlu, 112dlu, 12dlu:grow");
		setLayout(layout);

		JTextComponent lblArea = buildTextAreaLabel(getString("Images_App_Icon_Adaptive_Background_Info"));
		add(lblArea, "2, 2, 7, 1");

		// Both image panels are square, with each side being 90 vertical dialog units converted to
		// pixels.
		int imageSize = dialogUnitYToPixels(90);
		mImage = new AdaptiveIconImagePanel(getSettings());
		mImage.setShowTransparencyCheckerboard(false);
		mImage.setDefaultImageWidth(imageSize);
		mImage.setDefaultImageHeight(imageSize);
		add(mImage, "3, 4, 1, 1, left, top");
		mImage.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
					mWizard.viewAdaptiveIconImageInViewer(mIcon.getBackgroundImage());
				}
			}
		});


		JPanel controlsPanel = new JPanel();
		FormLayout controlsLayout = new FormLayout("110dlu",
												   "15dlu, 3dlu, 15dlu, 3dlu, 15dlu");

		controlsPanel.setLayout(controlsLayout);
		add(controlsPanel, "5, 4, 1, 1, left, top");

		JButton btnSelectColor = new JButton(getString("Color_Select_Color_Button"));
		btnSelectColor.addActionListener(e -> {
			selectBackgroundColor();
			update();
		});
		controlsPanel.add(btnSelectColor, "1, 1, 1, 1");

		JButton btnSelectImage = new JButton(getString("Button_Select_Image"));
		btnSelectImage.addActionListener(e -> {
			selectBackgroundImage();
			update();
		});
		controlsPanel.add(btnSelectImage, "1, 3, 1, 1");

		mClearImageButton = new JButton(getString("Button_Clear_Image"));
		mClearImageButton.addActionListener(e -> {
			// Clearing resets both the image filename and the color, so the next update() takes
			// the blank branch of updateBackgroundImage.
			mIcon.getBackgroundImage().setFilename("");
			mIcon.setBackgroundColor("");
			update();
		});
		controlsPanel.add(mClearImageButton, "1, 5, 1, 1");

		JPanel previewPanel = new JPanel();
		FormLayout previewLayout = new FormLayout("94dlu", "pref");

		previewPanel.setLayout(previewLayout);
		add(previewPanel, "7, 4, 1, 1, left, top");

		mPreviewImage = new AdaptiveIconImagePanel(getSettings());
		mPreviewImage.setShowTransparencyCheckerboard(false);
		mPreviewImage.setDefaultImageWidth(imageSize);
		mPreviewImage.setDefaultImageHeight(imageSize);
		previewPanel.add(mPreviewImage, "1, 1, 1, 1");
	}


	@Override
	public String getPageTitle() {
		return getString("Images_Create_Icon_Background_Page_Title");
	}


	@Override
	public String getPageSubtitle() {
		return getString("Images_Create_Icon_Background_Page_Subtitle");
	}


	@Override
	public void update() {
		updateBackgroundImage();
		mWizard.updatePreviewImage(mPreviewImage, mIcon);
		enableOrDisableControls();
	}


	/**
	 * The checks run in a fixed order: image filename, then color, then blank. A filename whose
	 * file is missing on disk shows a blank panel and does not fall back to the color.
	 */
	private void updateBackgroundImage() {
		if (mIcon.getBackgroundImage().hasFilename()) {
			String imgFilename = mWizard.getAdaptiveIconImageFullFilename(mIcon.getBackgroundImage());
			if (FileUtils.fileExists(imgFilename)) {
				mImage.setUseBackgroundColor(false);
				mImage.updateImage(imgFilename, mWizard.getAppDefinition());
			} else {
				mImage.setUseBackgroundColor(false);
				mImage.blankImage();
			}
		} else if (mIcon.hasBackgroundColor()) {
			Color color = ColorStringUtils.getColorFromString(mIcon.getBackgroundColor(), Color.WHITE);
			// If the conversion returns null, none of these calls run, and the panel keeps
			// whatever it showed before.
			if (color != null) {
				mImage.setUseBackgroundColor(true);
				mImage.setBackgroundColor(color);
				mImage.blankImage();
			}
		} else {
			mImage.setUseBackgroundColor(false);
			mImage.blankImage();
		}
	}


	private void selectBackgroundImage() {
		mWizard.selectAdaptiveIconImage(mIcon.getBackgroundImage(), "ic_launcher_background");
	}


	private void selectBackgroundColor() {
		String title = getString("Color_Select_Color_Button");
		// The button label doubles as the dialog title, with any "..." removed.
		title = title.replace("...", "");
		Color color = ColorStringUtils.getColorFromString(mIcon.getBackgroundColor(), Color.WHITE);
		Color newColor = ColorPicker.showDialog(SwingUtilities.getWindowAncestor(this), title, color, false);
		if (newColor != null) {
			// getRGB packs alpha into the top byte, and substring(2) drops it. For opaque red,
			// 0xFFFF0000 becomes "ffff0000" and then "#ff0000".
			mIcon.setBackgroundColor("#" + Integer.toHexString(newColor.getRGB()).substring(2));
			mWizard.setBackgroundColorChangedByUser();
		}
	}


	// Enable or disable the controls on the dialog
	private void enableOrDisableControls() {
		// The button is enabled only when a background image filename is set, although its handler
		// also resets the color.
		mClearImageButton.setEnabled(mIcon.getBackgroundImage().hasFilename());
	}
}
