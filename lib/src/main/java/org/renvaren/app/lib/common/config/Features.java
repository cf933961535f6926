/*
 * An ordered list of named settings with a name-keyed map kept beside it for fast lookup, plus
 * typed get and set helpers. Entries should go in through add(name, value), which updates both the
 * list and the map. get tries the map first and falls back to scanning the list, so entries placed
 * in the list by other means are still found. Typed getters return 0, false or a given default for
 * an absent name. Typed setters create the entry when it is missing, and a query string of
 * name=value pairs can be loaded in one call.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.TimeOfDay;

public class Features extends ArrayList<Feature> {
    /**
     * Holds the most recently added feature for each name, while the list can still contain
     * earlier features with the same name.
     */
    private Map<String, Feature> mLookup;

    public Features() {
        initLookup();
    }
    public Features(Features features) {
        copyFrom(features);
    }
    /**
     * Copies names and values into new Feature objects, so later changes to one collection's
     * features do not touch the other's; a null argument leaves this collection empty.
     */
    public void copyFrom(Features features) {
        // The copy constructor relies on this call, since it does not create the map itself.
        initLookup();
        clear();
        if (features != null) {
            for (Feature feature : features) {
                add(feature.getName(), feature.getValue());
            }
        }
    }
    private void initLookup() {
        mLookup = new HashMap();
    }

    // NOTE: Does NOT compare ORDER of features.
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Features) {
            Features features = (Features)obj;
            // Equality requires matching sizes and, for each name here, an equal value under that
            // name in the other collection; order is ignored, and values here must not be null.
            result = (features.size() == this.size());
            if (result) {
                for (Feature feature : this) {
                    Feature correspondingFeature = features.get(feature.getName());
                    if (correspondingFeature == null || !feature.getValue().equals(correspondingFeature.getValue())) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    public Feature add(String name, String value) {
        Feature feature = new Feature(name, value);
        add(feature);
        // An existing name is not checked for: a duplicate is appended to the list and replaces
        // the earlier entry in the map, so get then returns the newer one.
        mLookup.put(name, feature);
        return feature;
    }
    public Feature add(String name, int value) {
        return add(name, Integer.toString(value));
    }

    public Feature addOrModify(String name, boolean value) { return addOrModify(name, StringUtils.booleanToString(value)); }
    public Feature addOrModify(String name, String value) {
        // A found feature is changed in place, so it keeps its position in the list.
        Feature feature = get(name);
        if (feature == null) {
            feature = add(name, value);
        }
        else {
            feature.setValue(value);
        }
        return feature;
    }

    public Feature get(String name) {
        // check via lookup first
        Feature result = mLookup.get(name);
        // The list scan returns the first match by exact, case-sensitive name; name must not be
        // null at this point.
        if (result == null) {
            // didn't find with lookup, check list
            for (Feature feature : this) {
                if (name.equals(feature.getName())) {
                    result = feature;
                    break;
                }
            }
        }
        return result;
    }
    public boolean featureExists(String name) { return (get(name) != null); }

    public void setBooleanValue(String name, boolean value)
    {
        Feature feature = get(name);
        if (feature != null) {
            feature.setBooleanValue(value);
        }
        else {
            add(name, (value ? "true" : "false"));
        }
    }
    public void setBooleanValue(String name, String value)
    {
        // Converts the text with false as the fallback value, then stores it as "true" or "false".
        setBooleanValue(name, StringUtils.getBooleanFromString(value, false));
    }
    public boolean getBooleanValue(String name)
    {
        boolean result = false;
        Feature feature = get(name);
        if (feature != null) {
            result = feature.getBooleanValue();
        }
        return result;
    }
    public int getIntegerValue(String name)
    {
        int result = 0;
        Feature feature = get(name);
        if (feature != null) {
            result = feature.getIntegerValue();
        }
        return result;
    }
    public int getIntegerValue(String name, int defaultValue)
    {
        // The default applies only when the name is absent; a present but non-numeric value still
        // goes through Feature.getIntegerValue, which passes 0 as its fallback.
        int result = defaultValue;
        Feature feature = get(name);
        if (feature != null) {
            result = feature.getIntegerValue();
        }
        return result;
    }
    public void setIntegerValue(String name, int value)
    {
        Feature feature = get(name);
        if (feature != null) {
            feature.setIntegerValue(value);
        }
        else {
            add(name, Integer.toString(value));
        }
    }
    /**
     * An entry whose value reads as false, such as "false" or "0", does not count here even though
     * it exists; featureExists checks presence alone.
     */
    public boolean hasFeature(String name) { return getBooleanValue(name); }
    public void removeFeature(String name) {
        Feature feature = get(name);
        if (feature != null) {
            // ArrayList.remove matches by identity here, so only the entry get found is removed. A
            // duplicate with the same name stays in the list and is found by the list scan once
            // the map entry is gone.
            remove(feature);
            mLookup.remove(name);
        }
    }

    public void setValue(String name, String value) { addOrModify(name, value); }
    /**
     * Absent names give an empty string.
     */
    public String getValue(String name) { return getValueOrDefault(name, ""); }
    public String getValueOrDefault(String name, String defaultValue)
    {
        String result = defaultValue;
        Feature feature = get(name);
        if (feature != null) {
            result = feature.getValue();
        }
        return result;
    }

    public float getFloatValue(String name) {
        float result = 0F;
        Feature feature = get(name);
        if (feature != null) {
            result = feature.getFloatValue();
        }
        return result;
    }

    public void setFloatValue(String name, float value) {
        Feature feature = get(name);
        if (feature != null) {
            feature.setFloatValue(value);
        }
        else {
            add(name, String.valueOf(value));
        }
    }

    public TimeOfDay getTime(String name) {
        TimeOfDay time = null;
        Feature feature = get(name);
        if (feature != null) {
            String timeStr = feature.getValue();
            // The raw value is passed to TimeOfDay as it is; absent names give null.
            time = new TimeOfDay(timeStr);
        }
        return time;
    }

    public void addFromQueryString(String query) {
        List<String> pairs = StringUtils.split(query, '&');
        // Both groups are greedy, so a pair splits at its last "=": "a=b=c" gives name "a=b" and
        // value "c". Pairs without "=" are skipped, values are stored without URL decoding, and
        // repeated names are added again.
        Pattern pattern = Pattern.compile("(.*)=(.*)");
        for (String pair : pairs) {
            Matcher m = pattern.matcher(pair);
            if (m.find()) {
                String name = m.group(1);
                String value = m.group(2);
                add(name, value);
            }
        }
    }
}
