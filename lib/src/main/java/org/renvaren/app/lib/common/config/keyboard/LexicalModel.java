/*
 * Reuses Keyboard's map storage for a lexical model entry, adding keys for the model id, name and
 * version. Its completeness check needs only a non-blank model id and language id, not the
 * keyboard id, name or version that the base class requires.
 */
package org.renvaren.app.lib.common.config.keyboard;

import org.renvaren.app.lib.common.utils.StringUtils;

public class LexicalModel extends Keyboard
{
    public final static String PACKAGE_MODELS = "models";
    public final static String LEXICAL_MODEL_ID = "lmId";
    public final static String LEXICAL_MODEL_NAME = "lmName";
    public final static String LEXICAL_MODEL_VERSION = "lmVersion";

    public String getLexicalModelId()
    {
        return getValue(LEXICAL_MODEL_ID);
    }

    private boolean hasLexicalModelId()
    {
        return StringUtils.isNotBlank(getLexicalModelId());
    }

    public String getLexicalModelName()
    {
        return getValue(LEXICAL_MODEL_NAME);
    }

    public String getLexicalModelVersion()
    {
        return getValue(LEXICAL_MODEL_VERSION);
    }

    public boolean hasLexicalModelName()
    {
        return StringUtils.isNotBlank(getLexicalModelName());
    }

    @Override
    public boolean hasRequiredParameters()
    {
        return hasLexicalModelId()
               && hasLanguageId();
    }

}
