/*
 * Ordered list of LexicalModel entries, built through add(filename), which appends a new model and
 * returns it for the caller to fill, with lookups by model id and by language id.
 */
package org.renvaren.app.lib.common.config.keyboard;

import java.util.ArrayList;

public class LexicalModels extends ArrayList<LexicalModel>
{
    public LexicalModel add(String filename)
    {
        LexicalModel model = new LexicalModel();
        model.setPackageFilename(filename);
        add(model);
        return model;
    }    

    /**
     * Returns the first match or null; because the id getter returns "" rather than null, a null
     * id never matches.
     */
    public LexicalModel getFromId(String id)
    {
        LexicalModel result = null;

        for (LexicalModel model : this)
        {
            if (model.getLexicalModelId().equals(id))
            {
                result = model;
                break;
            }
        }

        return result;
    }

    /**
     * The hasLanguageId guard skips models whose language id is blank, so a blank langId always
     * returns false.
     */
    public boolean hasLanguage(String langId)
    {
        boolean result = false;

        for (LexicalModel model : this)
        {
            if (model.hasLanguageId() && model.getLanguageId().equals(langId))
            {
                result = true;
                break;
            }
        }

        return result;
    }

}
