/*
 * Shows the documents of an AppDefinition in Documents order, so a combo index equals a position
 * in that list. A titled document shows its title, with its filename added when another document
 * shares that title, and an untitled one shows its filename. The selection methods convert between
 * filenames and those positions.
 */
package org.renvaren.app.builder.common.components;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.media.Documents;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A combobox for choosing a Document.
 */
public class DocumentComboBox extends JComboBox<String> {
    /**
     * While this is null, the list stays empty.
     */
    private AppDefinition mApp;

    /**
     * Constructor
     */
    public DocumentComboBox() {
        updateItems();
    }

    /**
     * Sets the app definition for the combobox.
     * @param app the app definition
     */
    public void setAppDefinition(AppDefinition app) {
        mApp = app;
        updateItems();
    }

    /**
     * Items are rebuilt from scratch each time, so the combo order always matches the current
     * Documents order.
     */
    private void updateItems() {
        this.removeAllItems();
        if (mApp != null) {
            Map<String, Integer> titleCounts = getTitleCounts();
            for (Document d : getDocuments()) {
                String itemName = getItemName(d, titleCounts);
                this.addItem(itemName);
            }
        }
    }

    /**
     * Counts how many documents carry each title, skipping untitled ones; two documents titled
     * "Intro" give "Intro" → 2.
     */
    private Map<String, Integer> getTitleCounts() {
        Map<String, Integer> result = new HashMap<>();
        for (Document d : getDocuments()) {
            if (d.hasTitle()) {
                String title = d.getTitle();
                Integer count = result.get(title);
                result.put(title, (count != null) ? (count + 1) : 1);
            }
        }
        return result;
    }

    /**
     * For a document titled "Intro" in file a.html, this gives "Intro" when the title is unique
     * and "Intro (a.html)" when the count is 2 or more, so duplicate titles stay distinguishable.
     */
    private String getItemName(Document d, Map<String, Integer> titleCounts) {
        String result = d.getFilename();
        if (d.hasTitle()) {
            String title = d.getTitle();
            Integer titleCount = titleCounts.get(title);
            result = title;
            if ((titleCount != null) && (titleCount > 1)) {
                result += " (" + d.getFilename() + ")";
            }
        }
        return result;
    }
    /**
     * Sets the selected document by filename. If the filename is blank, set the selection to the first entry.
     * @param filename the document filename
     */
    public void setSelectedDocumentFilename(String filename) {
        Documents documents = getDocuments();
        if ((documents != null) && StringUtils.isNotBlank(filename)) {
            Document document = documents.getFromFilename(filename);
            // The position in Documents can be used directly as the combo index because
            // updateItems added items in that same order.
            int index = documents.indexOf(document);
            this.setSelectedIndex(index);
        } else if (this.getItemCount() > 0) {
            this.setSelectedIndex(0);
        }
    }

    /**
     * Gets the selected document filename.
     * @return the selected filename
     */
    public String getSelectedDocumentFilename() {
        int index = this.getSelectedIndex();
        String result;
        // An index of -1 means nothing is selected, so an empty filename is returned instead of
        // reading the list.
        if (index < 0) {
            result = "";
        } else {
            Document document = getDocuments().get(index);
            result = document.getFilename();
        }
        return result;
    }

    private Documents getDocuments() {
        return mApp.getDocuments();
    }
}
