package org.renvaren.app.builder.common.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.renvaren.app.builder.common.utils.FileUtils;

/**
 * Plans the install-time asset packs of an Android app bundle: when the assets are too big for
 * the base module, files are taken from the candidate tiers, in tier order, into packs until the
 * base module fits; each pack holds at most about 1 GB. Also moves the files into the pack
 * modules and gives the gradle lines that declare them.
 */
public class AssetPackPlanner {

	private static final long MB = 1024L * 1024L;
	/** Google Play's limit for the base module. */
	private static final long BASE_MODULE_LIMIT = 200 * MB;
	/** Room kept in the base module for code and resources. */
	private static final long BASE_MODULE_MARGIN = 20 * MB;
	/** Room taken in the base module by GeckoView. */
	private static final long GECKOVIEW_SIZE = 150 * MB;
	/** The most put in one pack, below Google Play's limit of 1.5 GB per pack. */
	private static final long MAX_PACK_SIZE = 1024 * MB;
	private static final String PACK_NAME_PREFIX = "asset_pack_";

	/**
	 * An asset pack: its name, the files in it (relative to the assets folder) and how many of them
	 * came from each candidate tier.
	 */
	public static class AssetPack {
		private final String mName;
		private final List<String> mFiles = new ArrayList<>();
		/**
		 * Kept in tier order.
		 */
		private final Map<Integer, Integer> mTierFileCounts = new TreeMap<>();
		private long mSize;

		public AssetPack(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		public List<String> getFiles() {
			return mFiles;
		}

		public long getSize() {
			return mSize;
		}

		public Map<Integer, Integer> getTierFileCounts() {
			return mTierFileCounts;
		}

		void addFile(String relativePath, long size, int tier) {
			mFiles.add(relativePath);
			mSize += size;
			mTierFileCounts.merge(tier, 1, Integer::sum);
		}
	}

	/**
	 * The most the assets in the base module may total.
	 */
	public static long getMaxBaseAssetsSize(boolean geckoViewUsed) {
		// 200 - 20 = 180 MB; with GeckoView, 180 - 150 = 30 MB.
		long max = BASE_MODULE_LIMIT - BASE_MODULE_MARGIN;
		return geckoViewUsed ? max - GECKOVIEW_SIZE : max;
	}

