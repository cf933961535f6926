/*
 * Runs a two-page wizard (foreground, then background) that builds an adaptive launcher icon in a
 * working AdaptiveIcon, previews it and then writes it into the app's configuration. Pages call
 * back into the wizard to pick images, set a colour to treat as transparent, and refresh previews.
 * Picked images are copied into the app's mipmap-xxxhdpi data folder, and each Image keeps only
 * the bare file name. Previews composite the background, the background colour and the foreground,
 * clipped to a superellipse. On finishing, the transparency is written into the foreground file,
 * the settings go to the app config, and IconGenerator makes the PNG files.
 */
package org.renvaren.app.builder.common.dialog.icon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.AdaptiveIconImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ChooseIconFromGalleryDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.images.IconGenerator;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Image;

public class CreateIconWizard extends BaseWizardDialog {
	private static final String PANEL_FOREGROUND = "Page.Foreground";
	private static final String PANEL_BACKGROUND = "Page.Background";
	/**
	 * Full layer edge in pixels; with the 288 viewport each side has (432 - 288) / 2 = 72 pixels
	 * of bleed that the mask hides.
	 */
	private static final int ADAPTIVE_ICON_LAYER_SIZE = 432;
	private static final int ADAPTIVE_ICON_VIEWPORT_SIZE = 288;
	private static final int ADAPTIVE_ICON_PREVIEW_BORDER = 24;
	private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";

	private final AppDefinition mApp;
	private final AdaptiveIcon mIcon;
	private final List<String> mCreatedIconFilenames;
	/**
	 * Stays empty until the wizard finishes and createPngIconFiles copies the generator's result
	 * in.
	 */
	private String mCreatedIconFilename = "";
	/**
	 * RGB value that the foreground may treat as transparent; it only takes effect while
	 * mUseForegroundTransparentColor is also true.
	 */
	private Integer mForegroundTransparentColor = null;
	private boolean mUseForegroundTransparentColor = false;
	/**
	 * True while the background colour was filled in automatically from the transparent colour, so
	 * it may be reverted to white when transparency is turned off.
	 */
	private boolean mBackgroundColorSetFromForeground = false;
	private boolean mUsingGalleryAdaptiveIcon = false;

	public CreateIconWizard(Window parent, AppDefinition app, Settings settings) {
		super(parent, getString("Images_Create_Icon_Wizard_Title"), settings);
		mApp = app;
		// Working copy edited by the pages; the app config is only touched in applyIcon, so
		// cancelling leaves the app unchanged.
		mIcon = new AdaptiveIcon();
		mCreatedIconFilenames = new ArrayList<>();
		mIcon.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);

		// Never smaller than 620 x 420 pixels; dialog units only win when they convert to more.
		int dialogHeight = Math.max(420, dialogUnitYToPixels(290));
		int dialogWidth = Math.max(620, dialogUnitXToPixels(390));
		setSize(dialogWidth, dialogHeight);
		setLocationRelativeTo(parent);

