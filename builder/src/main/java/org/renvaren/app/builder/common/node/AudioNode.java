/*
 * Tree node for the Audio page, whose card reports whether the app has any audio.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AudioNode extends BaseNode {
    public AudioNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String getPageId() { return "Audio"; }
    @Override
    public String toString() { return getString("Audio"); }
    @Override
    public String getImageType() { return "audio"; }
    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Audio_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on when the app has either an audio clip or content audio; one of the two is
     * enough. A null app definition gives off.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        return app != null && (app.hasAudioClip() || app.hasContentAudio());
    }
}
