/*
 * Extends the image viewer dialog with a tab where a rectangle marking the text area is selected
 * on the image. Next to it, the four margins are shown as percentages. The dialog works on the
 * result of copying the image's text-area rect, or on the default rect from TextOnImageSettings
 * when the image has none. The image is changed only in confirm, which stores mTextAreaRect, marks
 * the app modified and hides the dialog. The panel's onRectChanged callback and the reset button
 * both refresh the margin labels from mTextAreaRect.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.components.SelectableImageRectPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.TextOnImageSettings;

public class TextOnImageImageDialog extends ImageViewerDialog {

	private final AppDefinition mApp;
	private final Image mImage;
	private final String mImageFilename;
	/**
	 * This rect is handed to the image panel and read by the margin labels. resetTextArea replaces
	 * it, and confirm stores it on the image.
	 */
	private ImageRect mTextAreaRect;
	private SelectableImageRectPanel mImagePanel;
	private JLabel mTopMarginValueLabel;
	private JLabel mLeftMarginValueLabel;
	private JLabel mBottomMarginValueLabel;
	private JLabel mRightMarginValueLabel;

	public TextOnImageImageDialog(Window parent, AppDefinition app,
								  Settings settings, Image image, String imageFilename) {
		super(parent, app, imageFilename, settings);

		mApp = app;
		mImage = image;
		mImageFilename = imageFilename;
		// A null rect on the image falls back to the default rect.
		mTextAreaRect = copyOrCreateTextAreaRect(image.getTextAreaRect());

		setImageViewerImageLeftMargin(dialogUnitXToPixels(12));
		setImageViewerImageDetailsGap(dialogUnitXToPixels(20));

		addTab(getString("Text_On_Image_Text_Area"), buildTextAreaPanel());
		getContentPane().add(buildOkCancelButtonPanel(), BorderLayout.PAGE_END);
	}

	private JPanel buildTextAreaPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(dialogUnitYToPixels(10), dialogUnitXToPixels(6), 0, dialogUnitXToPixels(6)));

		JPanel topPanel = new JPanel(new BorderLayout());
		JLabel lblInfo = buildMultiLineLabel(getString("Text_On_Image_Text_Area_Info"));
		topPanel.add(lblInfo, BorderLayout.CENTER);
		panel.add(topPanel, BorderLayout.PAGE_START);

		// The anonymous subclass keeps the margin labels in step with every change the panel
		// reports.
		mImagePanel = new SelectableImageRectPanel(getSettings()) {
			@Override
			protected void onRectChanged() {
				updateMarginLabels();
			}
		};
		mImagePanel.setAllowEnlargeImage(false);
		mImagePanel.setDefaultImageWidth(dialogUnitXToPixels(260));
		mImagePanel.setMaxHeight(dialogUnitYToPixels(200));
		mImagePanel.updateImage(mImageFilename, mTextAreaRect, mApp);

		JButton btnReset = new JButton(getString("Text_On_Image_Text_Area_Reset"));
		btnReset.addActionListener(e -> resetTextArea());

		JPanel controlsPanel = new JPanel(new BorderLayout());
		controlsPanel.add(btnReset, BorderLayout.PAGE_START);
		controlsPanel.add(buildMarginsPanel(), BorderLayout.CENTER);
		// Fills the labels once they exist. Any earlier refresh, such as one triggered during
		// updateImage, is skipped by the null check in updateMarginLabels.
		updateMarginLabels();

		JPanel imageAndResetPanel = new JPanel(new BorderLayout(dialogUnitXToPixels(16), 0));
		imageAndResetPanel.add(mImagePanel, BorderLayout.CENTER);
		imageAndResetPanel.add(controlsPanel, BorderLayout.LINE_END);

		JPanel imageWrapper = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		imageWrapper.setBorder(new EmptyBorder(dialogUnitYToPixels(6), dialogUnitXToPixels(6),
				dialogUnitYToPixels(3), 0));
		imageWrapper.add(imageAndResetPanel);
		panel.add(imageWrapper, BorderLayout.CENTER);

		return panel;
	}

	private JPanel buildMarginsPanel() {
		// Captions go in column 1 and right-aligned values in column 3. Content rows are 1, 3, 5
		// and 7 with 2dlu gaps, matching the row numbers passed to addMarginRow.
		JPanel panel = new JPanel(new FormLayout(
				"left:pref, 6dlu, right:24dlu", //columns
				"pref, 2dlu, pref, 2dlu, pref, 2dlu, pref")); //rows
		panel.setBorder(new EmptyBorder(dialogUnitYToPixels(6), 0, 0, 0));

		mTopMarginValueLabel = buildMarginValueLabel();
		mLeftMarginValueLabel = buildMarginValueLabel();
		mBottomMarginValueLabel = buildMarginValueLabel();
		mRightMarginValueLabel = buildMarginValueLabel();

		addMarginRow(panel, 1, getString("Text_On_Image_Text_Area_Margin_Top"), mTopMarginValueLabel);
		addMarginRow(panel, 3, getString("Text_On_Image_Text_Area_Margin_Left"), mLeftMarginValueLabel);
		addMarginRow(panel, 5, getString("Text_On_Image_Text_Area_Margin_Bottom"), mBottomMarginValueLabel);
		addMarginRow(panel, 7, getString("Text_On_Image_Text_Area_Margin_Right"), mRightMarginValueLabel);

		return panel;
	}

	private JLabel buildMarginValueLabel() {
		JLabel label = buildLabel("");
		label.setHorizontalAlignment(SwingConstants.TRAILING);
		return label;
	}

	private void addMarginRow(JPanel panel, int row, String caption, JLabel valueLabel) {
		panel.add(buildLabel(caption), "1, " + row);
		panel.add(valueLabel, "3, " + row);
	}

	private ImageRect copyOrCreateTextAreaRect(ImageRect rect) {
		ImageRect result;

		if (rect != null) {
			result = rect.copy();
		} else {
			result = createDefaultTextAreaRect();
		}

		return result;
	}

	private ImageRect createDefaultTextAreaRect() {
		return TextOnImageSettings.createDefaultTextAreaRect();
	}

	/**
	 * Replaces the rect with a fresh default, passes it to the panel so the selection redraws, and
	 * then refreshes the labels.
	 */
	private void resetTextArea() {
		mTextAreaRect = createDefaultTextAreaRect();
		mImagePanel.updateImage(mImageFilename, mTextAreaRect, mApp);
		updateMarginLabels();
	}

	private void updateMarginLabels() {
		// All four labels are created together in buildMarginsPanel, so checking one covers them
		// all.
		if (mTopMarginValueLabel != null) {
			// Top and left are read directly from the rect, while bottom and right come from its
			// margin getters.
			mTopMarginValueLabel.setText(formatMargin(mTextAreaRect.top));
			mLeftMarginValueLabel.setText(formatMargin(mTextAreaRect.left));
			mBottomMarginValueLabel.setText(formatMargin(mTextAreaRect.getBottomMargin()));
			mRightMarginValueLabel.setText(formatMargin(mTextAreaRect.getRightMargin()));
		}
	}

	/**
	 * Converts a fraction to a rounded percentage. For example, 0.125 becomes 12.5, which
	 * Math.round makes 13, giving "13%".
	 */
	private String formatMargin(float value) {
		return Math.round(value * 100f) + "%";
	}

	@Override
	protected Dimension getImageViewerImagePanelSize() {
		Dimension size = super.getImageViewerImagePanelSize();
		// Makes the image area square using the smaller side; for example, 400 by 300 becomes 300
		// by 300.
		int side = Math.min(size.width, size.height);
		return new Dimension(side, side);
	}

	@Override
	protected void confirm() {
		mImage.setTextAreaRect(mTextAreaRect);
		mApp.setModified();
		mSuccess = true;
		setVisible(false);
	}
}
