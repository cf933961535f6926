package org.renvaren.app.builder.common.settings;

import java.util.ArrayList;

/**
 * A list of per-file-type include modes, searched by exact file type text, in which the first
 * matching entry wins.
 */
public class FileIncludeSettings extends ArrayList<FileIncludeSetting> {

    public void add(String fileType, FileIncludeMode includeMode){
        FileIncludeSetting setting = new FileIncludeSetting(fileType, includeMode);
        add(setting);
    }

    public FileIncludeMode getIncludeModeForFileType(String fileType){
        // A file type with no entry reports LINK_TO_EXISTING_FILE.
        FileIncludeMode result = FileIncludeMode.LINK_TO_EXISTING_FILE;

        for(FileIncludeSetting setting : this){
            if(setting.getFileType().equals(fileType)){
                result = setting.getIncludeMode();
                break;
            }
        }

        return result;
    }

    /**
     * Only changes an existing entry. A type that is not in the list is not added, so a later get
     * for it still returns the default.
     */
    public void setIncludeModeForFileType(String fileType, FileIncludeMode includeMode){
        for(FileIncludeSetting setting : this){
            if(setting.getFileType().equals(fileType)){
                setting.setIncludeMode(includeMode);
                break;
            }
        }
    }

}
