/*
 * Keeps an ordered list of Video entries with lookup, default id generation and a snapshot that
 * can be saved and restored. A new entry's id is "V" plus a number that starts at the list size
 * plus mStartIndexOffset and rises past ids already matched by getVideo. saveState copies each
 * entry through Video's copy constructor, so edits made afterwards can be undone with
 * restoreState.
 */
package org.renvaren.app.lib.common.video;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Videos extends ArrayList<Video> {
    private Videos mSavedVideos;
    private int mStartIndexOffset = 1;

    public Video add() {
        Video video = new Video();
        // Example: offset 1 and existing ids V1 and V3 give a start of 3; V3 is taken, so the new
        // video gets V4.
        video.setId(getDefaultId(size() + mStartIndexOffset));
        add(video);
        return video;
    }

    public void copyFrom(Videos videos) {
        // A null source just empties the list, so restoreState before any saveState clears it.
        clear();
        if (videos != null) {
            for (Video srcVideo : videos) {
                Video destVideo = new Video(srcVideo);
                add(destVideo);
            }
        }
    }

    public Video getVideo(String id) {
        Video result = null;
        for (Video video : this) {
            boolean found = false;
            // Compares case-insensitively against the id, or else the video file name without its
            // path; the online URL is tried whenever neither matched. The first match in list
            // order wins.
            if (video.hasId() && video.getId().equalsIgnoreCase(id)) {
                found = true;
            } else if (video.hasVideoFilename()) {
                String filename = StringUtils.filenameWithoutPath(video.getVideoFilename());
                if (filename.equalsIgnoreCase(id)) {
                    found = true;
                }
            } if (!found && video.hasOnlineVideoUrl() && video.getOnlineVideoUrl().equalsIgnoreCase(id)) {
                found = true;
            }
            if (found) {
                result = video;
                break;
            }
        }
        return result;
    }

    public boolean hasVideo(String id) {
        Video image = getVideo(id);
        return (image != null);
    }

    private String getDefaultId(int suffixNumber) {
        int number = suffixNumber;
        String id;
        while (hasVideo(id = "V" + number)) {
            number += 1;
        }

        return id;
    }

    public int getStartIndexOffset() {
        return mStartIndexOffset;
    }

    public void setStartIndexOffset(int value) {
        mStartIndexOffset = value;
    }

    public void setSaved(boolean value) {
        for (Video video : this) {
            video.setSaved(value);
        }
    }

    public void saveState() {
        mSavedVideos = new Videos();
        mSavedVideos.copyFrom(this);
    }

    public void restoreState() {
        copyFrom(mSavedVideos);
    }

    /**
     * Names are stripped of their paths and may repeat when videos share files.
     */
    public List<String> getUsedFilenames() {
        List<String> filenames = new ArrayList<String>();
        for (Video video : this) {
            if (video.hasThumbnailFilename()) {
                filenames.add(StringUtils.filenameWithoutPath(video.getThumbnailFilename()));
            }
            if (video.hasVideoFilename()) {
                filenames.add(StringUtils.filenameWithoutPath(video.getVideoFilename()));
            }
        }
        return filenames;
    }

    public boolean hasHlsVideo() {
        boolean hasHls = false;
        for (Video video : this) {
            // Gospel film videos also count as HLS here.
            if (video.isOnlineHlsVideo() || video.isGospelFilmVideo()) {
                hasHls = true;
                break;
            }
        }
        return hasHls;
    }
}
