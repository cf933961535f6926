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
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.renvaren.app.lib.common.config.BorderImages;
import org.renvaren.app.lib.common.config.BorderPosition;
import org.renvaren.app.lib.common.config.ImageOrientation;

import java.util.LinkedHashMap;
import java.util.Map;
/**
 * This class provides image utility functions using the Java image library.
 */
public class ImageUtils {
	
	/** Logger for this class */
	private static final Logger LOGGER = Logger.getLogger(ImageUtils.class.getName());
	
	/** Tolerance for checking if our calculated aspect ratio matches a standard ratio */
	private static final double STANDARD_ASPECT_RATIO_TOLERANCE = 0.01;
	
	/** Standard aspect ratios to check against - order matters becuase of our use of tolerance above */
	private static final int[][] STANDARD_ASPECT_RATIOS = {{16,9}, {9,16}, {4,3}, {3,4}, {3,2}, {2,3}, {1,1}};	

	/****************************************************************************************************
	 * Reading image dimensions.
	 ****************************************************************************************************/

	/**
	 * This method returns the dimensions of the specified image.
	 *
	 * @param imgFilename
	 *            the String path of the image to evaluate
	 * @return the dimensions of the image, or null if it could not be read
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
	 * This method returns a string describing the dimensions of the specified
	 * image.
	 *
	 * @param imgFilename
	 *            the String path of the image to evaluate
	 * @return a string of the form "width x height", or an empty string if the
	 *         image could not be read
	 */
	public static String getImageDimensionsAsString(String imgFilename) {
		String result = "";
		if (FileUtils.fileExists(imgFilename)) {
			Dimension dim = getImageDimension(imgFilename);
			if (dim != null) {
				result = dim.width + " x " + dim.height;
			}
		}

		return result;
	}
	
	/**
	 * Calculates and returns the aspect ratio for the specified dimensions,
	 * reduced to the lowest terms.
	 * This method won't return ratios like "239:161", instead using a standard
	 * ratio if it matches within our acceptable tolerance, or will return a:1
	 * or 1:b instead. Display-based image sizes wouldn't want to calculate
	 * and display a ratio like "436:579".
	 *
	 * @param width
	 *            the width for which to calculate the ratio
	 * @param height
	 *            the height for which to calculate the ratio
	 * @return the aspect ratio as a string of the form a:b
	 * 			 (or "-" if one or more of the dimensions is 0).
	 */
	public static String getAspectRatio(int width, int height) {
		// Both values must be positive; zero or negative values give "-" rather than dividing by
		// zero in gcd or in the ratio.
		if (width > 0 && height > 0) {
			int g = gcd(width, height);
			int w = width / g;
			int h = height / g;
			int max = Math.max(w, h);
			// Reduced ratios with both terms at 50 or below are shown exactly; e.g. 1920x1080
			// reduces to 16:9, while 1366x768 reduces to 683:384 and goes on to the standard-ratio
			// check.
			if (max <= 50) {
				// give reasonable ratios a value that's easy to read
				return w + ":" + h;
			} else {
				// maybe it's a standard ratio already?
				String standardRatio = getStandardAspectRatio(width, height);
				if (standardRatio != null) {
					return standardRatio;
				}
				
				// try to simplify it to X:1 or 1:X format
				if (width >= height) {
					double ratio = width / (double)height;
					return formatRatio(ratio) + ":1";
				} else {
					double ratio = height / (double)width;
					return "1:" + formatRatio(ratio);
				}
			}
		} else {
			// one or both dimensions are 0, which will cause divide by 0 errors
			return "-";
		}
	}
	
