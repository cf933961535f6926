/*
 * A wizard page for an adaptive icon's foreground image. The image can be picked from a file or
 * from the icon gallery, shrunk with an inset slider, and optionally given a transparent color.
 * That color is detected when the image's first pixel column is one solid opaque color. Handlers
 * change the shared AdaptiveIcon and then call update(). update() passes the transparent-color
 * choice to the wizard, redraws the left panel, slider and percent label from the icon, sets the
 * state of each control, and refreshes the preview. The mUpdating flag stops the slider from
 * writing back into the icon while update() is setting its value.
 */
package org.renvaren.app.builder.common.dialog.icon;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.AdaptiveIconImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AdaptiveIcon;

public class CreateIconForegroundPage extends BaseWizardPage {

	private final CreateIconWizard mWizard;
	private final AdaptiveIcon mIcon;
	private final AdaptiveIconImagePanel mImage;
	private final AdaptiveIconImagePanel mPreviewImage;

	private final JSlider mInsetSlider;
	private final JLabel mInsetPercent;
	private final JButton mClearImageButton;
	private final JCheckBox mTransparentColorCheckBox;

	/**
	 * Holds the RGB value, without alpha, of the detected first-column color, or null when no
	 * color was found or it was cleared. It also decides whether the checkbox is shown.
	 */
	private Integer mTransparentColor = null;
	/**
	 * This is true only while updateForegroundImage sets the slider. During that time the slider's
	 * change listener does not write the value back or call update() again.
	 */
	private boolean mUpdating = false;


