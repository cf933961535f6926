/*
 * Maps the two program-mode names, "read-beyond" and "dido", to enum constants and back. A static
 * table is filled once at class load, and fromString resolves text through it with an exact-case
 * lookup.
 */
package org.renvaren.app.builder.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AeneasProgramMode
{
    READ_BEYOND("read-beyond"),
    DIDO("dido");
    
    private final String mText;    
    private AeneasProgramMode(final String text)
    {
        mText = text;
    }
    
    public String getText()
    {
        return mText;
    }
    
    private static final Map<String, AeneasProgramMode> lookup = new HashMap<String, AeneasProgramMode>();
    
    static{
        for(AeneasProgramMode t : EnumSet.allOf(AeneasProgramMode.class))
            lookup.put(t.getText(), t);
    }
    
    public static AeneasProgramMode fromString(String text)
    {
        AeneasProgramMode mode = null;

        if(text != null){
            mode = lookup.get(text);
            // "sil" in any letter case also yields DIDO, but only after the exact lookup fails;
            // null or any other unknown text returns null.
            if(mode == null && text.equalsIgnoreCase("sil")){
                mode = DIDO;
            }
        }

        return mode;
    }
}
