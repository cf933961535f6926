/*
 * Base for tree nodes that pair an app definition with display metadata: page id, icon name, image
 * type, card and cards-page description ids, card status and simple-view visibility. Subclasses
 * override only what differs. The defaults are null ids, the "generic" image type, no card status
 * and visibility in the simple view.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BaseNode {
    private AppDefinition mApp;

    public BaseNode(AppDefinition app) { this.mApp = app; }

    public AppDefinition getAppDefinition() { return this.mApp; }
    public void setAppDefinition(AppDefinition app) { this.mApp = app; }

    /**
     * Labels for every subclass are fetched through the one shared StringManager instance.
     */
    protected static String getString(String id) { return StringManager.INSTANCE.getString(id); }

    public String getIconName() { return null; }
    public String getImageType() { return "generic"; }
    public String getCardDescriptionStringId() { return null; }
    public String getCardsPageDescriptionStringId() { return null; }

    public boolean hasCardStatus() { return false; }
    public boolean isCardStatusOn() { return false; }

    public String getPageId() { return null; }
    /**
     * This is true only when getPageId is not blank per StringUtils.isNotBlank, so subclasses that
     * keep the null default report no page.
     */
    public boolean hasPageId() {
        return StringUtils.isNotBlank(getPageId());
    }

    public boolean isVisibleInSimpleView() {
        return true;
    }
}
