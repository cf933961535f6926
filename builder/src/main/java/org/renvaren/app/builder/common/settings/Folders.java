/*
 * An ordered list of Folder name and value pairs that works as a small map. Each lookup scans the
 * list and takes the first folder whose name equals the key.
 */
package org.renvaren.app.builder.common.settings;

import java.util.ArrayList;

public class Folders extends ArrayList<Folder> {

    public Folders(){
    }

    /**
     * Does not check for an existing name, so adding the same name twice leaves two entries and
     * getByName only ever sees the first.
     */
    public Folder add(String name){
        Folder folder = new Folder(name);
        add(folder);
        return folder;
    }

    /**
     * An unknown name gives an empty string, the same result as a folder whose value was never
     * set.
     */
    public String getValue(String name){
        String result = "";
        Folder folder = getByName(name);
        if(folder != null){
            result = folder.getValue();
        }
        return result;
    }

    public boolean hasFolderName(String name){
        Folder folder = getByName(name);
        return folder != null;
    }

    /**
     * Creates the folder on the first set, so this call both inserts and updates.
     */
    public void setValue(String name, String value){
        Folder folder = getByName(name);
        if(folder == null){
            folder = add(name);
        }
        folder.setValue(value);
    }

    public Folder getByName(String name){
        Folder result = null;
        for (Folder folder : this) {
            if (folder.getName().equals(name)) {
                result = folder;
                break;
            }
        }
        return result;
    }
}
