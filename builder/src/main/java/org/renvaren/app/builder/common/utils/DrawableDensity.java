/*
 * Maps each density bucket to its lowercase text label and picks a bucket from a pixel size. A
 * static table, built once from every constant, gives the reverse lookup from text. Two threshold
 * ladders, one for app icons and one for notification icons, test the largest size first, so the
 * first match wins and anything below the last step falls to LDPI.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Dimension;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DrawableDensity {
    LDPI("ldpi"), MDPI("mdpi"), HDPI("hdpi"), XHDPI("xhdpi"), XXHDPI("xxhdpi"), XXXHDPI("xxxhdpi"), WEB("web");

    /**
     * Filled by the static block below with each constant's text as key, so fromString matches
     * only exact lowercase spellings such as "xhdpi".
     */
    private static final Map<String, DrawableDensity> lookup = new HashMap<>();
    static {
        for (DrawableDensity t : EnumSet.allOf(DrawableDensity.class))
            lookup.put(t.getText(), t);
    }

    private final String text;

    DrawableDensity(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static DrawableDensity fromString(String text) {
        // A null argument returns null without touching the map, and unknown text also returns
        // null.
        return text != null ? lookup.get(text) : null;
    }

    /**
     * Get appropriate drawable density for the icon dimension
     * 
     * @param dim
     * @return DrawableDensity
     */
    public static DrawableDensity getDrawableDensityFromIconDimension(Dimension dim) {
        DrawableDensity result;
        int width = dim.width;
        int height = dim.height;
        // Both sides must reach a threshold, so the smaller side decides; 600x100 fails the 512,
        // 192 and 144 steps and lands on XHDPI at 96.
        if (width >= 512 && height >= 512) {
            result = WEB;
        } else if (width >= 192 && height >= 192) {
            result = XXXHDPI;
        } else if (width >= 144 && height >= 144) {
            result = XXHDPI;
        } else if (width >= 96 && height >= 96) {
            result = XHDPI;
        } else if (width >= 72 && height >= 72) {
            result = HDPI;
        } else if (width >= 48 && height >= 48) {
            result = MDPI;
        } else {
            result = LDPI;
        }
        return result;
    }

    /**
     * Get appropriate drawable density for the notification icon dimension
     * 
     * @param dim
     * @return DrawableDensity
     */
    public static DrawableDensity getDrawableDensityFromNotificationIconDimension(Dimension dim) {
        DrawableDensity result;
        int width = dim.width;
        int height = dim.height;
        // Each threshold is half the app-icon one and there is no WEB step, so a 512x512
        // notification icon gives XXXHDPI.
        if (width >= 96 && height >= 96) {
            result = XXXHDPI;
        } else if (width >= 72 && height >= 72) {
            result = XXHDPI;
        } else if (width >= 48 && height >= 48) {
            result = XHDPI;
        } else if (width >= 36 && height >= 36) {
            result = HDPI;
        } else if (width >= 24 && height >= 24) {
            result = MDPI;
        } else {
            result = LDPI;
        }

        return result;
    }
}
