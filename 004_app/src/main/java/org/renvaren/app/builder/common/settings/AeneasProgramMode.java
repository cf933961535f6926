/*
 * Maps the texts "read-beyond" and "dido" to enum constants and back, through a static map filled
 * once from every constant's text when the class loads.
 */
package org.renvaren.app.builder.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AeneasProgramMode {
    READ_BEYOND("read-beyond"),
    DIDO("dido");

    private final String mText;
    private static final Map<String, AeneasProgramMode> lookup = new HashMap<>();

    static {
         for (AeneasProgramMode t : EnumSet.allOf(AeneasProgramMode.class)) {
              lookup.put(t.getText(), t);
         }
    }

    AeneasProgramMode(String text) { mText = text; }

    public String getText() { return mText; }

    /**
     * Matching is exact and case-sensitive. Null or an unknown text gives null. The only exception
     * is "sil" in any case, which yields DIDO, and only after the exact lookup has failed.
     */
    public static AeneasProgramMode fromString(String text) {
        if (text == null) return null;

        AeneasProgramMode mode = lookup.get(text);
        if (mode == null && text.equalsIgnoreCase("sil")) {
            // fall back to DIDO if "sil" was used
            mode = AeneasProgramMode.DIDO;
        }
        return mode;
    }
}
