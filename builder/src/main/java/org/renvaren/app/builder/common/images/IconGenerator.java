/*
 * Renders Android launcher and notification PNGs from an app's adaptive icon, whose foreground and
 * background images are read from the app data's images/mipmap-xxxhdpi folder. generate and
 * generateNotificationIcons each empty a temp folder, reset the recorded filenames and clear the
 * target image collection. They then write one PNG per size and register it through ImageManager.
 * Launcher icons paint a background image or color under the foreground, both scaled as an
 * oversized adaptive layer, and then round the corners except at 512. Notification icons keep only
 * the foreground's alpha, painted white. The last run's files and its xxxhdpi file stay readable
 * through the getters.
 */
package org.renvaren.app.builder.common.images;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;

public class IconGenerator {
	/**
	 * Layers are 1.5 times the visible viewport (432/288), so each layer is drawn larger than the
	 * icon and centred, cropping a sixth of the layer on every side.
	 */
	private static final int ADAPTIVE_ICON_LAYER_SIZE = 432;
	private static final int ADAPTIVE_ICON_VIEWPORT_SIZE = 288;
	private static final int PLAY_STORE_ICON_SIZE = 512;
	/**
	 * At 512 the icon keeps square corners; applyLegacyIconRoundedCorners returns it unchanged.
	 */
	private static final int[] LEGACY_ICON_SIZES = { 48, 72, 96, 144, 192, PLAY_STORE_ICON_SIZE };
	private static final int[] NOTIFICATION_ICON_SIZES = { 24, 36, 48, 72, 96 };
	
	private final AppDefinition mApp;
	private final List<String> mCreatedIconFilenames;
	/**
	 * Holds the 192 launcher file or the 96 notification file of the latest run; it stays empty
	 * until that size has been written.
	 */
	private String mCreatedIconFilename = ""; // xxxhdpi size

	public IconGenerator(AppDefinition app) {
		mApp = app;
		mCreatedIconFilenames = new ArrayList<String>();
	}
	
	/**
	 * Returns null when the adaptive icon is undefined; otherwise it renders in memory only,
	 * writing no file and changing no image collection.
	 */
	public BufferedImage renderAdaptiveIconPreview(int previewSize) {
		AdaptiveIcon adaptiveIcon = mApp.getAppConfig().getAdaptiveIcon();
		return adaptiveIcon.isDefined() ? buildPngIconImage(adaptiveIcon, previewSize) : null;
	}

	public String getCreatedIconFilename() {
		return mCreatedIconFilename;
	}
	
	/**
	 * Returns the live list, which the next generate or generateNotificationIcons call clears.
	 */
	public List<String> getCreatedIconFilenames() {
		return mCreatedIconFilenames;
	}
	
