/*
 * Pairs each shadow effect (none, shadow, glow) with a text token. A table built from every
 * constant at class load serves fromString, which returns null for null or any unmatched token.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ShadowEffect {

        NONE("none"),
        SHADOW("shadow"),
        GLOW("glow");


        private String mText;
        private static final Map<String,ShadowEffect> mLookup = new HashMap<String,ShadowEffect>();
        static
        {
            for (ShadowEffect t : EnumSet.allOf(ShadowEffect.class))
            {
                mLookup.put(t.getText(), t);
            }
        }
        ShadowEffect(final String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public static ShadowEffect fromString(final String text) {
            return text != null ? mLookup.get(text) : null;
        }

    }
