/*
 * Orders field configurations first by the text of their field type, then by name without regard
 * to case.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.Comparator;

public class FieldConfigCompare implements Comparator<FieldConfig> {
    @Override
    public int compare(FieldConfig item1, FieldConfig item2)
    {
        // Differing types compare by their text, so "example" sorts before "note".
        if (item1.getFieldType() != item2.getFieldType())
            return item1.getFieldType().getText().compareTo(item2.getFieldType().getText());
        else
            return item1.getName().compareToIgnoreCase(item2.getName());
    }
}
