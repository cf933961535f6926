/*
 * Plain holder for one SMIL par entry: a text source, an audio source, and clip begin and end
 * times in milliseconds, which default to zero. EpubSmil creates these in addItem and converts the
 * times to seconds when it writes them.
 */
package org.renvaren.app.lib.common.writer.epub;

public class EpubSmilItem {
    public EpubSmilItem() {
    }

    public String getTextSource() {
        return mTextSource;
    }
    public void setTextSource(String textSource) {
        mTextSource = textSource;
    }
    private String mTextSource;

    public String getAudioSource() {
        return mAudioSource;
    }
    public void setAudioSource(String audioSource) {
        mAudioSource = audioSource;
    }
    private String mAudioSource;

    public int getClipBegin() {
        return mClipBegin;
    }
    public void setClipBegin(int msec) {
        mClipBegin = msec;
    }
    private int mClipBegin;

    public int getClipEnd() {
        return mClipEnd;
    }
    public void setClipEnd(int msec) {
        mClipEnd = msec;
    }
    private int mClipEnd;
}
