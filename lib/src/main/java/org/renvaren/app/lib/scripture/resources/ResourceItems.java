/*
 * Keeps a collection's items in order, plus two maps from id and from reference id to item, so
 * lookups avoid scanning the list. The maps follow the list only through add, remove(Object),
 * clear and setReferenceId.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResourceItems extends ArrayList<ResourceItem> {
    private final String mResourceCollectionId;

    private final Map<Integer, ResourceItem> mLookupId = new HashMap<>();
    private final Map<Integer, ResourceItem> mLookupReferenceId = new HashMap<>();

    public ResourceItems(String resourceCollectionId) {
        mResourceCollectionId = resourceCollectionId;
    }

    @Override
    public boolean add(ResourceItem item) {
        boolean result = super.add(item);
        // Every item is keyed by id, even 0. An item with the same id replaces the earlier map
        // entry, while both stay in the list.
        mLookupId.put(item.getId(), item);
        if (item.hasReferenceId()) {
            mLookupReferenceId.put(item.getReferenceId(), item);
        }
        return result;
    }

    public ResourceItem getFromId(int id) {
        return mLookupId.get(id);
    }

    public ResourceItem getFromReferenceId(int id) {
        return mLookupReferenceId.get(id);
    }

    public void setReferenceId(ResourceItem item, String id) {
        // Setting the reference id here rather than on the item puts the new id into the lookup
        // map.
        item.setReferenceId(id);
        mLookupReferenceId.put(item.getReferenceId(), item);
    }

    @Override
    public void clear() {
        super.clear();
        mLookupId.clear();
        mLookupReferenceId.clear();
    }

    @Override
    public boolean remove(Object object) {
        ResourceItem item = (ResourceItem) object;
        boolean result = super.remove(item);
        mLookupId.remove(item.getId());
        mLookupReferenceId.remove(item.getReferenceId());
        return result;
    }

    public String getResourceCollectionId() {
        return mResourceCollectionId;
    }
}
