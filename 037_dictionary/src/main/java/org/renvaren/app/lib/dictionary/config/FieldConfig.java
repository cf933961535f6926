package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Display settings for one dictionary field: whether it is shown, its translated label, label
 * visibility and position, free-form features, and position moves. Defaults are set from the field
 * type and name when it is built.
 */
public class FieldConfig
{
    /**
     * Feature keys; the constructor seeds all three so getValue never misses them for a new
     * config.
     */
    public static final String BEFORE_ITEM = "before-item"; // text to place before an item
    public static final String AFTER_ITEM = "after-item";
    public static final String LABEL_POSITION = "label-position";
    public static final String LABEL_POSITION_ABOVE = "above";
    public static final String LABEL_POSITION_BESIDE = "beside";

    private FieldType mFieldType;
    private String mName;
    /**
     * A field is shown unless initFieldConfig hides it, as it does for traits and import residue.
     */
    private boolean mShow = true; // default is to show
    private Translations mLabel;
    private boolean mLabelShown; // true usually, but hidden in some cases
    private final Features mFeatures;
    private final FieldPositionMoves mMoves;

    public FieldConfig(FieldType fieldType, String name)
    {
        mFieldType = fieldType;
        mName = name;
        mLabel = new Translations();
        mLabelShown = true;
        // Features must exist before initFieldConfig runs, but that method only touches the label
        // and show flags.
        mFeatures = new Features(); // default features, can be changed
        // set default values for field features
        mFeatures.add(BEFORE_ITEM, "");
        mFeatures.add(AFTER_ITEM, "");
        mFeatures.add(LABEL_POSITION, LABEL_POSITION_BESIDE);
        mMoves = new FieldPositionMoves();
        // Runs last so it sees the final type and name; later calls to setName or setFieldType do
        // not recompute the defaults.
        initFieldConfig();
    }

    public FieldType getFieldType()
    {
        return mFieldType;
    }
    public void setFieldType(FieldType fieldType) { mFieldType = fieldType; }

    public String getName()
    {
        return mName;
    }
    public void setName(final String name)
    {
        mName = name;
    }

    public boolean isShown()
    {
        // return true if should be shown, where false for fields which should be hidden (like import residue)
        return mShow;
    }

    public void setShown(final boolean bShown)
    {
        mShow = bShown;
    }

    /**
     * Add a text translation for the field label.
     * @param lang language tag, e.g. "fr" or "en-US";
     *             use "default" for a language-independent identifier
     * @param text text translation
     * @return newly added or existing Translation
     */
    public Translation addLabel(final String lang, final String text)
    {
        return mLabel.addOrModify(lang, text);
    }

    public boolean isLabelShown()
    {
        return mLabelShown;
    }

    public void setLabelShown(final boolean bShown)
    {
        mLabelShown = bShown;
    }

    public Translations getLabelTranslations()
    {
        return mLabel;
    }

    public void setLabelTranslations(final Translations translations)
    {
        mLabel = translations;
    }

    /**
     * Returns "" when the label is hidden. Otherwise uses the label for the given language,
     * falling back to the first label of any language when that one is blank.
     */
    public String getLabel(final String temLang)
    {
        String labelText;

        if (isLabelShown())
        {
            labelText = mLabel.getString(temLang);
            if (StringUtils.isBlank(labelText))
            {
                // no translation for given language, so use some other label
                labelText= mLabel.getFirstText();
            }
        }
        else
        {
            labelText= "";
        }
        return labelText;
    }

    public boolean isLabelPositionAbove()
    {
        String labelPos = getFeatures().getValue(LABEL_POSITION);
        // Any value other than "above", including an unknown one, counts as beside.
        return labelPos.equals(LABEL_POSITION_ABOVE);
    }

    public boolean isLabelPositionBeside()
    {
        return !isLabelPositionAbove();
    }

    /**
     * Sets default label and visibility from the field name and type. The first matching branch
     * wins, so order matters: traits are checked before any name. Some checks use the raw name and
     * others the name without "_" and "-", so "Literal_Meaning" and "literal-meaning" both match
     * LiteralMeaning.
     */
    private void initFieldConfig()
    {
        // set default attributes
        String name = mName.replace("_","");
        name = name.replace("-","");

        if (mFieldType == FieldType.TRAIT)
        {
            mShow = false;
            // auto-generate appropriate label
            String label = mName.replace("-"," ").replace("_"," ").trim();
            // A name of only separators or spaces trims to empty and gets no label.
            if (!label.isEmpty())
                mLabel.add("default", label.substring(0,1).toUpperCase() + label.substring(1) + ":");
        }
        else if (mName.equalsIgnoreCase("ref"))
        {
            mLabel.add("default", "See also:");
            mLabel.add("fr", "Voir aussi :");
        }
        else if (name.equalsIgnoreCase("LiteralMeaning"))
        {
            mLabel.add("default", "Lit:");
        }
        else if (mName.equalsIgnoreCase("main"))
        {
            mLabel.add("default", "See main entry:");
        }
        else if (name.equalsIgnoreCase("minorentry"))
        {
            mLabel.add("default", "See also:");
            mLabel.add("fr", "Voir aussi :");
        }
        else if (mName.equalsIgnoreCase("_component-lexeme"))
        {
            mLabel.add("default", "See:");
            mLabel.add("fr", "Voir :");
        }
        // hide label for certain fields
        else if (mName.equalsIgnoreCase("encyclopedic"))
        {
            mLabelShown = false;
        }
        else if (name.equalsIgnoreCase("ImportResidue"))
        {
            // Import residue is hidden, and its label too.
            mShow = false;
            mLabelShown = false;
        }
        else if (name.equalsIgnoreCase("ScientificName"))
        {
            mLabelShown = false;
        }
        else if (name.equalsIgnoreCase("SummaryDefinition"))
        {
            mLabelShown = false;
        }
        else if (mName.equalsIgnoreCase("NO ESPECIFICADO"))
        {
            mLabelShown = false;
        }
        else if (mFieldType == FieldType.VARIANT && mName.equalsIgnoreCase("(Default)"))
        {
            mLabel.add("default", "Variant:");
        }
        // final field label case
        else if (!mName.isEmpty())
        {
            // default label just capitalizes first char of field name
            String label = mName.substring(0,1).toUpperCase() + mName.substring(1);
            mLabel.add("default", label + ":");
        }
    }

    public Features getFeatures()
    {
        return mFeatures;
    }

    public FieldPositionMoves getMoves()
    {
        return mMoves;
    }
}
