/*
 * Holds four strings for one film entry through plain getters and setters, with no validation;
 * setters may be called in any order, and getters return the stored values unchanged.
 */
package org.renvaren.app.lib.common.video;

public class GospelFilm {
    /**
     * Each field stays null until its setter runs, so readers must handle null.
     */
    private String mFilesetId;
    private String mName;
    private String mVName;
    private String mBibleId;
    
    // Public API - getters and setters
    
    public String getFilesetId() {
        return mFilesetId;
    }
    
    public void setFilesetId(String filesetId) {
        mFilesetId = filesetId;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    public String getVName() {
        return mVName;
    }
    
    public void setVName(String vName) {
        mVName = vName;
    }
    
    public String getBibleId() {
        return mBibleId;
    }
    
    public void setBibleId(String bibleId) {
        mBibleId = bibleId;
    }
}
