/*
 * Gson model of one language-list entry: ISO code, display name, an ASR flag read from is_mms_asr,
 * and a separate ASR code. The flag defaults to false when absent.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

public class AeroLanguage {

    @SerializedName("iso")
    private String mIso;

    @SerializedName("name")
    private String mName;

    @SerializedName("is_mms_asr")
    private boolean mMmsAsr;

    @SerializedName("mms_asr_code")
    private String mMmsAsrCode;


    public String getIsoCode() {
        return mIso;
    }
    public String getName() {
        return mName;
    }
    public boolean isAsrSupported() {
        return mMmsAsr;
    }
    public String getMmsAsrCode() {
        return mMmsAsrCode;
    }
}