	public CreateIconForegroundPage(CreateIconWizard wizard, AdaptiveIcon icon) {
		super(wizard.getSettings());
		mWizard = wizard;
		mIcon = icon;

		FormLayout layout = new FormLayout("12dlu, 6dlu, 94dlu, 6dlu, 110dlu, 24dlu, 94dlu, 12dlu:grow, 12dlu",
										   "12dlu, pref, 3dlu, pref, 8dlu, 102dlu, 6dlu, 15dlu, 12dlu:grow");
		setLayout(layout);

		JTextComponent lblArea = buildTextAreaLabel(getString("Images_Create_Icon_Foreground_Info_1"));
		add(lblArea, "2, 2, 7, 1");

		lblArea = buildTextAreaLabel(getString("Images_Create_Icon_Foreground_Info_2"));
		add(lblArea, "2, 4, 7, 1");

		int imageSize = dialogUnitYToPixels(90);
		mImage = new AdaptiveIconImagePanel(getSettings());
		mImage.setShowSafeZone(true);
		mImage.setDefaultImageWidth(imageSize);
		mImage.setDefaultImageHeight(imageSize);
		add(mImage, "3, 6, 1, 1, left, top");
		mImage.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
					mWizard.viewAdaptiveIconImageInViewer(mIcon.getForegroundImage());
				}
			}
		});

		JPanel controlsPanel = new JPanel();
		FormLayout controlsLayout = new FormLayout("110dlu",
												   "15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 8dlu, 15dlu, 3dlu, 15dlu");

		controlsPanel.setLayout(controlsLayout);
		add(controlsPanel, "5, 6, 1, 1, left, top");

		JButton btnSelectImage = new JButton(getString("Button_Select_Image"));
		btnSelectImage.addActionListener(e -> {
			selectForegroundImage();
			update();
		});
		controlsPanel.add(btnSelectImage, "1, 1, 1, 1");

		JButton btnChooseFromGallery = new JButton(getString("Images_Choose_From_Icon_Gallery_Button"));
		btnChooseFromGallery.addActionListener(e -> {
			chooseForegroundImageFromGallery();
			update();
		});
		controlsPanel.add(btnChooseFromGallery, "1, 3, 1, 1");

		mClearImageButton = new JButton(getString("Button_Clear_Image"));
		mClearImageButton.addActionListener(e -> {
			mIcon.getForegroundImage().setFilename("");
			mIcon.setForegroundInset(0);
			clearTransparentColor();
			update();
		});
		controlsPanel.add(mClearImageButton, "1, 5, 1, 1");

		// The slider works in half-percent steps: 0 to 80 maps to an inset of 0.0% to 40.0%.
		mInsetSlider = new JSlider(JSlider.HORIZONTAL, 0, 80, 0);
		mInsetSlider.setMajorTickSpacing(20);
		mInsetSlider.setMinorTickSpacing(4);
		mInsetSlider.setPaintTicks(true);
		mInsetSlider.addChangeListener(e -> updateForegroundInsetFromSlider());
		controlsPanel.add(mInsetSlider, "1, 7, 1, 1");

		mInsetPercent = buildLabel("");
		mInsetPercent.setHorizontalAlignment(SwingConstants.CENTER);
		controlsPanel.add(mInsetPercent, "1, 9, 1, 1");


		mTransparentColorCheckBox = new JCheckBox(getString("Images_Create_Icon_Foreground_Transparent_Color"));
		mTransparentColorCheckBox.addActionListener(e -> {
			updateForegroundTransparentColor();
			update();
		});
		add(mTransparentColorCheckBox, "3, 8, 5, 1");


		JPanel previewPanel = new JPanel();
		FormLayout previewLayout = new FormLayout("94dlu", "pref");

		previewPanel.setLayout(previewLayout);
		add(previewPanel, "7, 6, 1, 1, left, top");

		mPreviewImage = new AdaptiveIconImagePanel(getSettings());
		mPreviewImage.setShowTransparencyCheckerboard(false);
		mPreviewImage.setDefaultImageWidth(imageSize);
		mPreviewImage.setDefaultImageHeight(imageSize);
		previewPanel.add(mPreviewImage, "1, 1, 1, 1");
	}


	@Override
	public String getPageTitle() {
		return getString("Images_Create_Icon_Foreground_Page_Title");
	}


	@Override
	public String getPageSubtitle() {
		return getString("Images_Create_Icon_Foreground_Page_Subtitle");
	}


	@Override
	public void update() {
		updateForegroundTransparentColor();
		updateForegroundImage();
		enableOrDisableControls();
		mWizard.updatePreviewImage(mPreviewImage, mIcon);
	}


	private void updateForegroundImage() {
		mUpdating = true;
		// The padding gets the inset truncated to an int, so 12.5 becomes 12.
		mImage.setPaddingPercent((int)mIcon.getForegroundInset());
		// The slider holds twice the inset, so an inset of 12.5 sets it to 25.
		mInsetSlider.setValue((int) (mIcon.getForegroundInset() * 2));
		DecimalFormat df = new DecimalFormat("0.0");
		// The label uses one decimal place, for example "12.5%".
		mInsetPercent.setText(df.format(mIcon.getForegroundInset()) + "%");
		if (mIcon.getForegroundImage().hasFilename()) {
			String imgFilename = mWizard.getAdaptiveIconImageFullFilename(mIcon.getForegroundImage());
			if (FileUtils.fileExists(imgFilename)) {
				mWizard.updateForegroundImage(mImage, mIcon);
			} else {
				mImage.blankImage();
			}
		} else {
			mImage.blankImage();
		}
		mUpdating = false;
	}


	private void updateForegroundInsetFromSlider() {
		if (!mUpdating) {
			// A slider value of 25 stores an inset of 12.5. Calling update() again is harmless
			// because mUpdating suppresses the nested change event.
			mIcon.setForegroundInset(mInsetSlider.getValue() / 2.0);
			update();
		}
	}


	private void selectForegroundImage() {
		boolean success = mWizard.selectAdaptiveIconImage(mIcon.getForegroundImage(), "ic_launcher_foreground");
		// If success, retrieve foreground inset
		if (success) {
			updateForegroundImageSettings();
		}
	}


	/**
	 * When the gallery pick is an adaptive icon, the transparent color is dropped. Otherwise the
	 * image is measured the same way as a file pick.
	 */
	private void chooseForegroundImageFromGallery() {
		boolean success = mWizard.selectAdaptiveIconForegroundImageFromGallery(mIcon.getForegroundImage());
		if (success) {
			if (mWizard.isUsingGalleryAdaptiveIcon()) {
				clearTransparentColor();
			} else {
				updateForegroundImageSettings();
			}
		}
	}


	private void updateForegroundImageSettings() {
		mIcon.setForegroundInset(0.0);
		String imgFilename = mWizard.getAdaptiveIconImageFullFilename(mIcon.getForegroundImage());
		// The inset and the transparent color are both read from the new image file, replacing the
		// values left over from the previous image.
		double insetPercent = ImageManager.getAdaptiveIconInsetPercentFromImage(imgFilename);
		mIcon.setForegroundInset(insetPercent);
		detectTransparentColor(imgFilename);
	}


	private void detectTransparentColor(String imgFilename) {
		mTransparentColor = getSolidOpaqueFirstColumnColor(imgFilename);
		// The checkbox starts ticked whenever a solid color is found, so the color is applied by
		// default.
		mTransparentColorCheckBox.setSelected(mTransparentColor != null);
	}


	private void clearTransparentColor() {
		mTransparentColor = null;
		mTransparentColorCheckBox.setSelected(false);
		// The cleared state is pushed to the wizard straight away, without waiting for the next
		// update().
		updateForegroundTransparentColor();
	}


	// Returns the RGB color if the first column is one solid opaque color, otherwise null
	private Integer getSolidOpaqueFirstColumnColor(String imgFilename) {
		Integer result = null;
		try {
			BufferedImage image = ImageIO.read(new File(imgFilename));
			if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
				// Every later pixel in column x = 0 must be fully opaque and match the top pixel's
				// RGB. For an image one pixel high the loop never runs, so only the top pixel's
				// alpha decides the result.
				int firstPixel = image.getRGB(0, 0);
				int firstAlpha = (firstPixel >> 24) & 0xff;
				int firstColor = firstPixel & 0xffffff;
				boolean solidOpaqueColor = firstAlpha == 0xff;
				for (int y = 1; y < image.getHeight(); y++) {
					int pixel = image.getRGB(0, y);
					int alpha = (pixel >> 24) & 0xff;
					int color = pixel & 0xffffff;
					if (alpha != 0xff || color != firstColor) {
						solidOpaqueColor = false;
						break;
					}
				}
				if (solidOpaqueColor) {
					result = firstColor;
				}
			}
		} catch (IOException e) {
			// A read failure is only printed. The method returns null, so no color is detected and
			// the checkbox ends up unticked.
			e.printStackTrace();
		}

		return result;
	}


	private void updateForegroundTransparentColor() {
		// The color is applied only when the icon has a foreground image, a color was detected,
		// and the checkbox is ticked. The color is passed along even when it is not applied.
		boolean useTransparentColor = mIcon.hasForegroundImage() && (mTransparentColor != null && mTransparentColorCheckBox.isSelected());
		mWizard.setForegroundTransparentColor(mTransparentColor, useTransparentColor);
	}


	// Enable or disable the controls on the dialog
	private void enableOrDisableControls() {
		boolean hasImage = mIcon.getForegroundImage().hasFilename();
		mClearImageButton.setEnabled(hasImage);
		mInsetSlider.setEnabled(hasImage);
		mInsetPercent.setEnabled(hasImage);
		// The checkbox is enabled and shown only when there is an image and a detected color.
		// Otherwise it stays hidden.
		mTransparentColorCheckBox.setEnabled(hasImage && mTransparentColor != null);
		mTransparentColorCheckBox.setVisible(hasImage && mTransparentColor != null);
	}
}
