/*
 * An image placed at one border position for one screen orientation, with its file name and size
 * passed on to Image.
 */
package org.renvaren.app.lib.common.config;

public class BorderImage extends Image {
    private BorderPosition mPosition;
    private ImageOrientation mOrientation;

    public BorderImage(String filename, BorderPosition borderPosition,
                       ImageOrientation orientation, int width, int height) {
        super(filename, width, height);
        mPosition = borderPosition;
        mOrientation = orientation;
    }

    /**
     * Builds an entry with an empty file name and zero width and height, leaving only position and
     * orientation set.
     */
    public BorderImage(BorderPosition borderPosition, ImageOrientation orientation) {
        super("", 0, 0);
        mPosition = borderPosition;
        mOrientation = orientation;
    }

    public BorderPosition getPosition() {
        return mPosition;
    }

    public void setPosition(BorderPosition position) {
        mPosition = position;
    }

    public ImageOrientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(ImageOrientation orientation) {
        mOrientation = orientation;
    }

}