	/**
	 * Returns the first standard aspect ratio matching the given dimensions,
	 * or null if none of the STANDARD_ASPECT_RATIOS fall within the
	 * STANDARD_ASPECT_RATIO_TOLERANCE.
	 * STANDARD_ASPECT_RATIOS is an array of integer arrays where each
	 * sub-array represents a width:height for easy reference.  This method
	 * returns the result as a formatted string.
	 */
	private static String getStandardAspectRatio(int width, int height) {
		String result = null;
		// Matching is on width/height within 0.01, and the first entry in the list wins; e.g.
		// 1366x768 is about 1.7786, within 0.01 of 16/9.
		double ratio = width / (double)height;
		for (int[] standardRatio : STANDARD_ASPECT_RATIOS) {
			double standardRatioValue = standardRatio[0] / (double)standardRatio[1];
			if (Math.abs(ratio - standardRatioValue) <= STANDARD_ASPECT_RATIO_TOLERANCE) {
				result = standardRatio[0] + ":" + standardRatio[1];
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the greatest common divisor of the given integers.
	 */
	private static int gcd(int a, int b) {
		// Euclidean algorithm
		while (b != 0) {
           int t = b;
           b = a % b;
           a = t;
		}
		return a;
	}
	
	/**
	 * Formats the specified double with 2 decimal places, and removes
	 * any trailing zeros or decimal point.
	 */
	private static String formatRatio(double ratio) {
		// Locale.US guarantees a '.' as the decimal separator, which the trimming below relies on;
		// e.g. 2.50 becomes 2.5 and 3.00 becomes 3.
		String s = String.format(Locale.US, "%.2f", ratio);
		if (s.indexOf('.') >= 0) {
		    // remove trailing zeroes
		    s = s.replaceAll("0*$",  "");
		    // remove trailing decimal point
		    s = s.replaceAll("\\.$", "");
		}
		return s;
	}

	/****************************************************************************************************
	 * Writing resized images.
	 ****************************************************************************************************/

	/**
	 * This method resizes a source image file ot a specified width (and
	 * optionally, height) and outputs a destination image file. If only width
	 * is specified (>0) then the height of the image is scaled
	 * proportionately. If height is specified as well, the image may become
	 * distorted.
	 * 
	 * @param srcFilename
	 *            the String path of the source image
	 * @param destFilename
	 *            the String path to write the new image to
	 * @param width
	 *            the integer width to scale the source image to
	 * @param height
	 *            if greater than 0 the height to which to scale the source
	 *            image to. If less than or equal to 0 then we don't consider
	 *            the height (we may just let the display size specify how
	 *            big the image should display).
	 * @param fillColor
	 *            a color to fill in the empty background of the source image.
	 *            A fully transparent color means no fill.
	 * @return a dimension object is image was created successfully, null if it
	 *         wasn't.
	 */
	public static Dimension resizeImageFile(String srcFilename, String destFilename, int width, int height,
			Color fillColor) {
		Dimension result = null;
		// A width of 0 or less, or a missing source file, gives null without reading anything.
		if (FileUtils.fileExists(srcFilename) && width > 0) {
			try {
				BufferedImage originalImage = ImageIO.read(new File(srcFilename));
				if (originalImage != null) {
					// Type 0 is BufferedImage.TYPE_CUSTOM, which cannot be used to construct a new
					// BufferedImage, so it is replaced by 2 (TYPE_INT_ARGB).
					int type = originalImage.getType() == 0 ? 2 : originalImage.getType();
					BufferedImage resizeImage;
					if (height > 0) {
						resizeImage = resizeImage(originalImage, type, width, height);
					} else {
						resizeImage = resizeImage(originalImage, type, width);
					}
					// The fill is drawn underneath the resized image, so only transparent or
					// partly transparent areas show it; a colour with alpha 0 skips the copy.
					if (fillColor.getAlpha() > 0) {
						BufferedImage copyImage = new BufferedImage(resizeImage.getWidth(), resizeImage.getHeight(),
								resizeImage.getType());
						Graphics2D g2d = copyImage.createGraphics();
						g2d.setColor(fillColor);
						g2d.fillRect(0, 0, resizeImage.getWidth(), resizeImage.getHeight());
						g2d.drawImage(resizeImage, 0, 0, null);
						g2d.dispose();
						resizeImage = copyImage;
					}
					String destDir = FileUtils.filePath(destFilename);
					FileUtils.makeDirectories(destDir);
					if (!writeImage(resizeImage, destFilename)) {
						throw new IOException("No image writer for: " + destFilename);
					}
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
	 * This method resizes a source image file ot a specified width (and
	 * optionally, height) and outputs a destination image file. If only width
	 * is specified (>0) then the height of the image is scaled
	 * proportionately. If height is specified as well, the image may become
	 * distorted.
	 * 
	 * @param srcFilename
	 *            the String path of the source image
	 * @param destFilename
	 *            the String path to write the new image to
	 * @param width
	 *            the integer width to scale the source image to
	 * @param height
	 *            if greater than 0 the height to which to scale the source
	 *            image to. If less than or equal to 0 then we don't consider
	 *            the height (we may just let the display size specify how
	 *            big the image should display).
	 * @return a dimension object is image was created successfully, null if it
	 *         wasn't.
	 */
	public static Dimension resizeImageFile(String srcFilename, String destFilename, int width, int height) {
		// An ARGB value of 0 with alpha enabled is fully transparent, which the five-argument
		// overload treats as no fill.
		Color noFill = new Color(0, true);
		return resizeImageFile(srcFilename, destFilename, width, height, noFill);
	}

	/**
	 * This method resizes a source image file ot a specified width and
	 * outputs a destination image file. The height of the image is scaled
	 * proportionately.
	 *
	 * @param srcFilename
	 *            the String path of the source image
	 * @param destFilename
	 *            the String path to write the new image to
	 * @param width
	 *            the integer width to scale the source image to
	 * @return a dimension object is image was created successfully, null if it
	 *         wasn't.
	 */
	public static Dimension resizeImageFile(String srcFilename, String destFilename, int width) {
		return resizeImageFile(srcFilename, destFilename, width, -1);
	}

	/**
	 * This method writes a BufferedImage object out as a file.
	 *
	 * @param resizeImage
	 *            the BufferedImage to write to a file
	 * @param destFilename
	 *            the String path to write the image to
	 */
	public static void writeImageToFile(BufferedImage resizeImage, String destFilename) {
		try {
			writeImage(resizeImage, destFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the image as PNG or JPEG; returns true if an image writer wrote the file.
	 */
	private static boolean writeImage(BufferedImage image, String destFilename) throws IOException {
		// Any extension other than png, in any letter case, is written as JPEG.
		String imgType = FileUtils.getFilenameExt(destFilename).equalsIgnoreCase("png") ? "png" : "jpg";
		BufferedImage outImage = image;
		if (imgType.equals("jpg") && image.getColorModel().hasAlpha()) {
			outImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = outImage.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		return ImageIO.write(outImage, imgType, new File(destFilename));
	}

	/**
	 * This method gets the width an image would be if scaled to the height
	 * specified. The width is scaled proportionately.
	 *
	 * @param imageFilename
	 *            the String path to the image that will be evaluated for
	 *            scaling
	 * @param height
	 *            the height to scale the image to
	 * @return the width to scale the image to
	 */
	public static int getScaledWidthFromFixedHeight(String imageFilename, int height) {
		int width = 0;
		if (FileUtils.fileExists(imageFilename)) {
			try {
				BufferedImage pic = ImageIO.read(new File(imageFilename));
				if (pic != null) {
					// A source of height 0 would divide by zero, but in float arithmetic that
					// gives no exception, only an infinite or NaN scale.
					float scale = (float) height / pic.getHeight();
					width = (int) (pic.getWidth() * scale);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return width;
	}

	/**
	 * This method gets the height an image would be if scaled to the width
	 * specified. The height is scaled proportionately.
	 *
	 * @param imageFilename
	 *            the String path to the image that will be evaluated for
	 *            scaling
	 * @param width
	 *            the width to scale the image to
	 * @return the height to scale the image to
	 */
	public static int getScaledHeightFromFixedWidth(String imageFilename, int width) {
		int height = 0;
		if (FileUtils.fileExists(imageFilename)) {
			try {
				BufferedImage pic = ImageIO.read(new File(imageFilename));
				if (pic != null) {
	                float scale = (float) width / pic.getWidth();
	                height = (int) (pic.getHeight() * scale);
				}
			} catch (IOException e) {
				// might be a failure due to corrupted file in preset, don't
				// abort
				LOGGER.log(Level.WARNING, "Failed to read image: " + imageFilename + " - " + e.getMessage());
			}
		}
		return height;
	}

	/**
	 * This method resizes a BufferedImage to a specified width and height.
	 *
	 * @param originalImage
	 *            the BufferedImage to resize
	 * @param type
	 *            the type of image (matches BufferedImage constants)
	 * @param width
	 *            the integer width to scale the original image to
	 * @param height
	 *            the height to which to scale the source image to.
	 * @return the resized BufferedImage
	 */
	public static BufferedImage resizeImage(BufferedImage originalImage, int type, int width, int height) {
		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, width, height, null);
		g.dispose();
		return resizedImage;
	}

	/**
	 * This method resizes a BufferedImage to a specified width. The height is
	 * scaled proportionately.
	 *
	 * @param originalImage
	 *            the BufferedImage to resize
	 * @param type
	 *            the type of image (matches BufferedImage constants)
	 * @param width
	 *            the integer width to scale the original image to
	 * @return the resized BufferedImage
	 */
	public static BufferedImage resizeImage(BufferedImage originalImage, int type, int width) {
		// The height is truncated, not rounded; e.g. a 1000x333 source at width 300 gives ratio
		// 0.333 and height 99.
		float ratio = (float) originalImage.getHeight() / originalImage.getWidth();
		int height = (int) (width * ratio);
		return resizeImage(originalImage, type, width, height);
	}

	/**
	 * This method resizes a BufferedImage to a specified width and height and
	 * sets quality rendering hints on its graphics context.
	 *
	 * @param originalImage
	 *            the BufferedImage to resize
	 * @param type
	 *            the type of image (matches BufferedImage constants)
	 * @param width
	 *            the integer width to scale the original image to
	 * @param height
	 *            the height to which to scale the source image to.
	 * @return the resized BufferedImage
	 */
	protected static BufferedImage resizeImageWithHint(BufferedImage originalImage, int type, int width, int height) {
		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, width, height, null);
		g.dispose();
		// Composite and hints are set on the graphics context only after the draw and dispose, so
		// they do not affect the pixels already drawn.
		g.setComposite(AlphaComposite.Src);

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return resizedImage;
	}

	/**
	 * Scales a raster image to the exact WxH you pass in, keeping full
	 * transparency when either source has alpha or PNG as destination.
	 *
	 * @param inPath  source image  (must be raster: png, jpg, gif bitmap…)
	 * @param outPath destination   (png → keeps alpha, jpg → flattens)
	 * @param targetW desired width
	 * @param targetH desired height
	 * @return true  if image was written;
	 *         false if input was unsupported / IO problem
	 */
	public static boolean resizeImageFileAlphaAware(String inPath,
													String outPath,
													int targetW,
													int targetH) {
		boolean success = false;
		try {
			/* 1. read source (throws IOException: good) */
			BufferedImage srcImage = ImageIO.read(new File(inPath));
			if (srcImage == null) {
				throw new IOException("Unsupported image: " + inPath);
			}

			/* 2. decide output colour model */
			String outExt = outPath.substring(outPath.lastIndexOf('.') + 1).toLowerCase();
			// PNG output is always given an alpha channel, even from an opaque source, and JPEG
			// output always gets plain RGB, as the JPEG writer takes no alpha.
			boolean needsAlpha = (srcImage.getColorModel().hasAlpha()
					&& !outExt.equals("jpg") && !outExt.equals("jpeg"))
					|| outExt.equals("png");
			int type = needsAlpha ? BufferedImage.TYPE_INT_ARGB
					: BufferedImage.TYPE_INT_RGB;

			/* 3. paint scaled image */
			BufferedImage destImage = new BufferedImage(targetW, targetH, type);
			Graphics2D g = destImage.createGraphics();
			try {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				// Src replaces destination pixels outright, including alpha, instead of blending
				// onto the blank image.
				g.setComposite(AlphaComposite.Src);   // single blit, alpha included
				g.drawImage(srcImage, 0, 0, targetW, targetH, null);
			} finally {
				g.dispose();                          // always release
			}

			/* 4. write out */
			File outFile = new File(outPath);
			String parentPath = outFile.getParent();
			if (parentPath != null)   // root or no parent
				FileUtils.makeDirectories(parentPath);

			// If no writer exists for outExt, ImageIO.write returns false, and that is a failure.
			if (!ImageIO.write(destImage, outExt, outFile)) {
				throw new IOException("No image writer for: " + outExt);
			}
			success = true;

		} catch (IOException e) {   // SVG / unknown raster format
			LOGGER.log(Level.WARNING, "Failed to resize image: " + inPath + " \u2192 " + outPath);
		}
		return success;
	}

	/****************************************************************************************************
	 * Image manipulation.
	 ****************************************************************************************************/

	/**
	 * This method rotates an image by the specified angle.
	 *
	 * @param srcFilename
	 *            the String path of the image to rotate
	 * @param destFilename
	 *            the String path to write the rotated image to
	 * @param angle
	 *            the angle to rotate in degrees
	 */
	public static void rotateImage(String srcFilename, String destFilename, double angle) {
		double sin = Math.abs(Math.sin(Math.toRadians(angle)));
		double cos = Math.abs(Math.cos(Math.toRadians(angle)));

		try {
			// A file ImageIO cannot decode gives null here, and nothing is then written.
			BufferedImage originalImage = ImageIO.read(new File(srcFilename));
			if (originalImage == null) {
				return;
			}
			int type = originalImage.getType() == 0 ? 2 : originalImage.getType();
			int w = originalImage.getWidth();
			int h = originalImage.getHeight();
			// At exactly 90 degrees width and height are simply swapped, which avoids sin/cos
			// rounding producing a size one pixel off; e.g. 300x200 at 45 degrees gives about
			// 353x353.
			int neww = angle == 90 ? h : (int) Math.floor(w * cos + h * sin);
			int newh = angle == 90 ? w : (int) Math.floor(h * cos + w * sin);

			BufferedImage img = new BufferedImage(neww, newh, type);
			Graphics2D g = img.createGraphics();

			// Translating by half the growth in each direction centres the original in the larger
			// canvas before it is rotated about its own centre.
			g.translate((neww - w) / 2.0, (newh - h) / 2.0);
			g.rotate(Math.toRadians(angle), w / 2.0, h / 2.0);
			g.drawRenderedImage(originalImage, null);
			g.dispose();

			writeImageToFile(img, destFilename);

		} catch (IOException e) {
				e.printStackTrace();
		}
	}

	/****************************************************************************************************
	 * Border images.
	 ****************************************************************************************************/

	/**
	 * This method analyzes a border image and returns the inscribed
	 * rectangle, that is, the area inside the border where text can flow.
	 *
	 * @param srcFilename
	 *            the String path of the border image to evaluate
	 * @return a Rectangle representing the clear area inside the border, or
	 *         null if the image could not be evaluated
	 */
	public static Rectangle findClearAreaInsideBorderImage(String srcFilename) {
		Rectangle result = null;
		if (FileUtils.fileExists(srcFilename)) {
			try {
				BufferedImage pic = ImageIO.read(new File(srcFilename));
				result = findClearAreaInsideBorderImage(pic);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * This method analyzes a border image and returns the inscribed
	 * rectangle, that is, the area inside the border where text can flow.
	 * The area starts at the centre of the image and grows while its edges
	 * stay the same color as the centre pixel.
	 *
	 * @param borderImage
	 *            the border image to evaluate
	 * @return a Rectangle representing the clear area inside the border, or
	 *         null if the image could not be evaluated
	 */
	public static Rectangle findClearAreaInsideBorderImage(BufferedImage borderImage) {
		Rectangle result = null;
		if (borderImage != null) {
		    int width = borderImage.getWidth();
		    int height = borderImage.getHeight();
		    if (width > 0 && height > 0) {
			    int xc = width / 2;
			    int yc = height / 2;
			    // we use x1/y1 as initial coordinates of inscribed rectangle
			    //   and x2/y2 as final coordinates
			    int x1, x2, y1, y2;
			    // sample the color in the middle of the image, since that's the
			    //   likeliest place for our text
			    int centreColor = borderImage.getRGB(xc, yc);
			    // but to start, let's find the largest rectangle we can find
			    //   inside the border, starting at the center
			    x1 = xc - 1;
			    x2 = xc + 1;
			    y1 = yc - 1;
			    y2 = yc + 1;
			    // maintain the height/width ratio of the image
			    float heightToWidthRatio = (float)height / width;
			    // index starts at 1 because the rectangle was already seeded at one pixel around
			    // the centre.
			    int index = 1;
			    // Each pass tests the ring one pixel outside the current rectangle; the bounds
			    // checks keep that ring inside the image so getRGB is never called out of range.
			    while (x1 > 0 && x2 < width - 1 && y1 > 0 && y2 < height - 1 
			    		&& isRectangleClear(borderImage, x1 - 1, x2 + 1, y1 - 1, y2 + 1, centreColor)) {
					// make our working area a little bigger
				    x1 = xc - index;
				    x2 = xc + index;
				    // The vertical step scales with height/width so the rectangle keeps the
				    // image's proportions; e.g. for 200x400 the ratio is 2.0, and index 5 gives x
				    // from xc-5 to xc+5 and y from yc-10 to yc+10.
				    y1 = yc - (int)(heightToWidthRatio * index);
				    y2 = yc + (int)(heightToWidthRatio * index);
				    index++;
			    }
			    // now extend each side of the rectangle as far as possible, as long as the
			    // line just outside that side is still clear
			    while (x1 > 0 && x2 < width - 1 && y1 > 0 && y2 < height - 1
			    		&& isLineClear(borderImage, x1, x2, y1 - 1, y1 - 1, centreColor)) {
			    	// expand the top
			    	y1--;
			    }
			    while (x1 > 0 && x2 < width - 1 && y1 > 0 && y2 < height - 1
			    		&& isLineClear(borderImage, x1, x2, y2 + 1, y2 + 1, centreColor)) {
			    	// expand the bottom
			    	y2++;
			    }
			    while (x1 > 0 && x2 < width - 1 && y1 > 0 && y2 < height - 1
			    		&& isLineClear(borderImage, x1 - 1, x1 - 1, y1, y2, centreColor)) {
			    	// expand the left
			    	x1--;
			    }
			    while (x1 > 0 && x2 < width - 1 && y1 > 0 && y2 < height - 1
			    		&& isLineClear(borderImage, x2 + 1, x2 + 1, y1, y2, centreColor)) {
			    	// expand the right
			    	x2++;
			    }
			    // x2 and y2 are inclusive, hence the +1; e.g. x1=10 and x2=19 give a width of 10.
			    int rectWidth = x2 - x1 + 1;
			    int rectHeight = y2 - y1 + 1;
			    result = new Rectangle(x1, y1, rectWidth, rectHeight);
		    }
		}
		return result;
	}

	/**
	 * This method cuts up a border image into smaller images. It cuts it up
	 * based on the boundary of an inner rectangle (which is used as the clear
	 * space where document content can be placed within the border). It then
	 * writes the border images for top, bottom, right, left, and 4 corners
	 * and adds each of them to the given BorderImages object.
	 *
	 * @param srcFilename
	 *            the String path of the image to evaluate
	 * @param destFilename
	 *            the String path of the BASE filename to use for the images.
	 *            Each image will be written to destFilename-position.ext,
	 *            where ext is png for all.
	 * @param innerRect
	 *            the Rectangle that represents the inner (usually clear)
	 *            portion of the image.
	 * @param images
	 *            the BorderImages object that will be filled in with the
	 *            images positions.
	 */
	public static void cutUpBorderImage(String srcFilename, String destFilename, Rectangle innerRect,
			BorderImages images) {
		if (FileUtils.fileExists(srcFilename) && innerRect != null) {
			try {
				// ImageIO.read returns null for a format it cannot decode, in which case nothing
				// is done.
				BufferedImage pic = ImageIO.read(new File(srcFilename));
				if (pic == null) {
					return;
				}
				int width = pic.getWidth();
				int height = pic.getHeight();
				if (width > 0 && height > 0) {
					int x1 = innerRect.x;
					int y1 = innerRect.y;
					int x2 = x1 + innerRect.width - 1;
					int y2 = y1 + innerRect.height - 1;
					// The detected rectangle is inset by 2 pixels on each side, so the corners and
					// edges grow inward and overlap the clear area slightly instead of cutting
					// into the border.
					int padding = 2; // amount to add to the shrunk rectangle to make sure we include the whole border
					int leftX = x1 + padding;
					// The left pieces run from x=0, so their width equals the inset left x; e.g.
					// innerRect.x=30 gives a left width of 32.
					int leftBorderWidth = leftX;
					// x2 is inclusive, so +1 places the right strip just past x2-padding; e.g.
					// image width 400 and x2=369 give rightBorderX 368 and width 32.
					int rightBorderX = x2 - padding + 1;
					int rightBorderWidth = width - rightBorderX;
					int topBorderHeight = y1 + padding;
					int bottomBorderY = y2 - padding + 1;
					int bottomBorderHeight = height - bottomBorderY;
					String dest = FileUtils.filenameWithoutExt(destFilename);
					// A square image is classed as portrait.
					ImageOrientation orient = height >= width ? ImageOrientation.PORTRAIT : ImageOrientation.LANDSCAPE;
					// top left corner
					writeBorderImageToFile(pic, dest, images, BorderPosition.TOP_LEFT, orient, 0, 0, leftBorderWidth, topBorderHeight);
					// top middle
					writeBorderImageToFile(pic, dest, images, BorderPosition.TOP, orient, leftX, 0, width - leftBorderWidth - rightBorderWidth, topBorderHeight);
					// top right corner
					writeBorderImageToFile(pic, dest, images, BorderPosition.TOP_RIGHT, orient, rightBorderX, 0, rightBorderWidth, topBorderHeight);
					// bottom left corner
					writeBorderImageToFile(pic, dest, images, BorderPosition.BOTTOM_LEFT, orient, 0, bottomBorderY, leftBorderWidth, bottomBorderHeight);
					// bottom middle
					writeBorderImageToFile(pic, dest, images, BorderPosition.BOTTOM, orient, leftX, bottomBorderY, width - leftBorderWidth - rightBorderWidth, bottomBorderHeight);
					// bottom right corner
					writeBorderImageToFile(pic, dest, images, BorderPosition.BOTTOM_RIGHT, orient, rightBorderX, bottomBorderY, rightBorderWidth, bottomBorderHeight);
					// left
					writeBorderImageToFile(pic, dest, images, BorderPosition.LEFT, orient, 0, topBorderHeight, leftBorderWidth, height - topBorderHeight - bottomBorderHeight);
					// right
					writeBorderImageToFile(pic, dest, images, BorderPosition.RIGHT, orient, rightBorderX, topBorderHeight, rightBorderWidth, height - topBorderHeight - bottomBorderHeight);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/****************************************************************************************************
	 * Miscellaneous.
	 ****************************************************************************************************/

	/**
	 * This method crops a portion of an image.
	 *
	 * @param srcFilename
	 *            the String path of the image to evaluate
	 * @param destFilename
	 *            the String path to write the cropped image to
	 * @param x
	 *            the integer x position of the left of the image to use in
	 *            the crop
	 * @param y
	 *            the integer y position of the top of the image to use in
	 *            the crop
	 * @param width
	 *            the integer width of the crop
	 * @param height
	 *            the integer height of the crop
	 */
	public static void cropImage(String srcFilename, String destFilename, int x, int y, int width, int height) {
		if (FileUtils.fileExists(srcFilename)) {
			try {
				BufferedImage pic = ImageIO.read(new File(srcFilename));
				if (pic == null) {
					return;
				}
                BufferedImage img = pic.getSubimage(x, y, width, height);
				writeImageToFile(img, destFilename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method writes a portion of the border image as a file. This is used
	 * by the cutUpBorderImage method to create the 8 separate border images
	 * from the main source border image.
	 *
	 * @param pic
	 *            the BufferedImage to evaluate
	 * @param dest
	 *            the String path of the image to write to
	 * @param images
	 *            the BorderImages object that will be updated with the new
	 *            image
	 * @param borderPosition
	 *            the position the border image represents
	 * @param orientation
	 *            the orientation of the original image
	 * @param x
	 *            the integer x position of the left of the image to write
	 * @param y
	 *            the integer y position of the top of the image to write
	 * @param width
	 *            the integer width of the image to write
	 * @param height
	 *            the integer height of the image to write
	 */
	private static void writeBorderImageToFile(BufferedImage pic, String dest, BorderImages images,
			BorderPosition borderPosition, ImageOrientation orientation, int x, int y, int width, int height) {
		// Pieces with no width or height, such as when the inset rectangle reaches the image edge,
		// are neither written nor added to images.
		if (width > 0 && height > 0) {
			BufferedImage img = pic.getSubimage(x, y, width, height);
			// Every piece is written as PNG whatever the source extension, and writeImageToFile
			// picks its format from that extension.
			String filename = dest + "-" + borderPosition.getText() + ".png";
			writeImageToFile(img, filename);
			images.add(filename, borderPosition, orientation, width, height);
		}
	}

	/**
	 * This method determines whether the edges of a rectangle in a
	 * BufferedImage are filled with the clear color. This is used to
	 * determine if a position is available to place our text.
	 *
	 * @param pic
	 *            the BufferedImage to evaluate
	 * @param x1
	 *            the integer x position of the left edge of the rectangle
	 * @param x2
	 *            the integer x position of the right edge of the rectangle
	 * @param y1
	 *            the integer y position of the top edge of the rectangle
	 * @param y2
	 *            the integer y position of the bottom edge of the rectangle
	 * @param clearColor
	 *            the color value considered to be clear
	 * @return true if the area is clear, false otherwise
	 */
	private static boolean isRectangleClear(BufferedImage pic, int x1, int x2, int y1, int y2, int clearColor) {
		return isLineClear(pic, x1, x2, y1, y1, clearColor) && // top
			isLineClear(pic, x1, x1, y1, y2, clearColor) && // left
			isLineClear(pic, x1, x2, y2, y2, clearColor) && // bottom
			isLineClear(pic, x2, x2, y1, y2, clearColor);   // right
	}

	/**
	 * This method determines whether a line (horizontal or vertical) of pixels
	 * in a BufferedImage is filled with the clear color. This is used by the
	 * isRectangleClear method.
	 *
	 * @param pic
	 *            the BufferedImage to evaluate
	 * @param fromX
	 *            the integer x position of the start of the line
	 * @param toX
	 *            the integer x position of the end of the line
	 * @param fromY
	 *            the integer y position of the start of the line
	 * @param toY
	 *            the integer y position of the end of the line
	 * @param clearColor
	 *            the color value considered to be clear
	 * @return true if the area is clear, false otherwise
	 */
	private static boolean isLineClear(BufferedImage pic, int fromX, int toX, int fromY, int toY, int clearColor) {
		final int TOLERANCE = 10;
		boolean result = true;
		for (int x = fromX; x <= toX; x++) {
			for (int y = fromY; y <= toY; y++) {
				// a line can be judged to be clear (or not) based on a color-tolerance percent
				// e.g., white text on an off-white border
				if (isColorDifferent(pic.getRGB(x, y), clearColor, TOLERANCE)) {
					result = false;
					// This break only leaves the inner loop; the outer loop keeps going over the
					// remaining columns, but the result stays false.
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * This method returns whether a pixel color is sufficiently different from a
	 * clear-color, based on a tolerance.  If the pixel color is a direct
	 * match, then we don't have to check the tolerance, as they can't be
	 * different:  otherwise, we compare the color's values using the tolerance
	 * percentage.  If either color component (RGB) value is different by more
	 * percentage than the tolerance passed in, then the colour should be
	 * judged as different.  A transparent pixel that doesn't match exactly is
	 * always judged as different.
	 *
	 * @return true if the pixel color is judged to be different from the reference color
	 */
	private static boolean isColorDifferent(int color1, int color2, int tolerance) {
		boolean result = false;

		// Identical ARGB values skip the tolerance test entirely, which is the only way two
		// transparent pixels can count as the same.
		if (color1 != color2) {
			// our colors aren't the same, but instead of looking for exact matches,
			//   we may find a pixel that is "close enough" color-wise
			if (isPixelColorTransparent(color1) || isPixelColorTransparent(color2)) {
				result = true;
			} else {
				// Color(int) ignores the alpha byte, so only RGB is compared once both pixels are
				// known to be non-transparent.
				Color c1 = new Color(color1);
				int r1 = c1.getRed();
				int g1 = c1.getGreen();
				int b1 = c1.getBlue();

				Color c2 = new Color(color2);
				int r2 = c2.getRed();
				int g2 = c2.getGreen();
				int b2 = c2.getBlue();

				if (r1 != r2) {
					// Each channel difference is taken as a fraction of 256 and compared with
					// tolerance/100; with the tolerance of 10 used here, a difference of 26 or
					// more in any one channel counts as different (26/256 is about 0.102), while
					// 25 does not.
					if (Math.abs((r1 - r2) / 256.0) > ((double)tolerance) / 100.0) {
						result = true;
					}
				}
				if (g1 != g2) {
					if (Math.abs((g1 - g2) / 256.0) > ((double)tolerance) / 100.0) {
						result = true;
					}
				}
				if (b1 != b2) {
					if (Math.abs((b1 - b2) / 256.0) > ((double)tolerance) / 100.0) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * This method determines whether a pixel color is totally transparent.
	 *
	 * @param pixelColor
	 *            the color value of the pixel in question
	 * @return true if the pixel is transparent, false otherwise
	 */
	private static boolean isPixelColorTransparent(int pixelColor) {
		// Arithmetic shift keeps the sign, so any alpha of 0x80 or above gives a negative value;
		// the result is 0 only when the top byte is exactly 0.
		return (pixelColor >> 24) == 0x00;
	}

	/**
	 * This method scales an image to a height given in dialog units, keeping
	 * its proportions.
	 *
	 * @param pic
	 *            the BufferedImage to evaluate
	 * @param dluY
	 *            the vertical dialog units to which the image will be scaled
	 * @param comp
	 *            the component on which the scaling will be based
	 * @return an ImageIcon for the scaled image
	 */
	public static ImageIcon getScaledIconImage(BufferedImage pic, int dluY, Component comp) {
		// the height the image should have (the width will change accordingly)
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int height = unitConverter.dialogUnitYAsPixel(dluY, comp);
		// A proportional width is taken from the pixel height that the dialog units convert to for
		// this component; e.g. a 40-pixel target on a 200x100 image gives width 80.
		float scale = (float) height / pic.getHeight();
		int width = (int) (pic.getWidth() * scale);
		Image scaledImage = pic.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
		return new ImageIcon(scaledImage);
	}

	/**
	 * This method fills in the transparent color pixels of a BufferedImage with
	 * a certain color.
	 *
	 * @param pic
	 *            the BufferedImage to evaluate
	 * @param color
	 *            the color value of the pixels to fill in
	 * @return the modified BufferedImage
	 */
	public static BufferedImage fillTransparentColorPixels(BufferedImage pic, int color) {
		// The result is always opaque RGB, so partially transparent pixels keep their colour but
		// lose their alpha.
		BufferedImage result = new BufferedImage(pic.getWidth(), pic.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < pic.getWidth(); x++) {
			for (int y = 0; y < pic.getHeight(); y++) {
				int rgb = pic.getRGB(x, y);
				if (isPixelColorTransparent(rgb)) {
					result.setRGB(x, y, color);
				} else {
					result.setRGB(x, y, rgb);
				}
			}
		}

		return result;
	}

	/**
	 * This method changes all pixels that are a certain color to another color.
	 *
	 * @param pic
	 *            the BufferedImage to evaluate
	 * @param fromColor
	 *            the color value of the pixels to change
	 * @param toColor
	 *            the color value to change all pixels to
	 * @return the modified BufferedImage
	 */
	public static BufferedImage changePixelColor(BufferedImage pic, int fromColor, int toColor) {
		BufferedImage result = new BufferedImage(pic.getWidth(), pic.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < pic.getWidth(); x++) {
			for (int y = 0; y < pic.getHeight(); y++) {
				int rgb = pic.getRGB(x, y);
				// The match is on the full ARGB value, so a pixel with the same RGB but a
				// different alpha is left unchanged; the output is opaque RGB.
				if (rgb == fromColor) {
					result.setRGB(x, y, toColor);
				} else {
					result.setRGB(x, y, rgb);
				}
			}
		}

		return result;
	}

	/**
	 * This method scans a BufferedImage to determine the largest radius of the
	 * design within the image. The radius is measured from the center of the
	 * image. It assumes the design occupies a circular shape within the image.
	 * 
	 * The color of the top-left pixel is taken as the background color.
	 * Starting at the distance from the centre to the corners, points on a
	 * circle are sampled; if any of them differs from the background color
	 * the design has been found, otherwise the radius is reduced and the
	 * circle sampled again.
	 *
	 * @param pic
	 *            the BufferedImage to evaluate
	 * @return an integer of the largest radius from the center containing any
	 *         pixel that differs from the background color
	 */

	public static int findRadiusOfDesignWithinImage(BufferedImage pic) {
		final int NUM_POINTS = 1000;
		boolean designFound = false;
		int imgWidth = pic.getWidth();
		int imgHeight = pic.getHeight();
		int centreX = imgWidth / 2;
		int centreY = imgHeight / 2;
		int backgroundColor = pic.getRGB(0,0);
		// Start at the distance from the centre to a corner, the farthest any pixel can be; e.g.
		// 200x100 gives centre (100,50) and radius 111.
		int radius = (int)(Math.sqrt(Math.pow(centreX, 2) + Math.pow(centreY, 2)));
		// If every sampled pixel matches the top-left colour, the loop runs down to 0 and 0 is
		// returned.
		while (designFound == false && radius > 0) {
			for (int i = 0; i < NUM_POINTS; i++) {
				// 1000 evenly spaced angles around the circle; at large radii neighbouring samples
				// are several pixels apart, so a thin feature between them can be missed at that
				// radius.
				double angle = Math.toRadians((i / (double) NUM_POINTS) * 360.0);
				int x = (int) (Math.cos(angle) * radius) + (centreX);
				int y = (int) (Math.sin(angle) * radius) + (centreY);
				// Points of the circle that fall outside the image (beyond the edges at large
				// radii) are skipped rather than read.
				if (x >= 0 && x < imgWidth && y >=0 && y < imgHeight) {
					int rgb = pic.getRGB(x, y);
					if (rgb != backgroundColor) {
						designFound = true;
						// The radius is bumped by one when the design is found, so the returned
						// value sits one pixel outside the first differing sample.
						radius += 1;
						break;
					}
				}
			}
			if (designFound == false) {
				radius -= 1;
			}
		}
		return radius;
	}

	/**
	 * This method determines whether or not an image is an animated gif,
	 * based on how many images exist in the gif.
	 * 
	 * @param imageFilename
	 *            the String path of the image to check
	 * 
	 * @return true if the image is an animated gif, false otherwise
	 */
	public static boolean isAnimatedGif(String imageFilename) {
		File f = new File(imageFilename);
		try {
			// try-with-resources closes the stream, and the finally below disposes the reader; the
			// stream is null if ImageIO finds no stream provider, and that case is not checked.
			try (ImageInputStream stream = ImageIO.createImageInputStream(f)) {
				Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("gif");
				if (!it.hasNext()) {
					// no GIF reader available
					return false;
				}

				ImageReader r = it.next();
				try {
					r.setInput(stream, false, false);
					// Passing true makes the reader scan the whole file to count frames; more than
					// one frame counts as animated.
					return r.getNumImages(true) > 1;
				} finally {
					r.dispose(); // always release native resources
				}
			}
		} catch (IOException ioe) {
			// unreadable files (non-GIFs, corrupt GIFs, etc.) are non-animated
			return false;
		}
	}

	/**
	 * Returns the color of the top-left pixel (0,0) of an image as a
	 * {@link java.awt.Color}, including any embedded alpha channel. Supported
	 * formats are those that Java can decode out of the box (PNG, JPEG, GIF,
	 * BMP). SVG images are <em>not</em> supported.
	 *
	 * @param filename Path to the image file.
	 * @return The pixel color, or {@code null} if the image could not be read
	 *         (unsupported format, I/O problems, etc.).
	 */
	public static Color getTopLeftPixelColor(String filename) {
		return getTopLeftPixelColor(Path.of(filename));
	}

	// private helper
	private static Color getTopLeftPixelColor(Path path) {
		Color color = null;

		try {
			BufferedImage img = ImageIO.read(path.toFile());
			if (img == null) {
				throw new IOException("Unsupported or unreadable image: " + path);
			}
			if (img.getWidth() <= 0 || img.getHeight() <= 0) {
				throw new IOException("Image has invalid dimensions: " + path);
			}

			int argb = img.getRGB(0, 0);      // ARGB 32-bit packed value
			color = new Color(argb, true);    // include alpha channel
		} catch (Exception e) {
			e.printStackTrace();
		}

		return color;
	}

	/**
	 * Converts a {@link Color} to an HTML hexadecimal string.
	 *
	 * @param c The color to convert.
	 * @return A string of the form "#RRGGBB", or {@code null} if {@code c} is null.
	 */
	public static String getHtmlColorString(Color c) {
		if (c == null) {
			return null;
		}
		// Alpha is dropped; only the RGB channels are written.
		return String.format(
				"#%02X%02X%02X",
				c.getRed(),
				c.getGreen(),
				c.getBlue()
		);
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
}
