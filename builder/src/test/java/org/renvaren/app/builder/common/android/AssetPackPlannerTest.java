package org.renvaren.app.builder.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Planning the install-time asset packs of an app bundle: files leave the base module tier by
 * tier until it fits, and packs are split at about 1 GB.
 */
public class AssetPackPlannerTest {

	private static final long MB = 1024L * 1024L;

	/**
	 * Arguments alternate path and size in MB. The LinkedHashMap keeps them in the order given.
	 * Sizes must be int literals, because the cast to Integer would fail on a Long.
	 */
	private static Map<String, Long> tier(Object... pathsAndSizesMb) {
		Map<String, Long> files = new LinkedHashMap<>();
		for (int i = 0; i < pathsAndSizesMb.length; i += 2) {
			files.put((String) pathsAndSizesMb[i], ((Integer) pathsAndSizesMb[i + 1]) * MB);
		}
		return files;
	}

	@Test
	public void assetsThatFitNeedNoPacks() {
		long max = AssetPackPlanner.getMaxBaseAssetsSize(false);
		// The total equals the base limit, so the base already fits and nothing moves to a pack.
		List<AssetPackPlanner.AssetPack> packs = AssetPackPlanner.plan(max, max, Arrays.asList(tier("audio/a.mp3", 50)));
		assertTrue(packs.isEmpty());
	}

	@Test
	public void filesLeaveTierByTierUntilBaseFits() {
		long max = 100 * MB;
		List<Map<String, Long>> tiers = Arrays.asList(
				tier("audio/1.mp3", 600, "audio/2.mp3", 600, "audio/3.mp3", 50),
				tier("video/1.mp4", 300));
		// Of 1600 MB, all three audio files and the video (1550 MB) must go for the base to fit 100 MB.
		List<AssetPackPlanner.AssetPack> packs = AssetPackPlanner.plan(1600 * MB, max, tiers);
		// The 1550 MB that leave the base split at about 1 GB: 600 MB alone, then 600 + 50 + 300 =
		// 950 MB.
		assertEquals(2, packs.size());
		assertEquals(Arrays.asList("audio/1.mp3"), packs.get(0).getFiles());
		assertEquals(Arrays.asList("audio/2.mp3", "audio/3.mp3", "video/1.mp4"), packs.get(1).getFiles());
		// The second pack records how many of its files came from each tier: 2 from the audio
		// tier, 1 from the video tier.
		assertEquals(Integer.valueOf(2), packs.get(1).getTierFileCounts().get(0));
		assertEquals(Integer.valueOf(1), packs.get(1).getTierFileCounts().get(1));
		assertEquals(1550 * MB, AssetPackPlanner.getTotalSize(packs));
		assertEquals("assetPacks = [\":asset_pack_1\", \":asset_pack_2\"]", AssetPackPlanner.getAppAssetPacksLine(packs));
	}
}