	/**
	 * Returns true if at least one size was written and accepted by ImageManager. The call comes
	 * before the || so every size is still created after the first success.
	 */
	public boolean generate(AdaptiveIcon adaptiveIcon) {
		boolean successAtLeastOnce = false;
		if (adaptiveIcon.isDefined()) {
			Images androidIcons = mApp.getAppConfig().getAndroidIcons();
			// Existing launcher images are removed first, so the collection holds only this run's
			// output.
			androidIcons.clear();
			ImageManager imageManager = new ImageManager(mApp);
			String tempDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "launcher");
			prepareTempDir(tempDir);

			for (int iconSize: LEGACY_ICON_SIZES) {
				successAtLeastOnce = createPngIconFile(adaptiveIcon, imageManager, androidIcons,
						tempDir, iconSize) || successAtLeastOnce;
			}
		}
		return successAtLeastOnce;
	}

	public boolean generateNotificationIcons(AdaptiveIcon adaptiveIcon) {
		boolean successAtLeastOnce = false;
		// The foreground is read once and reused for every size. If it is missing or unreadable,
		// the method returns false and leaves the notification collection untouched.
		BufferedImage foregroundImage = readImage(getAdaptiveIconImageFullFilename(adaptiveIcon.getForegroundImage()));
		if (foregroundImage != null && adaptiveIcon.isDefined()) {
			Images notificationIcons = mApp.getAppConfig().getImageCollections().getImages("notification");
			notificationIcons.clear();

			ImageManager imageManager = new ImageManager(mApp);
			String tempDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "notification");
			prepareTempDir(tempDir);

			for (int iconSize : NOTIFICATION_ICON_SIZES) {
				successAtLeastOnce = createNotificationIconFile(
						adaptiveIcon, foregroundImage, imageManager, notificationIcons, tempDir, iconSize)
						|| successAtLeastOnce;
			}
		}
		return successAtLeastOnce;
	}

	/**
	 * The directory must exist before it can be cleaned, and the filename records are reset so
	 * they describe only this run.
	 */
	private void prepareTempDir(String tempDir) {
		FileUtils.makeDirectories(tempDir);
		FileUtils.cleanDirectory(tempDir);
		mCreatedIconFilenames.clear();
		mCreatedIconFilename = "";
	}
	
	private boolean createPngIconFile(AdaptiveIcon adaptiveIcon, ImageManager imageManager,
			Images androidIcons, String tempDir, int iconSize) {
		boolean result = false;
		BufferedImage iconImage = buildPngIconImage(adaptiveIcon, iconSize);
		String pngFilename = FileUtils.fileSep(tempDir, "ic_launcher_" + iconSize + ".png");
		try {
			ImageIO.write(iconImage, "png", new File(pngFilename));
			mCreatedIconFilenames.add(pngFilename);
			if (iconSize == 192) { // xxxhdpi size
				mCreatedIconFilename = pngFilename;
			}
			// The file is recorded as created even if ImageManager rejects it; only addImage's
			// answer decides the return value.
			result = imageManager.addImage(androidIcons, pngFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean createNotificationIconFile(AdaptiveIcon adaptiveIcon, BufferedImage foregroundImage,
			ImageManager imageManager, Images notificationIcons, String tempDir, int iconSize) {
		boolean result = false;
		BufferedImage iconImage = buildNotificationIconImage(adaptiveIcon, foregroundImage, iconSize);
		String pngFilename = FileUtils.fileSep(tempDir, "ic_notification_" + iconSize + ".png");
		try {
			ImageIO.write(iconImage, "png", new File(pngFilename));
			mCreatedIconFilenames.add(pngFilename);
			if (iconSize == 96) { // xxxhdpi size
				mCreatedIconFilename = pngFilename;
			}
			result = imageManager.addImage(notificationIcons, pngFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private BufferedImage buildPngIconImage(AdaptiveIcon adaptiveIcon, int iconSize) {
		// Both layer images are re-read from disk for each size. Either may be null when its file
		// is missing, and the paint methods skip or replace a null layer.
		BufferedImage iconImage = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
		BufferedImage foregroundImage = readImage(getAdaptiveIconImageFullFilename(
				adaptiveIcon.getForegroundImage()));
		BufferedImage backgroundImage = readImage(getAdaptiveIconImageFullFilename(
				adaptiveIcon.getBackgroundImage()));
		Color backgroundColor = adaptiveIcon.hasBackgroundColor()
				? ColorStringUtils.getColorFromString(adaptiveIcon.getBackgroundColor())
				: Color.WHITE;

		Graphics2D g2d = iconImage.createGraphics();
		try {
			applyHighQualityRendering(g2d);
			paintPngIconBackground(g2d, backgroundImage, backgroundColor, iconSize);
			paintPngIconForeground(g2d, adaptiveIcon, foregroundImage, iconSize);
		} finally {
			g2d.dispose();
		}

		return applyLegacyIconRoundedCorners(iconImage, iconSize);
	}

	private BufferedImage buildNotificationIconImage(AdaptiveIcon adaptiveIcon, BufferedImage foregroundImage,
			int iconSize) {
		BufferedImage iconImage = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
		// Requires a non-null foreground; generateNotificationIcons checks this before calling.
		// The result is a white silhouette on transparency.
		BufferedImage whiteForeground = makeImageWhite(foregroundImage);

		Graphics2D g2d = iconImage.createGraphics();
		try {
			applyHighQualityRendering(g2d);
			paintPngIconForeground(g2d, adaptiveIcon, whiteForeground, iconSize);
		} finally {
			g2d.dispose();
		}

		return iconImage;
	}

	/**
	 * Keeps each pixel's alpha byte and forces RGB to full white; for example, 0x80123456 becomes
	 * 0x80FFFFFF.
	 */
	private BufferedImage makeImageWhite(BufferedImage iconImage) {
		BufferedImage whiteImage = new BufferedImage(iconImage.getWidth(), iconImage.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < iconImage.getHeight(); y++) {
			for (int x = 0; x < iconImage.getWidth(); x++) {
				int alpha = iconImage.getRGB(x, y) & 0xFF000000;
				whiteImage.setRGB(x, y, alpha | 0x00FFFFFF);
			}
		}
		return whiteImage;
	}

	/**
	 * A background image covers the whole oversized layer, shifted up and left by the offset so
	 * its centre lands on the icon's centre; at size 96 the layer is 144 and is drawn from
	 * (-24,-24). Without an image, the icon is filled with the color, or with white if the color
	 * is null.
	 */
	private void paintPngIconBackground(Graphics2D g2d, BufferedImage backgroundImage, Color backgroundColor, int iconSize) {
		if (backgroundImage != null) {
			int layerSize = getPngIconLayerSize(iconSize);
			int layerOffset = getPngIconLayerOffset(iconSize);
			g2d.drawImage(backgroundImage, -layerOffset, -layerOffset, layerSize, layerSize, null);
		} else {
			Color fillColor = backgroundColor != null ? backgroundColor : Color.WHITE;
			g2d.setColor(fillColor);
			g2d.fillRect(0, 0, iconSize, iconSize);
		}
	}

	private void paintPngIconForeground(Graphics2D g2d, AdaptiveIcon adaptiveIcon, BufferedImage foregroundImage, int iconSize) {
		if (foregroundImage != null) {
			int layerSize = getPngIconLayerSize(iconSize);
			int layerOffset = getPngIconLayerOffset(iconSize);
			// The inset is a percentage of the layer size and applies on each side: a 144 layer
			// with inset 10 gives 14 px and a 116 px target. targetSize is at least 1, so a large
			// inset cannot give an empty or negative size.
			int inset = (int) ((adaptiveIcon.getForegroundInset() * layerSize) / 100.0);
			int targetSize = Math.max(1, layerSize - inset * 2);

			g2d.drawImage(foregroundImage, -layerOffset + inset, -layerOffset + inset, targetSize, targetSize, null);
		}
	}

	/**
	 * Draws the icon, then keeps it only where the white rounded mask is opaque (DstIn). The arc
	 * is twice max(4, size/10), so 48 gives 8, 72 gives 14 and 192 gives 38.
	 */
	private BufferedImage applyLegacyIconRoundedCorners(BufferedImage iconImage, int iconSize) {
		if (iconSize == PLAY_STORE_ICON_SIZE) {
			return iconImage;
		}

		BufferedImage mask = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D maskGraphics = mask.createGraphics();
		try {
			applyHighQualityRendering(maskGraphics);
			int arcSize = Math.max(4, iconSize / 10) * 2;
			maskGraphics.setColor(Color.WHITE);
			maskGraphics.fill(new RoundRectangle2D.Float(0, 0, iconSize, iconSize, arcSize, arcSize));
		} finally {
			maskGraphics.dispose();
		}

		BufferedImage roundedImage = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = roundedImage.createGraphics();
		try {
			applyHighQualityRendering(g2d);
			g2d.drawImage(iconImage, 0, 0, null);
			g2d.setComposite(AlphaComposite.DstIn);
			g2d.drawImage(mask, 0, 0, null);
		} finally {
			g2d.dispose();
		}

		return roundedImage;
	}
	
	/**
	 * Uses integer math: 48 gives 72, 192 gives 288 and 512 gives 768.
	 */
	private int getPngIconLayerSize(int iconSize) {
		return (iconSize * ADAPTIVE_ICON_LAYER_SIZE) / ADAPTIVE_ICON_VIEWPORT_SIZE;
	}

	/**
	 * Half the overflow on each side; for example, 192 gives (288 - 192) / 2 = 48.
	 */
	private int getPngIconLayerOffset(int iconSize) {
		return (getPngIconLayerSize(iconSize) - iconSize) / 2;
	}
	
	private String getAdaptiveIconImageFullFilename(Image image) {
		return FileUtils.fileSep(getAdaptiveIconImageFolder(), image.getFilename());
	}
	
	private String getAdaptiveIconImageFolder() {
		return FileUtils.fileSep(FileManager.getDataDir(mApp), "images", "mipmap-xxxhdpi");
	}

	/**
	 * Returns null when the file is missing or cannot be decoded; read errors are printed, not
	 * thrown.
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

	/**
	 * Bilinear interpolation smooths the down-scaling of the large source images into small icon
	 * sizes.
	 */
	private void applyHighQualityRendering(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}

}
