/*
 * Lists the text models a provider offers, plus one final localized "other" entry, and keeps
 * mModels as a parallel list of model ids so that combo index i corresponds to mModels.get(i).
 * setProvider fills both lists, and the selection methods rely on that index pairing.
 */
package org.renvaren.app.builder.common.components;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.ai.AIModels;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.utils.StringManager;

public class AIModelComboBox extends JComboBox<String> {
    private List<String> mModels;

    /**
     * Clears and refills the items; appending "other" to mModels after its label keeps the id list
     * aligned with the combo items.
     */
    public void setProvider(AIProvider provider) {
        this.removeAllItems();
        mModels = AIModels.getAvailableTextModels(provider.getProviderService());
        for (String model : mModels) {
            this.addItem(AIModels.getModelDisplayName(model));
        }
        addItem(StringManager.INSTANCE.getString("AI_Model_Other"));
        mModels.add("other");
    }

    /**
     * Matches ids case-insensitively; an id not in the list selects index 0, and with no models
     * loaded the selection is untouched.
     */
    public void setSelectedModel(String model) {
        if (hasModel()) {
            int index = 0;
            int selectedIndex = 0;
            for (String m : mModels) {
                if (m.equalsIgnoreCase(model)) {
                    selectedIndex = index;
                    break;
                }
                index++;
            }
            setSelectedIndex(selectedIndex);
        }
    }

    private boolean hasModel() {
        return this.mModels != null && !this.mModels.isEmpty();
    }

    public boolean hasModel(String model) {
        return hasModel() && this.mModels.contains(model);
    }

    /**
     * Returns an empty string when nothing is selected (index -1).
     */
    public String getSelectedModel() {
        int index = getSelectedIndex();
        return (index >= 0 && index < this.mModels.size()) ? this.mModels.get(index) : "";
    }
}
