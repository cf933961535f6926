package org.renvaren.app.lib.common.media;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Media Image Collection class.
 */
public class MediaImages extends ArrayList<MediaImage> {
    public void add(String imageFilename) {
        add(imageFilename, 0);
    }

    public void add(String imageFilename, int duration) {
        MediaImage img = new MediaImage();
        img.setImageFilename(imageFilename);
        img.setDuration(duration);
        add(img);
    }

    /**
     * For use with FFmpeg Concat Muxer.
     * @return image list
     */
    public List<String> getImageListForConcatMuxer() {
        List<String> imageList = new ArrayList<String>();

        if (!isEmpty()) {
            // English locale always uses "." as decimal separator.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            // At most two decimals, so 1234 ms becomes "1.23".
            DecimalFormat df = new DecimalFormat("#.##", otherSymbols);

            // Get list of images
            for (MediaImage img: this) {
                imageList.add("file '" + img.getImageFilename() + "'");
                imageList.add("duration " + df.format(img.getDuration() / 1000.0F));
            }

            // Add last image again
            imageList.add("file '" +  get(size()-1).getImageFilename() + "'");
        }

        return imageList;
    }
}
