/*
 * Keeps the configured providers as an ordered list, with lookups by service and an operation to
 * move an entry. The list order decides which enabled provider getFirstEnabledProvider picks.
 */
package org.renvaren.app.lib.common.ai;

import java.util.ArrayList;

public class AIProviders extends ArrayList<AIProvider> {
    /**
     * Appends without checking for an existing entry; addIfNotAlready is the form that avoids
     * duplicates.
     */
    public AIProvider add(AIProviderService providerService) {
        AIProvider proj = new AIProvider(providerService);
        add(proj);
        return proj;
    }

    public AIProvider addIfNotAlready(AIProviderService providerService) {
        AIProvider proj = getProvider(providerService);
        if (proj == null) {
            proj = add(providerService);
        }
        return proj;
    }

    /**
     * Removes only the first entry found for the service, and does nothing if the service is not
     * in the list.
     */
    public void remove(AIProviderService providerService) {
        AIProvider proj = getProvider(providerService);
        if (proj != null) {
            remove(proj);
        }
    }

    public AIProvider getProvider(AIProviderService providerService) {
        AIProvider result = null;
        for (AIProvider proj : this) {
            if (proj.getProviderService() == providerService) {
                result = proj;
                break;
            }
        }
        return result;
    }

    public AIProvider getFirstProvider() {
        return this.isEmpty() ? null : this.get(0);
    }

    public AIProvider getFirstEnabledProvider() {
        AIProvider result = null;
        for (AIProvider proj : this) {
            if (proj.isEnabled()) {
                result = proj;
                break;
            }
        }
        return result;
    }

    public boolean hasEnabledProvider() {
        return getFirstEnabledProvider() != null;
    }

    public boolean hasProvider(AIProviderService providerService) {
        return getProvider(providerService) != null;
    }

    /**
     * Removing an item shifts the later items left, so a forward move lowers the target by one.
     * For example, in [A,B,C,D], reorder(0,2) removes A and inserts it at 1, giving [B,A,C,D]. An
     * index out of range throws from ArrayList.
     */
    public void reorder(int fromIdx, int toIdx) {
        AIProvider proj = remove(fromIdx);
        if (fromIdx < toIdx) {
            toIdx--;
        }
        add(toIdx, proj);
    }
}
