/*
 * Keeps two lazily created collections, image filenames and Video items, that callers fill through
 * add methods returning each item's index and later read by that index. clear empties both without
 * dropping them.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;

public class CommonLinks {

    public void clear() {
        clearImages();
        clearVideos();
    }

    // Images

    private List<String> mImages = null;

    public int addImage(String filename) {
        getImages().add(filename);
        // getImages() above creates mImages if needed; the third image added returns index 2.
        return mImages.size() - 1;
    }

    public List<String> getImages() {
        if (mImages == null) {
            mImages = new ArrayList<String>();
        }
        return mImages;
    }

    public String getImage(int index) {
        // Returns "" instead of throwing when no image was ever added or the index is past the
        // end.
        return (mImages != null && index < mImages.size() ? mImages.get(index) : "");
    }

    public void clearImages() {
        if (mImages != null) {
            mImages.clear();
        }
    }

    // Videos

    private Videos mVideos = null;

    public int addVideo(Video video) {
        getVideos().add(video);
        // Same indexing as addImage.
        return mVideos.size() - 1;
    }

    public Videos getVideos() {
        if (mVideos == null) {
            mVideos = new Videos();
        }
        return mVideos;
    }

    public void clearVideos() {
        if (mVideos != null) {
            mVideos.clear();
        }
    }
}
