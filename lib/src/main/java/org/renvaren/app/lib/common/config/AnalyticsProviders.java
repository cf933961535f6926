package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Provider ids are formed as type prefix plus a 1-based count of providers of that type, such as
 * "fb1" and "fb2".
 */
public class AnalyticsProviders extends ArrayList<AnalyticsProvider> {

    /**
     * Constructor
     */
    public AnalyticsProviders() {
        super();
    }

    /**
     * Add an analytics provider to the collection
     * @param id    identifier to use for the analytics provider
     */
    public AnalyticsProvider add(String id) {
        AnalyticsProvider ap = new AnalyticsProvider(id);
        add(ap);
        return ap;
    }

    /**
     * Add an analytics provider of the specified type to the collection
     * @param type Type of analytics provider to add
     */
    public AnalyticsProvider add(AnalyticsProviderType type) {
        // The id must be computed before the provider is added, or the count would include the new
        // provider.
        String id = getNextIdForType(type);
        AnalyticsProvider ap = new AnalyticsProvider(id);
        ap.setType(type);
        add(ap);
        return ap;
    }

    private String getNextIdForType(AnalyticsProviderType type) {
        // default id prefix to use is the letter "a"
        String prefix = (type != null) ? type.getPrefix() : "a";

        // Removing a provider can let a later add reuse an existing id. For example, with fb1 and
        // fb2 present, removing fb1 leaves a count of 1, so the next id is fb2 again.
        int nextId = typeUsedCount(type) + 1;
        return prefix + nextId;
    }

    /**
     * Gets the identifier that will be used for the specified analytics provider type
     * @param type The provider type for which to get an identifier
     * @return  The identifier for the provider
     */
    public String getIdForType(AnalyticsProviderType type) {
        // default id prefix to use is the letter "a"
        String prefix = (type != null) ? type.getPrefix() : "a";

        int nextId = typeUsedCount(type);
        return prefix + nextId;
    }

    /**
     * Gets a count of the number of times the specified analytics provide type is used
     * @param type  The analytics provider type
     * @return
     */
    public int typeUsedCount(AnalyticsProviderType type) {
        int result = 0;

        for (AnalyticsProvider ap : this) {
            // Compares by identity, which is valid for enum values and for null.
            if (ap.getType() == type) {
                result++;
            }
        }
        return result;
    }

    /**
     * Indicates whether the provider type has already been used by the app
     * @param type
     * @return      true if has been used; otherwise, false
     */
    public boolean isTypeUsed(AnalyticsProviderType type) {
        return typeUsedCount(type) > 0;
    }

    /**
     * Gets the first analytics provider of the specified provider type
     *
     * @param type
     * @return      The analytics provider; otherwise, null
     */
    public AnalyticsProvider getFirstByType(AnalyticsProviderType type) {
        AnalyticsProvider result = null;

        for (AnalyticsProvider ap : this) {
            if (ap.getType() == type) {
                result = ap;
                break;
            }
        }
        return result;
    }

    /**
     * Gets the Analytics provider with the given id (if it exists)
     *
     * @param id  The id of the analytics provider to retrieve
     * @return The analytics provider, if it was found; otherwise, null
     */
    public AnalyticsProvider getFromId(String id) {
        AnalyticsProvider result = null;

        // Blank ids never match. A provider with a null id throws here.
        if (StringUtils.isNotBlank(id)) {
            for (AnalyticsProvider ap : this) {
                if (ap.getId().equals(id)) {
                    result = ap;
                    break;
                }
            }
        }
        return result;
    }
}
