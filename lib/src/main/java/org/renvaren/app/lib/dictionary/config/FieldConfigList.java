/*
 * A list of field configurations in which an entry is identified by field type plus a
 * case-insensitive name; add(type, name) looks up before creating, so repeated calls return the
 * same entry.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.ArrayList;

public class FieldConfigList extends ArrayList<FieldConfig>
{
    public FieldConfigList()
    {
        super();
    }

    public FieldConfig add(FieldType fieldType, String name) {
        FieldConfig uf;
        // A null name is stored as an empty string, so both the lookup and the new entry's label
        // setup get a non-null name.
        String nameStr = (name != null) ? name : "";
        uf = get(fieldType, nameStr);
        if (uf == null) {
            uf = new FieldConfig(fieldType, nameStr);
            add(uf);
        }
        return uf;
    }


    public FieldConfig get(FieldType fieldType, String name) {
        FieldConfig result = null;
        for (FieldConfig uf : this) {
            // Name matching ignores case, so "Note" and "note" of the same type are one entry.
            if (uf.getFieldType() == fieldType && uf.getName().equalsIgnoreCase(name)) {
                result = uf;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first entry of this type in list order, or null when there is none.
     */
    public FieldConfig get(FieldType fieldType) {
        FieldConfig result = null;
        for (FieldConfig uf : this) {
            if (uf.getFieldType() == fieldType) {
                result = uf;
                break;
            }
        }
        return result;
    }

    public boolean hasFieldType(FieldType fieldType) {
        boolean result = false;
        for (FieldConfig uf : this) {
            if (uf.getFieldType() == fieldType) {
                result = true;
                break;
            }
        }
        return result;
    }
}
