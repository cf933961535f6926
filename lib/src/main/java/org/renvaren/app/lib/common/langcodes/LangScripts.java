/*
 * Keeps a list of writing scripts that are looked up by script code, ignoring case.
 */
package org.renvaren.app.lib.common.langcodes;

import java.util.ArrayList;

public class LangScripts extends ArrayList<LangScript> {
    /**
     * Creates, numbers and appends a script, then returns it so the caller can fill in further
     * details.
     */
    public LangScript add(String scriptCode, int scriptNum) {
        LangScript script = new LangScript(scriptCode);
        script.setNumber(scriptNum);
        add(script);
        return script;
    }

    /**
     * Returns the first script whose code matches, or null when none does. hasScript depends on
     * this null to mean absent.
     */
    public LangScript getScriptFromCode(String scriptCode) {
        LangScript found = null;
        for (LangScript script : this) {
            if (script.getCode().equalsIgnoreCase(scriptCode)) {
                found = script;
                break;
            }
        }
        return found;
    }

    public boolean hasScript(String scriptCode) {
        return getScriptFromCode(scriptCode) != null;
    }
}
