package org.renvaren.app.builder.common.utils;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.renvaren.app.lib.common.config.BorderImages;
import org.renvaren.app.lib.common.config.BorderPosition;
import org.renvaren.app.lib.common.config.ImageOrientation;

/**
 * This class is a series of static methods that are used to manipulate images.
 */
public class ImageUtils {

    /**
    * The default logger.
    */
    private static final Logger LOGGER = Logger.getLogger(ImageUtils.class.getName());

    /**
     * Maximum difference allowed when comparing a width/height ratio to known
     * “nice” aspect ratios.
     */
    private static final double STANDARD_ASPECT_RATIO_TOLERANCE = 0.01;
    // Common “pretty” aspect ratios (width : height).
    private static final int[][] STANDARD_ASPECT_RATIOS = {
            { 16, 9 }, // 1.777...  (standard widescreen)
            { 9, 16 }, // 0.5625    (standard portrait)
            { 4, 3 }, // 1.333... (older TV / 4:3)
            { 3, 4 }, // 0.75     (portrait 4:3)
            { 3, 2 }, // 1.5      (classic DSLR 3:2)
            { 2, 3 }, // 0.666... (portrait 3:2)
            { 1, 1 } // 1.0      (square)
    };

    /**
	 * Get the width and height of the image.
	 * 
	 * @param imgFilename --file name of the image file
	 * @return a Dimension object, with width and height. Null if file is not
	 *         found.
	 */
	public static Dimension getImageDimension(String imgFilename) {
		Dimension result = null;
		if (FileUtils.fileExists(imgFilename)) {
			try {
				BufferedImage pic = ImageIO.read(new File(imgFilename));
				if (pic != null) {
					int width = pic.getWidth();
					int height = pic.getHeight();
					result = new Dimension(width, height);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Get the width and height of the image, as a string, with an 'x' between
	 * the values.
	 * 
	 * @param imgFilename --file name of the image file
	 * @return width and height, as a string, formatted as "width x height".
	 *         Empty string if file is not found.
	 */
	public static String getImageDimensionsAsString(String imgFilename) {
		String result = "";
		if (FileUtils.fileExists(imgFilename)) {
			Dimension dim = ImageUtils.getImageDimension(imgFilename);
			if (dim != null) {
				result = dim.width + " x " + dim.height;
			}
		}
		return result;
	}

	/**
     * Returns a human-friendly aspect ratio string (like 16:9, 4:3,
     * 2.37:1).
     * 
     * - If the reduced fraction is small (e.g., 4:3 from 800×600), just return
     * it.
     * 
     * - If the width / height dimensions are close to a known “nice” aspect
     * ratio (e.g., 16:9, 4:3), we return that ratio.
     * 
     * - If the fraction is “ugly” (like 64:27 for 2560×1080), we convert it to
     * a decimal form (like 2.37:1) instead.
     *
     * @param width  image width in pixels
     * @param height image height in pixels
     * @return aspect ratio string or "-" if invalid
     */ 
    public static String getAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return "-";
        }

        // Both values are positive here, so gcd is at least 1 and the divisions are exact.
        // Example: 1920x1080 gives g = 120, so w:h = 16:9.
        int g = gcd(width, height);
        int w = width / g;
        int h = height / g;

        // If the reduced fraction is “small”, keep the exact ratio (4:3, 16:9, etc.).
        int max = Math.max(w, h);
        // A reduced side of 50 or less counts as readable. Example: 800x600 reduces to 4:3 and is
        // returned as it is. 1366x768 reduces to 683:384 and goes on to the next check.
        if (max <= 50) {
            return w + ":" + h;
        }

        // For scaled images, check if we're close to a common format like 16:9.
        String standard = getStandardAspectRatio(width, height);
        if (standard != null) {
            return standard;
        }
        
        // Otherwise, show decimal form (e.g. 2.37:1)
        if (width >= height) {
            double ratio = (double) width / height;
            return formatRatio(ratio) + ":1";
        } else {
            double ratio = (double) height / width;
            return "1:" + formatRatio(ratio);
        }
    }
    
    /**
     * Checks if the given dimensions are “close enough” to one of the predefined
     * standard aspect ratios listed in STANDARD_ASPECT_RATIOS.
     *
     * This allows us to label image dimensions that are slightly off (e.g. 1366×768)
     * with familiar names like 16:9, even if their reduced gcd fraction looks odd.
     *
     * @param width  image width in pixels
     * @param height image height in pixels
     * @return the matching ratio string like "16:9" or null if no match
     */
    private static String getStandardAspectRatio(int width, int height) {
        String result = null;
        
        double ratio = (double) width / height;
 
        // The table is searched in order and the first ratio within tolerance wins. Listed ratios
        // are far enough apart that only one can match at 0.01.
        for (int[] standardRatio : STANDARD_ASPECT_RATIOS) {
            double standardRatioValue = (double) standardRatio[0] / standardRatio[1];
 
            if (Math.abs(ratio - standardRatioValue) <= STANDARD_ASPECT_RATIO_TOLERANCE) {
                result = standardRatio[0] + ":" + standardRatio[1];

                break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the greatest common divisor (GCD) of a and b.
     *
     * We use the GCD to simplify the width and height into the smallest possible
     * integer ratio. For example:
     *
     * 800 × 600 → gcd(800, 600) = 200
     * → 800 / 200 = 4
     * → 600 / 200 = 3
     * → aspect ratio = 4:3
     *
     * This avoids using decimals unless necessary and produces
     * familiar ratio labels like 16:9, 4:3, etc.
     */
    private static int gcd(int a, int b) {
        // Euclid's algorithm. Example: gcd(1920, 1080) steps through the pairs (1080, 840), (840,
        // 240), (240, 120), (120, 0) and returns 120.
        while (b != 0) {
            int t = b;
            b = a % b;
            a = t;
        }
        return a;
    }
    
    /**
     * Formats a ratio as a decimal with up to two digits after the decimal point,
     * but trims trailing zeros and a trailing period if needed.
     * Uses Locale.US so that decimals always use '.' as the separator.
     */

    private static String formatRatio(double ratio) {
        // Format with two decimal places (e.g., 1.78)
        String s = String.format(Locale.US, "%.2f", ratio);

        // Remove trailing zeros and possible trailing decimal point if present
        if (s.indexOf('.') >= 0) {
            // This runs only when the string has a '.', so zeros in the integer part are never
            // trimmed. Example: "2.00" becomes "2." and then "2", and "2.50" becomes "2.5".
            s = s.replaceAll("0*$", ""); // trim trailing zeros
            s = s.replaceAll("\\.$", ""); // trim trailing dot if all zeros
        }

        return s;
    }
    
	/**
	 * Resize the image.
	 * 
	 * @param srcFilename  --file name of the source image file
	 * @param destFilename --file name of the destination image file
	 * @param width        --the width in pixes to resize the image to
	 * @param height       --the height in pixes to resize the image to
	 * @param fillColor    --the colour to fill the background with, if not fully transparent
	 * @return a Dimension object, with the width and height of the resized image.
	 *         Null if source file is not found.
	 */
	public static Dimension resizeImageFile(String srcFilename, String destFilename, int width, int height, Color fillColor) {
		Dimension result = null;
		
		// A width of zero or less is treated like a missing file and null is returned. A height of
		// zero or less selects the aspect-keeping resize.
		if (FileUtils.fileExists(srcFilename) && (width > 0)) {
			try {
				BufferedImage originalImage = ImageIO.read(new File(srcFilename));
				if (originalImage != null) {
					// Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so ARGB
					// is used in its place.
					int type = originalImage.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
					BufferedImage resizeImage;
					
					if (height > 0) {
						resizeImage = resizeImage(originalImage, type, width, height);
					} else {
						resizeImage = resizeImage(originalImage, type, width);
					}
					
					// Only fill when the fill colour is not fully transparent
					if (fillColor.getAlpha() > 0) {
						// Fill in transparency with the given colour
						BufferedImage copyImage = new BufferedImage(resizeImage.getWidth(),
								resizeImage.getHeight(), resizeImage.getType());
						// The fill is drawn first and the image is drawn over it, so partly
						// transparent pixels blend with the fill colour.
						Graphics2D g2d = copyImage.createGraphics();
						g2d.setColor(fillColor);
						g2d.fillRect(0, 0, resizeImage.getWidth(), resizeImage.getHeight());
						g2d.drawImage(resizeImage, 0, 0, null);
						g2d.dispose();
						resizeImage = copyImage;
					}
		
					// The parent directories are created before writing, because ImageIO.write
					// fails when the folder does not exist.
					String destDir = FileUtils.filePath(destFilename);
					FileUtils.makeDirectories(destDir);
					if (!ImageUtils.writeImage(resizeImage, destFilename)) {
						throw new IOException("No image writer for: " + destFilename);
					}
					// The returned size is that of the written image. With the aspect-keeping
					// path, the height is the computed one, not the one passed in.
					result = new Dimension();
					result.width = resizeImage.getWidth();
					result.height = resizeImage.getHeight();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}		
	
	/**
	 * Resize the image.
	 * 
	 * @param srcFilename  --file name of the source image file
	 * @param destFilename --file name of the destination image file
	 * @param width        --the width in pixes to resize the image to
	 * @param height       --the height in pixes to resize the image to
	 * @return a Dimension object, with the width and height of the resized image.
	 *         Null if source file is not found.
	 */
	public static Dimension resizeImageFile(String srcFilename, String destFilename, int width, int height) {
		// An int value of 0 with alpha enabled gives alpha 0, so no fill is applied.
		Color noFill = new Color(0, true);
		return resizeImageFile(srcFilename, destFilename, width, height, noFill);
	}
	
	/**
	 * Resize the image and keep the aspect ratio
	 * 
	 * @param srcFilename  --file name of the source image file
	 * @param destFilename --file name of the destination image file
	 * @param width        --the width in pixes to resize the image to
	 * @return a Dimension object, with the width and height of the resized image.
	 *         Null if source file is not found.
	 */
	public static Dimension resizeImageFile(String srcFilename, String destFilename, int width) {
		// A height of -1 selects the resize that keeps the aspect ratio.
		return resizeImageFile(srcFilename, destFilename, width, -1);
	}

	/**
	 * Write the resized image to a PNG or JPEG file.
	 * 
	 * @param resizeImage -- BufferedImage object of the resized image
	 * @param destFilename -- file name of the dest image file
	 */
	public static void writeImageToFile(BufferedImage resizeImage, String destFilename) {
		try {
			ImageUtils.writeImage(resizeImage, destFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write the image to a PNG or JPEG file.
	 * 
	 * @param image -- BufferedImage object to write
	 * @param destFilename -- file name of the dest image file
	 * @return true if an image writer wrote the file, otherwise false
	 */
	private static boolean writeImage(BufferedImage image, String destFilename) throws IOException {
		// Write as PNG only for a .png destination, otherwise as JPEG
		String imgType = FileUtils.getFilenameExt(destFilename).equalsIgnoreCase("png") ? "png" : "jpg";
		return ImageIO.write(image, imgType, new File(destFilename));
	}
	
	/**
	 * Get the scaled width, using the given fixed height, while keeping the
	 * aspect ratio.
	 * 
	 * @param imageFilename --file name of the image file
	 * @param height        --fixed height that the image should be scaled to
	 * @return scaled width
	 */
	public static int getScaledWidthFromFixedHeight(String imageFilename, int height) {
		int width = 0;

		if (FileUtils.fileExists(imageFilename)) {
			try {
				BufferedImage pic = ImageIO.read(new File(imageFilename));
				if (pic != null) {
					// The result is truncated, not rounded. Example: a 1000x300 image at height
					// 100 gives 1000 * 0.3333 = 333.
					float scale = (float) height / (float) pic.getHeight();
					width = (int)(pic.getWidth() * scale);
				}
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to read image: " + imageFilename + " - " + e.getMessage());
			}
		}

		return width;
	}

	/**
	 * Get the scaled height, using the given fixed width, while keeping the
	 * aspect ratio.
	 * 
	 * @param imageFilename --file name of the image file
	 * @param width         --fixed width that the image should be scaled to
	 * @return scaled height
	 */
	public static int getScaledHeightFromFixedWidth(String imageFilename, int width) {
		int height = 0;

		if (FileUtils.fileExists(imageFilename)) {
			try {
				BufferedImage pic = ImageIO.read(new File(imageFilename));
				if (pic != null) {
					// The result is truncated. Example: an 800x600 image at width 200 gives 600 *
					// 0.25 = 150. A missing or unreadable file returns 0.
					float scale = (float) width / (float) pic.getWidth();
					height = (int)(pic.getHeight() * scale);
				}
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to read image: " + imageFilename + " - " + e.getMessage());
			}
		}

		return height;
	}

	/**
	 * Resize the image.
	 * 
	 * @param originalImage -- BufferedImage object of the original image
	 * @param width         --the width in pixes to resize the image to
	 * @param height        --the height in pixes to resize the image to
	 * @return A BufferedImage object, for the resized image
	 */
	public static BufferedImage resizeImage(BufferedImage originalImage, int type, int width, int height) {
		// Width and height must both be positive, or the BufferedImage constructor throws
		// IllegalArgumentException.
		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, width, height, null);
		g.dispose();

		return resizedImage;
	}
    
    /**
     * Resize the image, keeping the aspect ratio.
     * 
     * @param originalImage -- BufferedImage object of the original image
     * @param width         --the width in pixes to resize the image to
     * @return A BufferedImage object, for the resized image
     */
	public static BufferedImage resizeImage(BufferedImage originalImage, int type, int width) {
		// Example: an 800x600 image resized to width 200 gives ratio 0.75 and height 150. A result
		// that truncates to 0 makes the four-argument resize throw.
		float ratio = (float)originalImage.getHeight() / originalImage.getWidth();
		int height = (int)(width * ratio);
		
		return resizeImage(originalImage, type, width, height);
	}	

	/**
	 * Resize an image using standard scaling algorithm
	 * 
	 * @param originalImage -- BufferedImage object of the original image
	 * @param width         --the width in pixes to resize the image to
	 * @param height        --the height in pixes to resize the image to
	 * @return A BufferedImage object, for the resized image
	 */
	protected static BufferedImage resizeImageWithHint(BufferedImage originalImage, int type, int width, int height) {

		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, width, height, null);
		g.dispose();

		// The hints are set after dispose, so they have no effect on the drawn result.
		g.setComposite(AlphaComposite.Src);

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		return resizedImage;
	}

	/**
	 * Resize an image file, keeping an alpha channel when needed.
	 * 
     * @param inPath source file (transparent or not)
     * @param outPath where to write the scaled file
     * @param targetW desired width
     * @param targetH desired height
     * @return true if successful, false if not
     */
    public static boolean resizeImageFileAlphaAware(String inPath, String outPath, int targetW, int targetH) {

        boolean success = false;
        
        try {
            // 1. Read source
            BufferedImage srcImage = ImageIO.read(new File(inPath));
            if (srcImage == null)
                throw new IOException("Unsupported image: " + inPath);

            // 2. Decide if we need alpha in the destination
            String outExt = outPath.substring(outPath.lastIndexOf('.') + 1).toLowerCase();
            // PNG output always gets ARGB. Other formats get ARGB only when the source has alpha.
            boolean needsAlpha = srcImage.getColorModel().hasAlpha()
                    || outExt.equals("png"); // PNG keeps alpha

            int type = needsAlpha ? BufferedImage.TYPE_INT_ARGB
                    : BufferedImage.TYPE_INT_RGB;
            BufferedImage destImage = new BufferedImage(targetW, targetH, type);

            // 3. Scale
            Graphics2D g = destImage.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                // Src replaces destination pixels with the source's own alpha instead of blending
                // them over the empty destination.
                g.setComposite(AlphaComposite.Src); // copies src alpha
                g.drawImage(srcImage, 0, 0, targetW, targetH, null);
            } finally {
                g.dispose();
            }

            // 4. Write output (create parent dir if missing)
            File outFile = new File(outPath);
            String parentPath = outFile.getParent();

            if (parentPath != null) {
                FileUtils.makeDirectories(parentPath);
            }
            if (!ImageIO.write(destImage, outExt, outFile)) {
                throw new IOException("No image writer for: " + outExt);
            }

            success = true;
        } catch (IOException e) {
            // The cause of the failure is not logged. An unsupported format name makes
            // ImageIO.write return false, and that case also ends up here.
            LOGGER.log(Level.WARNING, "Failed to resize image: " + inPath + " → " + outPath);
        }

        return success;
    }

	/**
	 * Rotate an image and save to desination file.
	 * 
	 * @param srcFilename -- file name of the source image file
	 * @param destFilename --file name of the destination image file
	 * @param angle -- the angle to rotate the image by
	 */
	public static void rotateImage(String srcFilename, String destFilename, double angle) {
		
		try {
			// ImageIO.read returns null for an unreadable format, and rotateImage then throws
			// NullPointerException, which is not caught here.
			BufferedImage originalImage = ImageIO.read(new File(srcFilename));
			ImageUtils.writeImageToFile(rotateImage(originalImage, angle), destFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rotate an image.
	 * 
	 * @param originalImage -- the image to rotate
	 * @param angle -- the angle in degrees to rotate the image by
	 * @return a new image, rotated and enlarged to fit
	 */
	public static BufferedImage rotateImage(BufferedImage originalImage, double angle) {
		double sin = Math.abs(Math.sin(Math.toRadians(angle))), cos = Math.abs(Math.cos(Math.toRadians(angle)));
		int type = originalImage.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
		int w = originalImage.getWidth();
		int h = originalImage.getHeight();
		// Exactly 90 degrees swaps the sides directly, because cos(90°) is not exactly zero in
		// floating point and floor could lose a pixel. Example: a 400x300 image rotated by 45°
		// gives floor(400*0.7071 + 300*0.7071) = 494 on each side.
		int neww = angle == 90.0 ?  h: (int) Math.floor(w * cos + h * sin);
		int newh = angle == 90.0 ?  w: (int) Math.floor(h * cos + w * sin);
		BufferedImage img = new BufferedImage(neww, newh, type);
		Graphics2D g = img.createGraphics();
		// The order is translate to centre the old frame in the new canvas, then rotate about the
		// image centre, then draw.
		g.translate((neww - w) / 2., (newh - h) / 2.);
		g.rotate(Math.toRadians(angle), w / 2., h / 2.);
		g.drawRenderedImage(originalImage, null);
		g.dispose();

		return img;
	}
	
	/**
	 * Try to find biggest rectangular area of empty pixels. It looks in from
	 * each edge, to try to find the biggest clear rectangle.
	 * 
	 * @param srcFilename -- file name of the source image file
	 * @return a Rectangle object, the size of the clear area. Null if cannot find one.
	 */
	public static Rectangle findClearAreaInsideBorderImage(String srcFilename) {
		Rectangle result = null;
		
		if (FileUtils.fileExists(srcFilename)) {		
			try {
				BufferedImage pic = ImageIO.read(new File(srcFilename));
				result = ImageUtils.findClearAreaInsideBorderImage(pic);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
     * Try to find a biggest rectangular area of pixels that are empty (i.e. the same color 
     * as the center point). It grows out from the centre, then extends each edge
     * as far as it stays clear.
     * 
     * @param borderImage -- the border image
     * @return a Rectangle object, the size of the clear area. Null if cannot find one.
     */
    public static Rectangle findClearAreaInsideBorderImage(BufferedImage borderImage) {
    	Rectangle result = null;

    	if (borderImage != null) {
        	int width = borderImage.getWidth();
            int height = borderImage.getHeight();

            if ((width > 0) && (height > 0)) {
            	// The growth starts from the pixel at the centre, and its colour defines what
            	// counts as "clear".
            	int xc = width / 2;
                int yc = height / 2;
                int centreColor = borderImage.getRGB(xc, yc);
                int x1 = xc - 1;
                int x2 = xc + 1;
                int y1 = yc - 1;
                int y2 = yc + 1;
                // The vertical step is scaled by height/width, so a tall image grows about as fast
                // in y as in x.
                float heightToWidthRatio = ((float)height / width);
                int index = 1;

                // Enlarge visible area until edge is hit
                while ((x1 > 0) && (x2 < (width - 1)) && (y1 > 0) && (y2 < (height - 1)) && isRectangleClear(borderImage, x1 - 1, x2 + 1, y1 - 1, y2 + 1, centreColor)) { 
                    // At least one step always runs if the first ring is clear. Otherwise the box
                    // stays 3x3 around the centre, even when that area itself is not clear.
                    x1 = xc - index;
                    x2 = xc + index;
                    y1 = yc - (int)(heightToWidthRatio * index);
                    y2 = yc + (int)(heightToWidthRatio * index);
                    index++;
                }

                // The top, bottom, left and right edges are pushed out one at a time, in that
                // order. Each later pass uses the extent that the earlier ones set, so changing
                // the order changes the result.
                while ((x1 > 0) && (x2 < (width - 1)) && (y1 > 0) && (y2 < (height - 1)) && isLineClear(borderImage, x1, x2, y1 - 1, y1 - 1, centreColor)) {y1--;}
                while ((x1 > 0) && (x2 < (width - 1)) && (y1 > 0) && (y2 < (height - 1)) && isLineClear(borderImage, x1, x2, y2 + 1, y2 + 1, centreColor)) {y2++;}
                while ((x1 > 0) && (x2 < (width - 1)) && (y1 > 0) && (y2 < (height - 1)) && isLineClear(borderImage, x1 - 1, x1 - 1, y1, y2, centreColor)) {x1--;}
                while ((x1 > 0) && (x2 < (width - 1)) && (y1 > 0) && (y2 < (height - 1)) && isLineClear(borderImage, x2 + 1, x2 + 1, y1, y2, centreColor)) {x2++;}

                int rectWidth = (x2 - x1) + 1;
                int rectHeight = (y2 - y1) + 1;

                result = new Rectangle(x1, y1, rectWidth, rectHeight);
            }
    	}

        return result;
    }
	
	/**
	 * Cut up a large image into separate border images.
	 * 
	 * @param srcFilename -- file name of the source image file
	 * @param destFilename -- base file name for border images
	 * @param innerRect -- Rectangle object with the inner clear area
	 * @param images -- BorderImages object, which will have BorderImage objects added for each separate border image
	 */
	public static void cutUpBorderImage(String srcFilename, String destFilename, Rectangle innerRect, BorderImages images) {
		if (FileUtils.fileExists(srcFilename) && (innerRect != null)) {
			try {
				BufferedImage pic = ImageIO.read(new File(srcFilename));
				// ImageIO.read can return null here, which throws NullPointerException and is not
				// caught.
				int width = pic.getWidth();
				int height = pic.getHeight();
				String dest = FileUtils.filenameWithoutExt(destFilename);
				ImageOrientation orient = height >= width ? ImageOrientation.PORTRAIT : ImageOrientation.LANDSCAPE;
				
				for (Map.Entry<BorderPosition, BufferedImage> part : ImageUtils.getBorderImageParts(pic, innerRect).entrySet()) {
					BorderPosition borderPosition = part.getKey();
					BufferedImage img = part.getValue();
					// Every part is saved as PNG to keep transparency, whatever extension
					// destFilename has. Example: "b.jpg" gives "b-" plus the position text plus
					// ".png".
					String filename = dest + "-" + borderPosition.getText() + ".png";
					ImageUtils.writeImageToFile(img, filename);
					images.add(filename, borderPosition, orient, img.getWidth(), img.getHeight());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Divide a border image into a group of sub-images around the inner clear area.
     * 
     * @param pic -- border image
     * @param innerRect -- inner clear part of the image
     * @return -- Map object with key of border position and value of sub-image
     */
    public static Map<BorderPosition, BufferedImage> getBorderImageParts(BufferedImage pic, Rectangle innerRect) {
    	// LinkedHashMap keeps the parts in the order they are added below, so callers see corners
    	// and edges in that fixed order.
    	Map<BorderPosition, BufferedImage> result = new LinkedHashMap<BorderPosition, BufferedImage>();
    	
    	int width = pic.getWidth();
    	int height = pic.getHeight();
    	
    	if ((width > 0) && (height > 0) && (innerRect != null)) {
			// Extend the borders 2 pixels into the clear area, so that the corner
			// and edge parts overlap it slightly.
			int x1 = innerRect.x;
			int y1 = innerRect.y;
			// x2 and y2 are the inclusive last columns and rows of the clear area.
			int x2 = x1 + innerRect.width - 1;
			int y2 = y1 + innerRect.height - 1;
	
			int padding = 2;
			// Example: 100 px wide with a clear area from x = 20 to x = 79 gives left width 22,
			// right start 78, right width 22 and middle width 56.
			int leftX = x1 + padding;
			int leftBorderWidth = leftX;
			int rightBorderX = x2 - padding + 1;
			int rightBorderWidth = width - rightBorderX;
			int topBorderHeight = y1 + padding;
			int bottomBorderY = y2 - padding + 1;
			int bottomBorderHeight = height - bottomBorderY;
			int middleWidth = width - leftBorderWidth - rightBorderWidth;
			int middleHeight = height - topBorderHeight - bottomBorderHeight;
			
			// Corners and edges
			ImageUtils.addBorderImagePart(result, pic, BorderPosition.TOP_LEFT, 0, 0, leftBorderWidth, topBorderHeight);
			ImageUtils.addBorderImagePart(result, pic, BorderPosition.TOP, leftX, 0, middleWidth, topBorderHeight);
			ImageUtils.addBorderImagePart(result, pic, BorderPosition.TOP_RIGHT, rightBorderX, 0, rightBorderWidth, topBorderHeight);
			ImageUtils.addBorderImagePart(result, pic, BorderPosition.BOTTOM_LEFT, 0, bottomBorderY, leftBorderWidth, bottomBorderHeight);
			ImageUtils.addBorderImagePart(result, pic, BorderPosition.BOTTOM, leftX, bottomBorderY, middleWidth, bottomBorderHeight);
			ImageUtils.addBorderImagePart(result, pic, BorderPosition.BOTTOM_RIGHT, rightBorderX, bottomBorderY, rightBorderWidth, bottomBorderHeight);
			ImageUtils.addBorderImagePart(result, pic, BorderPosition.LEFT, 0, topBorderHeight, leftBorderWidth, middleHeight);
			ImageUtils.addBorderImagePart(result, pic, BorderPosition.RIGHT, rightBorderX, topBorderHeight, rightBorderWidth, middleHeight);
    	}
		
		return result;
    }

    private static void addBorderImagePart(Map<BorderPosition, BufferedImage> parts, BufferedImage pic, 
    		BorderPosition borderPosition, int x, int y, int width, int height) {
    	// Parts with zero or negative size are skipped, so the map can hold fewer than eight
    	// entries.
    	if ((width > 0) && (height > 0)) {
            // getSubimage shares the raster with pic, so later edits to pic show in the part.
            parts.put(borderPosition, pic.getSubimage(x, y, width, height));
    	}
    }
    
    /**
	 * Change a particular color in the image.
	 * 
	 * @param img -- the image with the color that you want to change
	 * @param fromColor -- the color to change from. Pixels with this color will be changed
	 * @param toColor -- the color to change to. Pixels with the from color will change to this new color
	 * @param threshold -- pixels with a RGB value that are within this threshold will be changed, or 0 just for exact color match.
	 */
	public static void changeColorsInImage(BufferedImage img, Color fromColor, Color toColor, int threshold) {
		int from = fromColor.getRGB();
		int to = toColor.getRGB();

		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				int pixel = img.getRGB(x, y);
				boolean match;
				
				if (threshold > 0) {
					// match if alpha is not zero AND RGB is within threshold of fromColor
					match = ((pixel >>> 24) != 0) &&
							Math.abs(((pixel >> 16) & 0xFF) - ((from >> 16) & 0xFF)) <= threshold && // red
							Math.abs(((pixel >> 8) & 0xFF) - ((from >> 8) & 0xFF)) <= threshold && // green
							Math.abs((pixel & 0xFF) - (from & 0xFF)) <= threshold; // blue
				} else {
					match = pixel == from;
				}
				if (match) {
					img.setRGB(x, y, to);
				}
			}
		}
	}
	
	/**
	 * Cut up the source image into a smaller image and save to destination image.
	 * @param srcFilename -- file name of the source image file
	 * @param destFilename -- file name of the destination image file
	 * @param x -- x-position of top-left corner to cut the image from
	 * @param y -- y-position of top-left corner to cut the image from
	 * @param width -- width of the new image
	 * @param height -- height of the new image
	 */
	public static void cropImage(String srcFilename, String destFilename, int x, int y, int width, int height) {
		if (FileUtils.fileExists(srcFilename)) {		
			try {
				BufferedImage pic = ImageIO.read(new File(srcFilename));
				// A rectangle outside the image makes getSubimage throw RasterFormatException,
				// which is not caught here.
				BufferedImage img = pic.getSubimage(x, y, width, height);
				ImageUtils.writeImageToFile(img, destFilename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Is the rectangular area in the picture clear? I.e. are all pixels that color
	 * from the clearColor?
	 * 
	 * @param pic        --the image to check
	 * @param x1         --top-left-hand corner
	 * @param x2         --bottom-right-hand corner
	 * @param y1         --top-left-hand corner
	 * @param y2         --bottom-right-hand corner
	 * @param clearColor --the color we are looking for
	 * @return true if the rectangle outline tested is clear, otherwise false
	 */
	private static boolean isRectangleClear(BufferedImage pic, int x1, int x2, int y1, int y2, int clearColor) {
		return isLineClear(pic, x1, x2, y1, y1, clearColor) 
				&& isLineClear(pic, x1, x1, y1, y2, clearColor)
				&& isLineClear(pic, x1, x2, y2, y2, clearColor)
				&& isLineClear(pic, x2, x2, y1, y2, clearColor);
	}

	/**
	 * Is the line in the picture clear? I.e. are all pixels that color from the
	 * clearColor?
	 * 
	 * @param pic        --the image to check
	 * @param fromX      --start of line
	 * @param toX        --end of line
	 * @param fromY      --start of line
	 * @param toY        --end of line
	 * @param clearColor --the color we are looking for
	 * @return true if the line to tested is clear, otherwise false
	 */
	private static boolean isLineClear(BufferedImage pic, int fromX, int toX, int fromY, int toY, int clearColor) {
		// 10 percent of 256 is 25.6, so channels that differ by 25 still match and a difference of
		// 26 does not.
		final int TOLERANCE = 10;
		boolean result = true;

		for (int x = fromX; x <= toX; x++) {
			for (int y = fromY; y <= toY; y++) {
				if (isColorDifferent(pic.getRGB(x, y), clearColor, TOLERANCE)) {
					result = false;
					// The break leaves only the inner loop. Outer columns keep being scanned, but
					// the result stays false.
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Determine if two colours are overly different
	 * 
	 * @param color1
	 *            -- RGB value of first colour
	 * @param color2
	 *            -- RGB value of second colour
	 * @param tolerance
	 *            -- percentage tolerance that the colours can differ and still be
	 *            considered the same
	 * @return true if the colours are different, otherwise false.
	 */
	private static boolean isColorDifferent(int color1, int color2, int tolerance) {
		boolean result = false;
		
		if (color1 != color2) {
			// Two different colours are always counted as different when either one is fully
			// transparent.
			if (isPixelColorTransparent(color1) || isPixelColorTransparent(color2)) {
				result = true;
			} else {
				Color c1 = new Color(color1);
		        int r1 = c1.getRed();
		        int g1 = c1.getGreen();
		        int b1 = c1.getBlue();
		        Color c2 = new Color(color2);
		        int r2 = c2.getRed();
		        int g2 = c2.getGreen();
		        int b2 = c2.getBlue();
		
		        if (r1 != r2) {
		        	if (Math.abs((r1 - r2) / 256.0) > (tolerance / 100.0)) {	
		        		result = true;
		        	}
		        }
		        if (g1 != g2) {
		        	if (Math.abs((g1 - g2) / 256.0) > (tolerance / 100.0)) {	
		        		result = true;
		        	}
		        }
		        if (b1 != b2) {
		        	if (Math.abs((b1 - b2) / 256.0) > (tolerance / 100.0)) {	
		        		result = true;
		        	}
		        }
			}
		}

		return result;
	}
	
	/**
	 * Get the scaled icon image, specifying the required height in dialog units (DLU).
	 * 
	 * @param pic -- the picture
	 * @param dluY -- the required height for the icon, specified in dialog units
	 * @param comp -- one of your GUI components
	 * @return ImageIcon object, with the scaled image
	 */
	public static ImageIcon getScaledIconImage(BufferedImage pic, int dluY, Component comp) {
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The required height is converted from dialog units to pixels for comp's font, and the
		// width follows the image's aspect ratio.
		int height = unitConverter.dialogUnitYAsPixel(dluY, comp);
		float scale = (float) height / (float) pic.getHeight();
		int width = (int) (pic.getWidth() * scale);
		Image scaledImage = pic.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);

		return new ImageIcon(scaledImage);
	}

    /**
    * Fills transparent pixels with the given fillColor.
    *
    * @param pic       the image to process
    * @param fillColor the color to replace transparent pixels with
    * @return a new image with transparency removed
    */
    public static BufferedImage fillTransparentColorPixels(BufferedImage pic, int fillColor) { 
        // Alpha is always dropped from the result. Partly transparent pixels keep their RGB values
        // without any blending.
        BufferedImage result = new BufferedImage(pic.getWidth(), pic.getHeight(), BufferedImage.TYPE_INT_RGB);
        
        for (int x = 0; x < pic.getWidth(); x++) {
            for (int y = 0; y < pic.getHeight(); y++) {
                int rgb = pic.getRGB(x, y);
                
                if (isPixelColorTransparent(rgb)) {
                    result.setRGB(x, y, fillColor);
                } else {
                    result.setRGB(x, y, rgb);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Determine if the color of the pixel is transparent.
     * @param pixelColor -- the color of the pixel
     * @return true if transparent, otherwise false
     */
    private static boolean isPixelColorTransparent(int pixelColor) {
        // An arithmetic shift is used, so this is true only when alpha is exactly 0. Any alpha of
        // 0x80 or higher gives a negative value.
        return (pixelColor >> 24) == 0x00;
    }

    /**
     * Change the color of the pixel in the image.
     * 
     * @param pic -- the picture to search
     * @param fromColor -- the color to search for
     * @param toColor -- the new color 
     * @return a new image, with only the pixels of the from color set to the new color
     */
    public static BufferedImage changePixelColor(BufferedImage pic, int fromColor, int toColor) {
        // Pixels that do not match stay 0, which is black in TYPE_INT_RGB, so the result holds
        // only the recoloured pixels.
        BufferedImage result = new BufferedImage(pic.getWidth(), pic.getHeight(), BufferedImage.TYPE_INT_RGB);
        
        for (int x = 0; x < pic.getWidth(); x++) {
            for (int y = 0; y < pic.getHeight(); y++) {
                int rgb = pic.getRGB(x, y);
                
                // The comparison includes alpha, so fromColor must carry the same alpha value that
                // getRGB returns.
                if (rgb == fromColor) {
                    result.setRGB(x, y, toColor);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Search through the image for a circular design, starting at the corners of 
     * the image and gradually shrinking towards the centre. The first pixel that is different 
     * to the backround color is the point of the edge of the design.
     * 
     * @param pic -- the image to search
     * @return -- radius of the design found
     */
    public static int findRadiusOfDesignWithinImage(BufferedImage pic) {
    	final int NUM_POINTS = 1000;
    	boolean designFound = false;
        int imgWidth = pic.getWidth();
        int imgHeight = pic.getHeight();
        int centreX = imgWidth / 2;
        int centreY = imgHeight / 2;
        // The top-left pixel is taken as the background colour.
        int backgroundColor = pic.getRGB(0, 0);
        
        // Start radius at the distance from the centre to the corners
        int radius = (int)Math.sqrt(Math.pow(centreX, 2) + Math.pow(centreY, 2));
        
        while (!designFound && (radius > 0)) {
        	// The full 360 degrees over multiple points, with enough points
        	// to ensure we do not miss a design point down one of the radii
        	for	(int i = 0; i < NUM_POINTS; i++) {
        		double angle = Math.toRadians((i / (double)NUM_POINTS) * 360.0);
        		int x = (int)(Math.cos(angle) * radius) + centreX;
        		int y = (int)(Math.sin(angle) * radius) + centreY;
        		
        		if ((x >= 0) && (x < imgWidth) && (y >= 0) && (y < imgHeight)) {
        			int rgb = pic.getRGB(x, y);
        			
        			if (rgb != backgroundColor) {
        				designFound = true;
        				// The radius is increased by one on a hit, so the returned value is one
        				// more than the ring where the design was found. 0 means no design was
        				// found.
        				radius++;
        				break;
        			}
        		}
        	}
        	
        	if (!designFound) {
        		radius--;
        	}
        }
        
        return radius;
    }

    /**
	 * Determine if the image file is an animated gif.
	 * 
	 * @param imageFilename -- the file name of the image file
	 * @return true if is an animated gif, otherwise false
	 */
	public static boolean isAnimatedGif(String imageFilename) {
		File file = new File(imageFilename);
		// When no stream can be created, the null stream makes setInput or getNumImages throw,
		// which does not fall into this catch.
		try (ImageInputStream stream = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");

			if (!readers.hasNext()) {
				return false;
			}

			ImageReader reader = readers.next();

			try {
				reader.setInput(stream, false, false);

				// Passing true reads the whole file so that every frame is counted. A single-frame
				// GIF returns false.
				return reader.getNumImages(true) > 1;
			} finally {
				reader.dispose();
			}
		} catch (IOException e) {
			return false;
		}
	}
 
    /**
     * Read the top-left pixel color of the image and return it as a Color.
     * Returns null on read/format errors.
     *
     * @param filename image path
     * @return Color or null
     */
    public static Color getTopLeftPixelColor(String filename) {
        return getTopLeftPixelColor(Path.of(filename));
    }

    /**
     * Read the top-left pixel color of the image and return it as a Color.
     * Returns null on read/format errors.
     *
     * @param path image path
     * @return Color or null
     */
    private static Color getTopLeftPixelColor(Path path) {
        Color color = null;
 
        try {
            BufferedImage img = ImageIO.read(path.toFile());

            if (img == null) {
                throw new IOException("Unsupported or unreadable image: " + path);
            }
        
            int w = img.getWidth();
            int h = img.getHeight();

            if ((w <= 0) || (h <= 0)) {
                throw new IOException("Image has invalid dimensions: " + path);
            }
        
            int argb = img.getRGB(0, 0);
            color = new Color(argb, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Get the given colour value as an HTML colour code string, i.e. "#RRGGBB".
     * 
     * @param c -- the colour value to convert. Alpha is ignored. Passing null will return null text.
     * @return the HTML code for the colour value, in the format #RRGGBB
     */
    public static String getHtmlColorString(Color c) {
    	if (c == null) {
    		return null;
    	}
    	
        // Each channel is written as two uppercase hex digits. Example: Color(255, 128, 0) gives
        // "#FF8000".
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }
}
