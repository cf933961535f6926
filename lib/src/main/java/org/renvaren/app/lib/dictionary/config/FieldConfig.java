package org.renvaren.app.lib.dictionary.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Describes how a field of a dictionary entry is displayed.
 */
public class FieldConfig {

    private FieldType mFieldType;
    private String mName;
    private boolean mShow;          // whether to display or not
    private Translations mLabel;    // display name/label for a field
    private boolean mLabelShown;    // whether to show or not
    /**
     * Kept in insertion order by the LinkedHashSet, so codes come back in the order they were
     * added.
     */
    private final Set<String> mWritingSystemCodes;
    private boolean mWritingSystemsRestricted;
    private final Features mFeatures;
    private final FieldPositionMoves mMoves;

    public static final String BEFORE_ITEM = "before-item";
    public static final String AFTER_ITEM = "after-item";
    public static final String LABEL_POSITION = "label-position";
    public static final String LABEL_POSITION_ABOVE = "above";
    public static final String LABEL_POSITION_BESIDE = "beside";

    /**
     * The name must not be null, because initFieldConfig calls methods on it.
     */
    public FieldConfig(FieldType type, String name) {
        mWritingSystemCodes = new LinkedHashSet<>();
        mShow = true;
        mFieldType = type;
        mName = name;
        mLabel = new Translations();
        mLabelShown = true;
        mFeatures = new Features();
        // Defaults: no text before or after the item, and the label placed beside it.
        mFeatures.add(BEFORE_ITEM, "");
        mFeatures.add(AFTER_ITEM, "");
        mFeatures.add(LABEL_POSITION, LABEL_POSITION_BESIDE);
        mMoves = new FieldPositionMoves();
        // Must run last. It reads the type and name and overrides the show flag, the label-shown
        // flag and the labels set just above.
        initFieldConfig();
    }

    public FieldType getFieldType() {
        return mFieldType;
    }

    public void setFieldType(FieldType fieldType) {
        mFieldType = fieldType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isShown() {
        return mShow;
    }

    public void setShown(boolean value) {
        mShow = value;
    }

    public Translation addLabel(String lang, String text) {
        return mLabel.addOrModify(lang, text);
    }

    public boolean isLabelShown() {
        return mLabelShown;
    }

    public void setLabelShown(boolean value) {
        mLabelShown = value;
    }

    public Translations getLabelTranslations() {
        return mLabel;
    }
    /**
     * Replaces every label, including the defaults from initFieldConfig.
     */
    public void setLabelTranslations(Translations translations)  { mLabel = translations; }

    /**
     * If true, the writing systems of this field are limited to those in the set
     * of writing system codes. Setting it to false clears the set.
     */
    public void setWritingSystemsRestricted(boolean value) {
        // Setting this to true keeps any codes already added. While restricted, an empty set shows
        // no writing system at all.
        mWritingSystemsRestricted = value;
        if (!value) {
            mWritingSystemCodes.clear();
        }
    }

    /**
     * If true, the writing systems of this field are limited to those in the set
     * of writing system codes.
     */
    public boolean areWritingSystemsRestricted() {
        return mWritingSystemsRestricted;
    }

    /**
     * Adds a writing system for this field. This field will then be limited to
     * the writing systems related to this field plus the new writing system
     * code.
     */
    public void addWritingSystemCode(String code) {
        // Blank codes are ignored and do not turn on the restriction.
        if (StringUtils.isNotBlank(code)) {
            mWritingSystemCodes.add(code);
            mWritingSystemsRestricted = true; // ensure
        }
    }

    /**
     * Returns a read-only view of the writing system codes of this field.
     */
    public Set<String> getWritingSystemCodes() {
        return Collections.unmodifiableSet(mWritingSystemCodes);
    }

    /**
     * Indicates if this writing system is shown in this field.
     */
    public boolean isWritingSystemShown(String code) {
        // When unrestricted, every code counts as shown.
        return (!mWritingSystemsRestricted || mWritingSystemCodes.contains(code));
    }

    public String getLabel(String lang) {
        String labelText;
        if (isLabelShown()) {
            labelText = mLabel.getString(lang);
            if (StringUtils.isBlank(labelText)) {
                // When the requested language has no text, the first available label is used
                // instead.
                labelText = mLabel.getFirstText();
            }
        } else {
            labelText = "";
        }
        return labelText;
    }

    //=========================================================================================================
    // Helper functions (not config values)

    public boolean isLabelPositionAbove() {
        String labelPos = getFeatures().getValue(LABEL_POSITION);
        // This check is case-sensitive. Any other value, including a misspelling, counts as
        // beside.
        return labelPos.equals(LABEL_POSITION_ABOVE);
    }

    public boolean isLabelPositionBeside() {
        return !isLabelPositionAbove();
    }

    //======================================= Initialize FieldConfig ========================================

    /**
     * Sets the default visibility and labels according to the field type and name.
     */
    private void initFieldConfig() {      
        // Here underscores and hyphens are stripped, so "literal-meaning" and "Literal_Meaning"
        // both match "LiteralMeaning". Checks on mName itself must match exactly apart from case.
        String name = mName.replace("_", "");
        name = name.replace("-", "");

        // Traits are checked first, so a trait named "ref" or "main" still gets trait handling.
        if (mFieldType == FieldType.TRAIT) {
            mShow = false;

            // Example: "part_of-speech" becomes "Part of speech:".
            String label = mName.replace("-", " ").replace("_", " ").trim(); // hyphens and underscores to space and trim

            // A name made only of hyphens, underscores or spaces gets no label.
            if (!label.isEmpty()) {
                mLabel.add("default", label.substring(0, 1).toUpperCase() + label.substring(1) + ":");
            }            
        } else if (mName.equalsIgnoreCase("ref")) {
            mLabel.add("default", "See also:");
            mLabel.add("fr", "Voir aussi :");
        } else if (name.equalsIgnoreCase("LiteralMeaning")) {
            mLabel.add("default", "Lit:");
        } else if (mName.equalsIgnoreCase("main")) {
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
        } else if (!mName.isEmpty()) {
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
