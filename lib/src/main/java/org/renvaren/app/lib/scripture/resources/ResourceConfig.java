/*
 * Holds the per-collection display settings for one book collection as an ordered list of entries
 * looked up by id.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.ArrayList;
import java.util.List;

public class ResourceConfig {
    private final List<ResourceCollectionConfig> mCollectionConfigList = new ArrayList<>();

    public List<ResourceCollectionConfig> getCollectionConfigList() {
        return mCollectionConfigList;
    }

    public void clear() {
        mCollectionConfigList.clear();
    }

    public boolean isEmpty() {
        return mCollectionConfigList.isEmpty();
    }

    /**
     * Makes the entries match the given ids while keeping the settings and order of the entries
     * that remain. For example, entries A,B with ids B,C keep B unchanged and append C as
     * available but not displayed.
     */
    public void updateResourceIds(List<String> studyNoteIds) {
        // remove those not found in the given ids
        List<ResourceCollectionConfig> toRemove = new ArrayList<>();
        for(ResourceCollectionConfig collectionConfig : mCollectionConfigList) {
            if (!studyNoteIds.contains(collectionConfig.getId())) {
                toRemove.add(collectionConfig);
            }
        }
        mCollectionConfigList.removeAll(toRemove);

        // add any new ones
        for(String id : studyNoteIds) {
            // A repeated id in the input adds only one entry, since the second occurrence finds
            // the first.
            if (!hasResourceCollectionConfig(id)) {
                ResourceCollectionConfig info = new ResourceCollectionConfig(id);
                mCollectionConfigList.add(info);
            }
        }
    }

    private boolean hasResourceCollectionConfig(String id) {
        return (getResourceCollectionConfigFromId(id) != null);
    }

    public ResourceCollectionConfig getResourceCollectionConfigFromId(String id) {
        ResourceCollectionConfig result = null;
        for(ResourceCollectionConfig collectionConfig : mCollectionConfigList) {
            // Entry ids must be non-null because equals is called on them; returns null when none
            // matches.
            if (collectionConfig.getId().equals(id)) {
                result = collectionConfig;
                break;
            }
        }
        return result;
    }

    public ResourceCollectionConfig getOrAddResourceCollectionConfigFromId(String id) {
        ResourceCollectionConfig collectionConfig = getResourceCollectionConfigFromId(id);
        if (collectionConfig == null) {
            collectionConfig = new ResourceCollectionConfig(id);
            mCollectionConfigList.add(collectionConfig);
        }
        return collectionConfig;
    }

    public ResourceCollectionConfig getCollectionConfig(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        return mCollectionConfigList.get(index);
    }

    public boolean hasAvailableCollections() {
        // False for an empty list.
        boolean result = false;
        for(ResourceCollectionConfig collectionConfig : mCollectionConfigList) {
            if (collectionConfig.isAvailable()) {
                result = true;
                break;
            }
        }
        return result;
    }
}
