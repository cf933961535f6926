/*
 * Holds the settings and reference texts for one alignment upload. It converts them into the form
 * fields that the upload call sends alongside the audio part.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.renvaren.app.lib.common.ai.AIParts;

/**
 * Aero AI forced alignment request, sent as multipart form parts.
 */
public class ForcedAlignmentRequest {

    private final boolean mRomanize;
    private final boolean mS3Upload;
    private final String mMmsLang;
    private final List<List<Map<String, String>>> mRefTexts;

    public ForcedAlignmentRequest(boolean romanize, boolean s3Upload, String mmsLang,
                                  List<List<Map<String, String>>> refTexts) {
        mRomanize = romanize;
        mS3Upload = s3Upload;
        mMmsLang = mmsLang;
        mRefTexts = refTexts;
    }

    /**
     * Each call builds a new map. The two flags are sent as "true" or "false" text and the
     * language as text, empty if null. The reference texts become JSON, so a single phrase gives a
     * nested array holding one object with key and text fields.
     */
    public Map<String, RequestBody> toPartMap() {
        Map<String, RequestBody> map = new HashMap<>();
        Gson gson = new Gson();

        AIParts.put(map, "romanize", mRomanize);
        AIParts.put(map, "s3_upload", mS3Upload);
        AIParts.put(map, "mms_lang", mMmsLang);
        AIParts.putJson(map, "ref_texts", mRefTexts, gson);

        return map;
    }
}