	/**
	 * The size in bytes of all the files in the folder and below it.
	 */
	public static long getFolderSize(String dir) {
		Path path = Paths.get(dir);
		if (!Files.isDirectory(path)) {
			return 0;
		}
		try (Stream<Path> files = Files.walk(path)) {
			// Sizes are in bytes. A missing or unreadable folder gives 0.
			return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * The files in the folder and below it, relative to the assets folder, with "/" between
	 * folder names, in name order.
	 */
	public static List<String> getRelativeFilePaths(String assetsDir, String folder) {
		Path assets = Paths.get(assetsDir).toAbsolutePath().normalize();
		Path dir = assets.resolve(folder).normalize();
		if (!Files.isDirectory(dir)) {
			return new ArrayList<>();
		}
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile)
					.map(p -> assets.relativize(p.toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/'))
					.sorted()
					.collect(Collectors.toList());
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}

	/**
	 * Chooses the files to move into packs. Nothing is moved when the assets fit in the base
	 * module; otherwise files are taken tier by tier, in order, until they do.
	 *
	 * @param totalAssetsSize the size of all the assets
	 * @param maxBaseAssetsSize the most the assets left in the base module may total
	 * @param candidateTiers for each tier, its files (relative to the assets folder) and sizes
	 * @return the packs, empty when none is needed
	 */
	public static List<AssetPack> plan(long totalAssetsSize, long maxBaseAssetsSize, List<Map<String, Long>> candidateTiers) {
		List<AssetPack> packs = new ArrayList<>();
		long baseSize = totalAssetsSize;
		AssetPack current = null;
		// Tiers after the one that makes the base fit are left alone. When every candidate is
		// taken, the packs are returned even if the base is still over.
		for (int tier = 0; tier < candidateTiers.size() && baseSize > maxBaseAssetsSize; tier++) {
			// Files are taken in the map's own iteration order, so the caller's map decides which
			// go first.
			for (Map.Entry<String, Long> file : candidateTiers.get(tier).entrySet()) {
				// Stops partway through a tier once the base fits.
				if (baseSize <= maxBaseAssetsSize) {
					break;
				}
				long size = file.getValue();
				// An empty pack always takes the file, so a single file over MAX_PACK_SIZE gets a
				// pack of its own above the limit. With a 600 MB pack, a 500 MB file starts a new
				// pack.
				if (current == null || (current.getSize() > 0 && current.getSize() + size > MAX_PACK_SIZE)) {
					// Numbered from 1: asset_pack_1, asset_pack_2, and so on.
					current = new AssetPack(PACK_NAME_PREFIX + (packs.size() + 1));
					packs.add(current);
				}
				current.addFile(file.getKey(), size, tier);
				baseSize -= size;
			}
		}
		return packs;
	}

	public static long getTotalSize(List<AssetPack> packs) {
		long total = 0;
		for (AssetPack pack : packs) {
			total += pack.getSize();
		}
		return total;
	}

	/**
	 * Moves each pack's files from the assets folder to the assets of the pack's module
	 * (&lt;project&gt;/&lt;pack&gt;/src/main/assets), keeping their relative paths.
	 */
	public static void moveFilesToPacks(String assetsDir, String projectDir, List<AssetPack> packs) {
		for (AssetPack pack : packs) {
			String packAssetsDir = FileUtils.fileSep(projectDir, pack.getName(), "src", "main", "assets");
			for (String relativePath : pack.getFiles()) {
				// Stored with "/"; turned back into the local separator for the file system.
				String localPath = relativePath.replace('/', File.separatorChar);
				FileUtils.move(FileUtils.fileSep(assetsDir, localPath), FileUtils.fileSep(packAssetsDir, localPath));
			}
		}
	}

	/**
	 * The build.gradle of a pack module: an install-time asset pack.
	 */
	public static List<String> getPackBuildGradleLines(AssetPack pack) {
		List<String> lines = new ArrayList<>();
		lines.add("plugins {");
		lines.add("    id 'com.android.asset-pack'");
		lines.add("}");
		lines.add("");
		lines.add("assetPack {");
		// Must match the module name used in settings.gradle and in assetPacks.
		lines.add("    packName = \"" + pack.getName() + "\"");
		lines.add("    dynamicDelivery {");
		lines.add("        deliveryType = \"install-time\"");
		lines.add("    }");
		lines.add("}");
		return lines;
	}

	/**
	 * The settings.gradle lines that include the pack modules.
	 */
	public static List<String> getSettingsGradleLines(List<AssetPack> packs) {
		List<String> lines = new ArrayList<>();
		for (AssetPack pack : packs) {
			lines.add("include ':" + pack.getName() + "'");
		}
		return lines;
	}

	/**
	 * The line of the app's android block that names its asset packs.
	 */
	public static String getAppAssetPacksLine(List<AssetPack> packs) {
		List<String> names = new ArrayList<>();
		for (AssetPack pack : packs) {
			// A Gradle project path, hence the leading colon.
			names.add("\":" + pack.getName() + "\"");
		}
		return "assetPacks = [" + String.join(", ", names) + "]";
	}

	/**
	 * The Gradle heap (in MB) needed to sign the packs: 2048 MB, or 1024 MB more than the largest
	 * pack when that is more.
	 */
	public static long getMinGradleHeapSizeMb(List<AssetPack> packs) {
		long largest = 0;
		for (AssetPack pack : packs) {
			largest = Math.max(largest, pack.getSize());
		}
		// Integer division rounds the size down. A 1000 MB pack gives 2024 MB, so 2048 MB; a 1100
		// MB single-file pack gives 2124 MB.
		return Math.max(2048, largest / MB + 1024);
	}
}
