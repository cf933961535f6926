/*
 * Keeps the ordered list of resource collections, with lookups by id, by collection code plus
 * language, and by resource type. A list-wide Features map holds the default block display mode,
 * COLLAPSIBLE unless changed. isCollapsible applies that default to collections whose own mode is
 * DEFAULT.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Features;

public class ResourceCollections extends ArrayList<ResourceCollection> {

    private Features mFeatures;

    public ResourceCollection add(String collectionId) {
        ResourceCollection resourceCollection = new ResourceCollection();
        resourceCollection.setId(collectionId);
        add(resourceCollection);
        return resourceCollection;
    }

    public void reorder(int from, int to) {
        ResourceCollection collection = this.remove(from);
        // Removing the item shifts later indices down by one, so a forward move adjusts the
        // target. In A,B,C,D, reorder(0,3) removes A, inserts it at 2 and gives B,C,A,D.
        if (from < to)
            to--;
        this.add(to, collection);
    }

    public ResourceCollection getFromId(String collectionId) {
        ResourceCollection result = null;
        for (ResourceCollection resourceCollection : this) {
            // Returns the first collection with an equal id, or null; collections without an id
            // never match.
            if (resourceCollection.hasId() && resourceCollection.getId().equals(collectionId)) {
                result = resourceCollection;
                break;
            }
        }
        return result;
    }

    /**
     * Both code and language must match exactly, case included; collections missing either are
     * skipped.
     */
    public ResourceCollection getFromCollectionCodeAndLanguage(String collectionCode, String lang) {
        ResourceCollection result = null;
        for (ResourceCollection resourceCollection : this) {
            if (resourceCollection.hasCollectionCode() &&
                resourceCollection.getCollectionCode().equals(collectionCode) &&
                resourceCollection.hasLanguage() &&
                resourceCollection.getLanguage().equals(lang)) {
                result = resourceCollection;
                break;
            }
        }
        return result;
    }

    public int getIndexFromId(String collectionId) {
        ResourceCollection resourceCollection = getFromId(collectionId);
        return (resourceCollection != null ? indexOf(resourceCollection) : -1);
    }

    public List<String> getResourceCollectionIds(ResourceType resourceType) {
        List<String> ids = new ArrayList<>();
        for (ResourceCollection rc : this) {
            if (rc.hasResourceType()) {
                // Compares enum constants by identity; ids come back in list order.
                if (rc.getResourceType() == resourceType) {
                    ids.add(rc.getId());
                }
            }
        }
        return ids;
    }

    public void clearResourceItems() {
        for (ResourceCollection rc : this) {
            // getResourceItems creates an empty items list for any collection that has none, so
            // getItemCount reports 0 afterwards.
            rc.getResourceItems().clear();
        }
    }


    public Features getFeatures() {
        if (mFeatures == null) {
            mFeatures = new Features();
            initFeatures();
        }
        return mFeatures;
    }

    private void initFeatures() {
        setDefaultBlockDisplayMode(ResourceBlockDisplayMode.COLLAPSIBLE);
    }

    public boolean isCollapsible(ResourceCollection resourceCollection) {
        ResourceBlockDisplayMode blockDisplayMode = resourceCollection.getBlockDisplayMode();
        // A collection's own mode wins unless it is DEFAULT. With the list default COLLAPSIBLE, a
        // DEFAULT collection is collapsible while an ALWAYS_OPEN one is not.
        if (blockDisplayMode.isDefault()) {
            blockDisplayMode = getDefaultBlockDisplayMode();
        }
        return blockDisplayMode.isCollapsible();
    }

    public ResourceBlockDisplayMode getDefaultBlockDisplayMode() {
        String value = getFeatures().getValue(ResourceCollection.BLOCK_DISPLAY_MODE);
        ResourceBlockDisplayMode result = ResourceBlockDisplayMode.fromString(value);
        return (result != null ? result : ResourceBlockDisplayMode.DEFAULT);
    }

    public void setDefaultBlockDisplayMode(ResourceBlockDisplayMode mode) {
        String value = (mode != null ? mode.getText() : ResourceBlockDisplayMode.DEFAULT.getText());
        getFeatures().setValue(ResourceCollection.BLOCK_DISPLAY_MODE, value);
    }
}