		// The pages are added only after mApp is set, because addPage passes mApp to each page's
		// update.
		addPage(new CreateIconForegroundPage(this, mIcon), PANEL_FOREGROUND);
		addPage(new CreateIconBackgroundPage(this, mIcon), PANEL_BACKGROUND);
		showFirstPage();
	}

	@Override
	public void addPage(BaseWizardPage panel, String id) {
		super.addPage(panel, id);
		panel.update(mApp);
	}

	@Override
	protected void goNext() {
		if (isFinalPage()) {
			applyIcon();
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}

	public AppDefinition getAppDefinition() {
		return mApp;
	}

	/**
	 * Does nothing if the image's file is not in the icon folder, for example when no image has
	 * been chosen yet.
	 */
	public void viewAdaptiveIconImageInViewer(Image image) {
		String imgFilename = getAdaptiveIconImageFullFilename(image);
		if (FileUtils.fileExists(imgFilename)) {
			ImageViewerDialog dlg = new ImageViewerDialog(SwingUtilities.getWindowAncestor(this), mApp, imgFilename, getSettings());
			dlg.setVisible(true);
		}
	}

	/**
	 * Pages call this after each change; a null composite, meaning no foreground, no background
	 * and no colour, blanks the panel.
	 */
	public void updatePreviewImage(AdaptiveIconImagePanel previewImage, AdaptiveIcon icon) {
		BufferedImage image = buildCompositeAdaptiveIconImage(icon);
		if (image != null) {
			previewImage.updateImage(image);
		} else {
			previewImage.blankImage();
		}
	}

	public void updateForegroundImage(AdaptiveIconImagePanel imagePanel, AdaptiveIcon icon) {
		BufferedImage image = readForegroundImage(icon);
		if (image != null) {
			imagePanel.updateImage(image);
		} else {
			imagePanel.blankImage();
		}
	}

	/**
	 * Setting the colour may also change the background colour; see
	 * updateDefaultBackgroundColorFromForeground.
	 */
	public void setForegroundTransparentColor(Integer color, boolean useColor) {
		mForegroundTransparentColor = color;
		mUseForegroundTransparentColor = useColor;
		updateDefaultBackgroundColorFromForeground();
	}

	/**
	 * Once the user picks a colour, it no longer counts as derived from the foreground, so turning
	 * transparency off will not reset it to white.
	 */
	public void setBackgroundColorChangedByUser() {
		mBackgroundColorSetFromForeground = false;
	}

	public String getAdaptiveIconImageFullFilename(Image image) {
		String dataDir = getAdaptiveIconImageFolder();
		return FileUtils.fileSep(dataDir, image.getFilename());
	}

	public String getCreatedIconFilename() {
		return mCreatedIconFilename;
	}

	public List<String> getCreatedIconFilenames() {
		return mCreatedIconFilenames;
	}

	/**
	 * A gallery adaptive icon brings its own inset and background colour, clears any background
	 * image and resets the transparency state; a plain gallery image only replaces the foreground
	 * file and leaves the other settings as they are.
	 */
	public boolean selectAdaptiveIconForegroundImageFromGallery(Image image) {
		boolean success = false;
		mUsingGalleryAdaptiveIcon = false;
		ChooseIconFromGalleryDialog dlg = new ChooseIconFromGalleryDialog(SwingUtilities.getWindowAncestor(this), mApp, getSettings(), false);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			ImageManager.GalleryAdaptiveIconInfo iconInfo = dlg.getSelectedGalleryAdaptiveIconInfo();
			if (iconInfo != null) {
				success = copyAdaptiveIconImage(image, iconInfo.getForegroundFilename(), "ic_launcher_foreground");
				if (success) {
					double foregroundInset = iconInfo.getForegroundInset();
					// A negative inset from the gallery means none is recorded, so one is measured
					// from the copied image.
					if (foregroundInset < 0) {
						foregroundInset = ImageManager.getAdaptiveIconInsetPercentFromImage(getAdaptiveIconImageFullFilename(image));
					}
					mIcon.setForegroundInset(foregroundInset);
					mIcon.getBackgroundImage().setFilename("");
					mIcon.setBackgroundColor(iconInfo.getBackgroundColor());
					mForegroundTransparentColor = null;
					mUseForegroundTransparentColor = false;
					mBackgroundColorSetFromForeground = false;
					mUsingGalleryAdaptiveIcon = true;
				}
			} else {
				// Prefers the widest size variant of the chosen image in the same folder; see
				// getLargestIconFilename.
				String imageFilename = getLargestIconFilename(dlg.getSelectedImageFilename());
				success = copyAdaptiveIconImage(image, imageFilename, "ic_launcher_foreground");
			}
		}
		return success;
	}

	public boolean isUsingGalleryAdaptiveIcon() {
		return mUsingGalleryAdaptiveIcon;
	}

	private void applyIcon() {
		// This must run before the copy: it rewrites the foreground file on disk with the
		// transparent pixels, so the config and the generated PNGs use the processed image.
		applyForegroundTransparentColor(mIcon);
		AdaptiveIcon icon = mApp.getAppConfig().getAdaptiveIcon();
		// The config icon is cleared first, so no fields of an earlier icon outlive the copy.
		icon.clear();
		icon.getForegroundImage().setFilename(mIcon.getForegroundImage().getFilename());
		icon.setForegroundInset(mIcon.getForegroundInset());
		icon.getBackgroundImage().setFilename(mIcon.getBackgroundImage().getFilename());
		icon.setBackgroundColor(mIcon.getBackgroundColor());
		createPngIconFiles(icon);
		mApp.setModified();
	}

	private void createPngIconFiles(AdaptiveIcon icon) {
		IconGenerator generator = new IconGenerator(mApp);
		generator.generate(icon);
		mCreatedIconFilenames.clear();
		mCreatedIconFilenames.addAll(generator.getCreatedIconFilenames());
		mCreatedIconFilename = generator.getCreatedIconFilename();
	}

	/**
	 * Copies to destFilename plus ".png" in the icon folder, creating the folder if needed; the
	 * Image keeps only the bare name. It returns false and leaves image alone if the source is
	 * missing or the copy fails.
	 */
	private boolean copyAdaptiveIconImage(Image image, String imageFilename, String destFilename) {
		boolean success = false;
		if (FileUtils.fileExists(imageFilename)) {
			String destDir = getAdaptiveIconImageFolder();
			FileUtils.makeDirectories(destDir);
			String destFilenameWithPath = FileUtils.fileSep(destDir, destFilename) + ".png";
			success = FileUtils.copy(imageFilename, destFilenameWithPath);
			if (success) {
				image.setFilename(FileUtils.filenameWithoutPath(destFilenameWithPath));
			}
		}
		return success;
	}

	/**
	 * For "dir/star-48.png" it strips the size suffix to get "star", then checks star-36.png up to
	 * star-192.png and star.png in dir. It keeps whichever is widest; a missing file measures 0,
	 * and on a tie the earlier one stays, starting with the selected file.
	 */
	private String getLargestIconFilename(String selectedFilename) {
		String result = selectedFilename;
		String dir = FileUtils.filePath(selectedFilename);
		String baseFilename = getBaseIconFilename(selectedFilename);
		int largestWidth = getIconWidth(selectedFilename);
		String[] iconFilenames = {
			baseFilename + "-36.png",
			baseFilename + "-48.png",
			baseFilename + "-72.png",
			baseFilename + "-96.png",
			baseFilename + "-144.png",
			baseFilename + "-192.png",
			baseFilename + ".png"
		};
		for (String iconFilename : iconFilenames) {
			String fullFilename = FileUtils.fileSep(dir, iconFilename);
			int width = getIconWidth(fullFilename);
			if (width > largestWidth) {
				largestWidth = width;
				result = fullFilename;
			}
		}
		return result;
	}

	private int getIconWidth(String filename) {
		int width = 0;
		Dimension dim = FileUtils.getImageDimension(filename);
		if (dim != null) {
			width = dim.width;
		}
		return width;
	}

	private String getBaseIconFilename(String filename) {
		// Each suffix is tried in turn on what is left, so "a-48-36" loses "-36" and then "-48",
		// giving "a".
		String baseFilename = FileUtils.filenameWithoutPathAndExt(filename);
		String[] suffixes = {"-36", "-48", "-72", "-96", "-144", "-192"};
		for (String suffix : suffixes) {
			if (baseFilename.endsWith(suffix)) {
				baseFilename = baseFilename.substring(0, baseFilename.length() - suffix.length());
			}
		}
		return baseFilename;
	}

	/**
	 * Lets the user pick a PNG from disk and copy it into the icon folder as destFilename plus
	 * ".png". The chooser starts in the last folder used for images, or the default location if
	 * that folder is gone.
	 */
	boolean selectAdaptiveIconImage(Image image, String destFilename) {
		boolean success = false;
		String destFilenameWithPath = null;

		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		String title = getString("Images_Select_Image");
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.png)", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		// Add image preview to file chooser
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());

		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// The chosen folder is saved before any checks, so the next chooser opens there even
			// if the copy does not happen.
			getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
			String imageFilename = fileChooser.getSelectedFile().getPath();
			if (FileUtils.fileExists(imageFilename)) {
				if (imageFilename.toLowerCase().endsWith(".png")) {
					String destDir = getAdaptiveIconImageFolder();
					FileUtils.makeDirectories(destDir);
					destFilenameWithPath = FileUtils.fileSep(destDir, destFilename) + ".png";
					FileUtils.copy(imageFilename, destFilenameWithPath);
				}
				image.setFilename(FileUtils.filenameWithoutPath(destFilenameWithPath));	
				success = true;
			}
		}
		

		return success;
	}
	
	private BufferedImage buildCompositeAdaptiveIconImage(AdaptiveIcon icon) {
		BufferedImage result = null;
		BufferedImage foreground = readForegroundImage(icon);
		BufferedImage background = readImage(getAdaptiveIconImageFullFilename(icon.getBackgroundImage()));
		// The colour is parsed only when one is set; a null colour later falls back to white in
		// paintAdaptiveIconBackground.
		Color backgroundColor = icon.hasBackgroundColor() ? ColorStringUtils.getColorFromString(icon.getBackgroundColor()) : null;
		if (foreground != null || background != null || backgroundColor != null) {
			// The canvas is 288 + 2 * 24 = 336 pixels square, so a 24-pixel border surrounds the
			// masked viewport.
			result = new BufferedImage(getAdaptiveIconPreviewImageWidth(), getAdaptiveIconPreviewImageHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = result.createGraphics();
			try {
				applyHighQualityRendering(g2d);
				paintMaskedAdaptiveIcon(g2d, icon, background, backgroundColor, foreground);
			} finally {
				g2d.dispose();
			}
		}
		return result;
	}

	private void applyForegroundTransparentColor(AdaptiveIcon icon) {
		// Runs only if transparency is on and a foreground exists; the processed image replaces
		// the file in the icon folder as PNG.
		if (isUsingForegroundTransparentColor() && icon.hasForegroundImage()) {
			String filename = getAdaptiveIconImageFullFilename(icon.getForegroundImage());
			BufferedImage image = readImage(filename);
			if (image != null) {
				try {
					ImageIO.write(makeColorTransparent(image, mForegroundTransparentColor), "png", new File(filename)); //$NON-NLS-1$
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adopts the transparent colour as the background (for example 0xFF8800 becomes "#FF8800")
	 * when allowed. If transparency is now off and the colour had been adopted, it goes back to
	 * white, so a colour the user chose is left alone.
	 */
	private void updateDefaultBackgroundColorFromForeground() {
		if (canSetBackgroundColorFromForeground()) {
			String color = String.format("#%06X", mForegroundTransparentColor);
			mIcon.setBackgroundColor(color);
			mBackgroundColorSetFromForeground = true;
		} else if (!isUsingForegroundTransparentColor() && mBackgroundColorSetFromForeground) {
			mIcon.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
			mBackgroundColorSetFromForeground = false;
		}
	}

	private boolean canSetBackgroundColorFromForeground() {
		// Allowed only with transparency on, no background image, and a background that is unset,
		// still white, or was adopted before.
		return isUsingForegroundTransparentColor() && !mIcon.hasBackgroundImage() &&
			(mBackgroundColorSetFromForeground || !mIcon.hasBackgroundColor() || DEFAULT_BACKGROUND_COLOR.equalsIgnoreCase(mIcon.getBackgroundColor()));
	}

	private BufferedImage readForegroundImage(AdaptiveIcon icon) {
		// The file on disk is left untouched here; transparency is applied in memory for the
		// preview only.
		BufferedImage image = readImage(getAdaptiveIconImageFullFilename(icon.getForegroundImage()));
		if (image != null && isUsingForegroundTransparentColor()) {
			image = makeColorTransparent(image, mForegroundTransparentColor);
		}
		return image;
	}

	private boolean isUsingForegroundTransparentColor() {
		return mUseForegroundTransparentColor && mForegroundTransparentColor != null;
	}

	/**
	 * The result is always a new ARGB copy. Pixels that are fully transparent keep their value,
	 * while any other pixel whose low 24 RGB bits equal transparentColor becomes 0x00000000,
	 * whatever its alpha.
	 */
	private BufferedImage makeColorTransparent(BufferedImage image, int transparentColor) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int pixel = image.getRGB(x, y);
				if (pixel >>> 24 != 0x00 && (pixel & 0x00FFFFFF) == transparentColor) {
					result.setRGB(x, y, 0x00000000);
				} else {
					result.setRGB(x, y, pixel);
				}
			}
		}
		return result;
	}

	
	private void paintMaskedAdaptiveIcon(Graphics2D g2d, AdaptiveIcon icon,
			BufferedImage background, Color backgroundColor, BufferedImage foreground) {
		// Works on a child Graphics, so the clip set here never leaks into g2d.
		Graphics2D iconGraphics = (Graphics2D) g2d.create();
		int x = ADAPTIVE_ICON_PREVIEW_BORDER;
		int y = ADAPTIVE_ICON_PREVIEW_BORDER;
		try {
			iconGraphics.setClip(createAdaptiveIconSquircle(x, y));
			paintAdaptiveIconBackground(iconGraphics, background, backgroundColor, x, y);
			paintAdaptiveIconForeground(iconGraphics, icon, foreground, x, y);
		} finally {
			iconGraphics.dispose();
		}
	}
	/**
	 * Traces a superellipse |x|^4 + |y|^4 = r^4 with r = 144, centred at (168, 168) for the 24
	 * border. Each point is centre + sign(cos) * |cos|^(1/2) * r (likewise for sin), taken at 97
	 * angles from 0 to 2π, so the last point closes back on the first.
	 */
	private Shape createAdaptiveIconSquircle(int x, int y) {
		Path2D path = new Path2D.Double();
		double radius = ADAPTIVE_ICON_VIEWPORT_SIZE / 2.0;
		double centerX = x + radius;
		double centerY = y + radius;
		double exponent = 4;
		int segments = 96;

		for (int i = 0; i <= segments; i++) {
			double angle = 2 * Math.PI * i / segments;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			double pointX = centerX + Math.copySign(Math.pow(Math.abs(cos), 2.0 / exponent), cos) * radius;
			double pointY = centerY + Math.copySign(Math.pow(Math.abs(sin), 2.0 / exponent), sin) * radius;
			if (i == 0) {
				path.moveTo(pointX, pointY);
			} else {
				path.lineTo(pointX, pointY);
			}
		}
		path.closePath();
		return path;
	}

	private void paintAdaptiveIconBackground(Graphics2D g2d, BufferedImage background,
			Color backgroundColor, int x, int y) {
		// A background image fills the whole 432 layer from x - 72 = -48, so only its middle 288
		// pixels show. A plain colour only needs to fill the viewport.
		int layerOffset = getAdaptiveIconPreviewLayerOffset();
		if (background != null) {
			g2d.drawImage(background, x - layerOffset, y - layerOffset,
					ADAPTIVE_ICON_LAYER_SIZE, ADAPTIVE_ICON_LAYER_SIZE, null);
		} else {
			Color color = backgroundColor != null ? backgroundColor : Color.WHITE;
			g2d.setColor(color);
			g2d.fillRect(x, y, ADAPTIVE_ICON_VIEWPORT_SIZE, ADAPTIVE_ICON_VIEWPORT_SIZE);
		}
	}

	private void paintAdaptiveIconForeground(Graphics2D g2d, AdaptiveIcon icon,
			BufferedImage foreground, int x, int y) {
		if (foreground != null) {
			int layerOffset = getAdaptiveIconPreviewLayerOffset();
			// The inset is a percentage of the full layer; 10 gives (int)(10 * 432 / 100.0) = 43,
			// so the image is drawn at 346 pixels from -48 + 43 = -5.
			int inset = (int)(icon.getForegroundInset() * ADAPTIVE_ICON_LAYER_SIZE / 100.0);
			int imageSize = ADAPTIVE_ICON_LAYER_SIZE - (inset * 2);
			g2d.drawImage(foreground, x - layerOffset + inset, y - layerOffset + inset,
					imageSize, imageSize, null);
		}
	}

	private int getAdaptiveIconPreviewImageWidth() {
		return ADAPTIVE_ICON_VIEWPORT_SIZE + ADAPTIVE_ICON_PREVIEW_BORDER * 2;
	}

	private int getAdaptiveIconPreviewImageHeight() {
		return ADAPTIVE_ICON_VIEWPORT_SIZE + ADAPTIVE_ICON_PREVIEW_BORDER * 2;
	}

	/**
	 * (432 - 288) / 2 = 72, the margin by which each layer extends past the viewport on each side.
	 */
	private int getAdaptiveIconPreviewLayerOffset() {
		return (ADAPTIVE_ICON_LAYER_SIZE - ADAPTIVE_ICON_VIEWPORT_SIZE) / 2;
	}

	private String getAdaptiveIconImageFolder() {
		// Every picked, copied and previewed icon image is resolved against this folder inside the
		// app's data directory.
		return FileUtils.fileSep(FileManager.getDataDir(mApp), "images", "mipmap-xxxhdpi");
	}

	/**
	 * Returns null when the file is missing, when reading throws, or when ImageIO finds no reader
	 * for it; callers treat null as "no image".
	 */
	private BufferedImage readImage(String filename) {
		BufferedImage result = null;
		if (FileUtils.fileExists(filename)) {
			try {
				result = ImageIO.read(new File(filename));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private void applyHighQualityRendering(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		// Bilinear interpolation smooths the scaling of layers drawn at sizes other than their
		// own.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}
}
