/*
 * Keeps thumbnail icons in a process-wide LRU cache keyed by name plus last-modified time, so a
 * file that has changed misses under its new key. Icons are held through soft references, which
 * the garbage collector may clear. The estimated bytes live in a parallel SIZES map so the running
 * total stays right after that happens. The public methods get, put, invalidateForBase and
 * clearAll run under one lock, and get and put first drop cleared entries. put then evicts least
 * recently used entries until the total is at most 64 MB.
 */
package org.renvaren.app.builder.common.images;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class ImageThumbnailCache {
	private static final long MAX_CACHE_MB = 64L;
	private static final long MAX_CACHE_BYTES = MAX_CACHE_MB * 1024L * 1024L;
	private static final Object LOCK = new Object();
	/**
	 * Equals the sum of the SIZES values; every CACHE insertion or removal must adjust it in step.
	 */
	private static long currentSizeBytes = 0L;
	private static final LinkedHashMap<String, SoftReference<ImageIcon>> CACHE =
	    new LinkedHashMap<String, SoftReference<ImageIcon>>(128, 0.75f, true) {
	    	@Override
			protected boolean removeEldestEntry(Map.Entry<String, SoftReference<ImageIcon>> eldest) {
				// don't remove here; handle capacity separately
	    		return false;
			}
	};
	// The estimated bytes of each entry, kept apart from its icon, so an entry still subtracts its
	// bytes once the collector has cleared the icon.
	private static final Map<String, Long> SIZES = new HashMap<>();
	/**
	 * A grey 48 px rounded tile with a border, a dot and a triangle, built once when the class
	 * loads.
	 */
	public static final ImageIcon PLACEHOLDER_ICON = makePlaceholderIcon();
	
	private static ImageIcon makePlaceholderIcon() {
		int size = 48;
		int arc = 6;
		int border = 2;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(235, 235, 235));
		g.fillRoundRect(0, 0, size, size, arc, arc);
		g.setColor(new Color(200, 200, 200));
		g.setStroke(new BasicStroke(border));
		g.drawRoundRect(border/2, border/2, size - border, size - border, arc, arc);
		g.setColor(new Color(160, 160, 160));
		g.fillOval(size/3, size/4, size/8, size/8);
		int[] x1 = { size/6, size/2, size - size/6 };
		int[] y1 = { (int)(size*0.7), (int)(size*0.4), (int)(size*0.7) };
		g.fillPolygon(x1, y1, 3);
		g.dispose();
		return new ImageIcon(img);
	}
	
	/**
	 * Returns null on a miss or when the icon was cleared; a hit counts as an access and moves the
	 * entry to the most recent end.
	 */
	public static ImageIcon get(String thumbName, long lastModified) {
		String key = makeKey(thumbName, lastModified);
		synchronized (LOCK) {
			cleanupClearedReferences();
			SoftReference<ImageIcon> ref = CACHE.get(key);
			if (ref == null) {
				return null;
			}
			ImageIcon icon = ref.get();
			// The reference can be cleared after the sweep above, so this case still removes the
			// entry together with its bytes.
			if (icon == null) {
				CACHE.remove(key);
				currentSizeBytes -= SIZES.remove(key);
				return null;
			}
			return icon;
		}
	}
	
	public static void put(String thumbName, long lastModified, ImageIcon icon) {
		String key = makeKey(thumbName, lastModified);
		// The size is estimated outside the lock because it reads only the icon.
		long sizeBytes = estimateIconSize(icon);
		synchronized (LOCK) {
			cleanupClearedReferences();
			// replace any existing entry; adjust size
			SoftReference<ImageIcon> existing = CACHE.remove(key);
			if (existing != null) {
				currentSizeBytes -= SIZES.remove(key);
			}
			CACHE.put(key, new SoftReference<>(icon));
			SIZES.put(key, sizeBytes);
			currentSizeBytes += sizeBytes;
			// An icon larger than the whole budget first evicts every older entry and then itself,
			// since the loop runs until the total fits or the map is empty.
			evictIfNeeded();
		}
	}
	
	/**
	 * Evicts from the least recently used end until within budget.
	 */
	private static void evictIfNeeded() {
		// Sweeping first drops cleared entries and their bytes, so live thumbnails are not evicted
		// for space already freed.
		cleanupClearedReferences();
		while (currentSizeBytes > MAX_CACHE_BYTES && !CACHE.isEmpty()) {
			Map.Entry<String, SoftReference<ImageIcon>> eldest = CACHE.entrySet().iterator().next();
			currentSizeBytes -= SIZES.remove(eldest.getKey());
			CACHE.remove(eldest.getKey());
		}
	}
	
	/**
	 * invalidateForBase matches this "name#time" form to drop every version of a name.
	 */
	private static String makeKey(String thumbName, long lastModified) {
		return thumbName + "#" + lastModified;
	}
	
	/**
	 * Counts 4 bytes per pixel, so a 100×80 icon is estimated at 32,000 bytes.
	 */
	private static long estimateIconSize(ImageIcon icon) {
		Image img = icon.getImage();
		if (img instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage) img;
			return (long) bi.getWidth() * (long) bi.getHeight() * 4L;
		}
		return (long) icon.getIconWidth() * (long) icon.getIconHeight() * 4L;
	}
	
	/**
	 * Removes every cached version of a name regardless of timestamp: base "a.png" drops
	 * "a.png#100" and "a.png#200" but not "a.png.bak#100".
	 */
	public static void invalidateForBase(String base) {
		synchronized (LOCK) {
			Iterator<Map.Entry<String, SoftReference<ImageIcon>>> it = CACHE.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, SoftReference<ImageIcon>> e = it.next();
				if (e.getKey().startsWith(base + "#")) {
					currentSizeBytes -= SIZES.remove(e.getKey());
					it.remove();
				}
			}
		}
	}
	
	public static void clearAll() {
		synchronized (LOCK) {
			CACHE.clear();
			SIZES.clear();
			currentSizeBytes = 0L;
		}
	}
	
	/**
	 * Removes entries whose icons the garbage collector has reclaimed, with their recorded bytes.
	 */
	private static void cleanupClearedReferences() {
		// Must run with LOCK held; each caller (get, put and evictIfNeeded through put) calls it
		// inside the lock.
		Iterator<Map.Entry<String, SoftReference<ImageIcon>>> it = CACHE.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SoftReference<ImageIcon>> e = it.next();
			ImageIcon icon = e.getValue().get();
			if (icon == null) {
				currentSizeBytes -= SIZES.remove(e.getKey());
				it.remove();
			}
		}
	}
}
