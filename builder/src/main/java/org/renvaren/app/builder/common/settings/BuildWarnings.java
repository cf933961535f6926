/*
 * Keeps a build's warnings as a list of id and message pairs and skips duplicates on add. Every
 * query scans the list linearly in insertion order.
 */
package org.renvaren.app.builder.common.settings;

import java.util.ArrayList;

public class BuildWarnings extends ArrayList<BuildWarning> {
    public BuildWarnings(){
    }

    /**
     * Adds only when no entry has the same id and a message equal ignoring case, so adding (5,
     * "Missing") after (5, "missing") changes nothing.
     */
    public void add(int id, String message){
        if(!hasMatchingWarning(id, message)) {
            BuildWarning warning = new BuildWarning();
            warning.setId(id);
            warning.setMessage(message);
            add(warning);
        }
    }

    public boolean hasWarning(int warningId){
        boolean result = false;
        for (BuildWarning warning : this) {
            if (warning.getId() == warningId) {
                result = true;
                break;
            }
        }
        return result;
    }

    public int countWarning(int warningId){
        int count = 0;
        for (BuildWarning warning : this) {
            if (warning.getId() == warningId) {
                count++;
            }
        }
        return count;
    }

    private boolean hasMatchingWarning(int id, String message){
        boolean result = false;
        for (BuildWarning warning : this) {
            // A stored null message never matches, and equalsIgnoreCase(null) is false, so a null
            // message is added again on every call.
            if (warning.getId() == id && warning.getMessage() != null && warning.getMessage().equalsIgnoreCase(message)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the message of the first entry with this id, which is null when no entry has the id
     * or when that first entry has no message.
     */
    public String getWarningMessage(int warningId){
        String result = null;
        for (BuildWarning warning : this) {
            if (warning.getId() == warningId) {
                result = warning.getMessage();
                break;
            }
        }
        return result;
    }
}
