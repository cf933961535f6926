package org.renvaren.app.lib.dictionary.contribution;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Helpers for the audio/photo files referenced by queued contributions. Also holds the size
 * limits for contribution uploads.
 */
public final class ContributionMedia {

    /**
     * Maximum total package size per upload.
     */
    public static final long MAX_PACKAGE_BYTES = 20 * 1024 * 1024;

    /** Approximate per-item JSON size, counted against the package budget along with the media. */
    private static final long ITEM_JSON_BYTES = 8192;

    private ContributionMedia() {
    }

    /**
     * @param contributionId the id of the contribution whose draft file is being created
     * @param extension the media file extension, e.g. ".m4a"
     * @return a filename for a just-recorded draft, made of the contribution id and a random suffix
     */
    public static String createDraftFilename(String contributionId, String extension) {
        // Eight hex characters taken from a random UUID keep successive drafts of one contribution
        // apart, for example "id-1a2b3c4d.m4a".
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        return contributionId + "-" + suffix + extension;
    }

    /**
     * @return the media filenames (audio, photo) referenced by a contribution; null-safe.
     */
    public static List<String> getMediaFilenames(Contribution contribution) {
        List<String> result = new ArrayList<>();

        if (contribution != null) {
            if (contribution.hasAudio()) {
                result.add(contribution.getAudioFilename());
            }
            if (contribution.hasPhoto()) {
                result.add(contribution.getPhotoFilename());
            }
        }

        return result;
    }

    /**
     * @return true when {@code filename} is non-blank and not referenced by the saved
     *     contribution.
     */
    public static boolean isDraftFilename(Contribution saved, String filename) {
        // A null saved contribution references nothing, so any non-blank name counts as a draft.
        return StringUtils.isNotBlank(filename)
            && !getMediaFilenames(saved).contains(filename);
    }

    /**
     * @return the files referenced by the saved contribution but no longer by the updated one
     *     (audio/photo replaced or removed), which are now unreferenced.
     */
    public static List<String> getUnusedFilenames(Contribution saved, Contribution updated) {
        List<String> result = new ArrayList<>();
        List<String> used = getMediaFilenames(updated);
        for (String filename : getMediaFilenames(saved)) {
            // A file still referenced by the updated contribution is kept, even if it moved
            // between the audio and photo slots.
            if (!used.contains(filename)) {
                result.add(filename);
            }
        }

        return result;
    }

    /**
     * @return copies of the contributions with media files that no longer exist in
     *     {@code mediaDir} stripped (and recorded in {@code missingMedia}).
     */
    public static List<Contribution> withAvailableMedia(List<Contribution> contributions,
            File mediaDir, List<String> missingMedia) {
        List<Contribution> result = new ArrayList<>();

        for (Contribution contribution : contributions) {
            // Works on copies so the queued contributions keep their media references.
            Contribution copy = contribution.copy();

            if (copy.hasAudio()
                    && !new File(mediaDir, copy.getAudioFilename()).isFile()) {
                missingMedia.add(copy.getAudioFilename());
                copy.setAudioFilename("");
                copy.setAudioDurationMs(0);
                // Duration and waveform are cleared along with the audio file so no stale metadata
                // remains.
                copy.setAudioWaveform(null);
            }

            if (copy.hasPhoto()
                    && !new File(mediaDir, copy.getPhotoFilename()).isFile()) {
                missingMedia.add(copy.getPhotoFilename());
                copy.setPhotoFilename("");
            }

            result.add(copy);
        }

        return result;
    }

    /**
     * @return the next prefix of {@code pending} that fits within {@code maxBytes}, always at
     *     least one item when {@code pending} is non-empty. Item cost is its json size plus its
     *     media files' sizes; anything beyond the prefix is left for a later batch.
     */
    public static List<Contribution> getNextBatch(List<Contribution> pending, File mediaDir,
            long maxBytes) {
        List<Contribution> result = new ArrayList<>();

        long total = 0;
        for (Contribution contribution : pending) {
            long size = ITEM_JSON_BYTES;
            for (String filename : getMediaFilenames(contribution)) {
                // File.length() returns 0 for a missing file, so such an item costs only its JSON
                // allowance.
                size += new File(mediaDir, filename).length();
            }

            // The first item is always taken even if it alone exceeds maxBytes; otherwise an
            // oversized item would block the queue forever. For example, with a 20 MiB limit,
            // items costing 12 MiB, 10 MiB and 1 MiB give a batch of only the first, because the
            // batch stops at the first item that does not fit and later smaller items wait.
            if (!result.isEmpty() && (total + size > maxBytes)) {
                break;
            }

            result.add(contribution);
            total += size;
        }

        return result;
    }
}
