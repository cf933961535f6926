package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FieldConfig {

    private FieldType mFieldType;
    private String mName;
    private boolean mShow = true;
    private Translations mLabel;
    private boolean mLabelShown;

    private final Features mFeatures; // generic config support
    private final FieldPositionMoves mMoves;


    /*
        Note that "label" means a named string for each language,
        while "names" is to distinguish between fields.
    */


    public static final String BEFORE_ITEM = "before-item"; // a string to place before the item - can be empty string
    public static final String AFTER_ITEM = "after-item"; // a string to place after the item - can be empty string

    public static final String LABEL_POSITION = "label-position"; // whether label is above the item or beside
        public static final String LABEL_POSITION_ABOVE = "above"; // above the item
        public static final String LABEL_POSITION_BESIDE = "beside"; // default





    /**
     * The constructor seeds the three features with defaults, so getValue(LABEL_POSITION) never
     * returns null unless a caller removes it, and then builds default labels from the name.
     * initFieldConfig must run last because it reads mName and mFieldType and may overwrite mShow
     * and mLabelShown.
     */
    public FieldConfig(FieldType fieldType, String name)
    {
        mFieldType = fieldType;
        mName = name;
        mLabel = new Translations();
        mLabelShown = true; // by default, show labels if they exist
        mFeatures = new Features();
        mFeatures.add("before-item", "");
        mFeatures.add("after-item", "");
        mFeatures.add("label-position", "beside");
        mMoves = new FieldPositionMoves();
        initFieldConfig();
    }


    public FieldType getFieldType()
    {
        return mFieldType;
    }
    public void setFieldType(FieldType fieldType)
    {
        mFieldType = fieldType;
    }

    public String getName()
    {
        return mName;
    }
    public void setName(String name)
    {
        mName = name;
    }

    public boolean isShown()
    {
        return mShow;
    }
    public void setShown(boolean value)
    {
        mShow = value;
    }

    public Translation addLabel(String lang, String text)
    {
        return mLabel.addOrModify(lang, text);
    }

    public boolean isLabelShown()
    {
        return mLabelShown;
    }
    public void setLabelShown(boolean value)
    {
        mLabelShown = value;
    }
    public Translations getLabelTranslations()
    {
        return mLabel;
    }
    public void setLabelTranslations(Translations translations)
    {
        mLabel = translations;
    }

    /**
     * Returns "" when labels are hidden. Otherwise it tries the requested language and falls back
     * to the first label stored, which can still be blank if no labels exist.
     */
    public String getLabel(String lang)
    {
        String labelText;
        if (isLabelShown()) {
            labelText = mLabel.getString(lang);
            // If the language specific label is missing then just default to showing first label that's found.
            if (StringUtils.isBlank(labelText))
                labelText = mLabel.getFirstText();
        }
        else
        {
            labelText = "";
        }
        return labelText;
    }

    /**
     * Any value other than exactly "above", including "beside" or an unrecognised string, counts
     * as beside.
     */
    public boolean isLabelPositionAbove()
    {
        String labelPos = getFeatures().getValue(LABEL_POSITION);
        return labelPos.equals(LABEL_POSITION_ABOVE);
    }

    public boolean isLabelPositionBeside()
    {
        return !isLabelPositionAbove();
    }

    /**
     * Matching is case-insensitive and the first matching branch wins. Some checks use the name
     * with "_" and "-" removed, so "_literal-meaning" matches "LiteralMeaning", while others
     * compare the raw name exactly.
     */
    private void initFieldConfig()
    {
        String name;
        name = mName.replace("_", ""); // in case of prefixes.
        name = name.replace("-", "");

        if (mName.equalsIgnoreCase("ref")) {
            mLabel.add("default", "See also:");
            mLabel.add("fr", "Voir aussi :");
        } else if (name.equalsIgnoreCase("LiteralMeaning")) {
            mLabel.add("default", "Lit:");
        } else if (mName.equalsIgnoreCase("main")) { // main minor entry
            mLabel.add("default", "See main entry:");
        } else if (name.equalsIgnoreCase("minorentry")) {
            mLabel.add("default", "See also:");
            mLabel.add("fr", "Voir aussi :");
        } else if (mName.equalsIgnoreCase("_component-lexeme")) {
            mLabel.add("default", "See:");
            mLabel.add("fr", "Voir :");
        } else if (mName.equalsIgnoreCase("encyclopedic")) {
            mLabelShown = false;
        } else if (name.equalsIgnoreCase("ImportResidue")) {
            mShow = false;
            mLabelShown = false;
        } else if (name.equalsIgnoreCase("ScientificName")) {
            mLabelShown = false;
        } else if (name.equalsIgnoreCase("SummaryDefinition")) {
            mLabelShown = false;
        } else if (mName.equalsIgnoreCase("NO ESPECIFICADO")) {
            mLabelShown = false;
        } else if (mFieldType == FieldType.VARIANT && mName.equalsIgnoreCase("(Default)")) {
            mLabel.add("default", "Variant:");
        } else if (!mName.isEmpty()) { // Just replace the standard name with the same thing but with a capital letter plus add a colon to end.
            String label = mName.substring(0, 1).toUpperCase() + mName.substring(1);
            mLabel.add("default", label + ":");
        }
    }


    public Features getFeatures() {
        return mFeatures;
    }

    public FieldPositionMoves getMoves() {
        return mMoves;
    }

}
