/*
 * Callback for clicked links; tooltip text defaults to empty.
 */
package org.renvaren.app.builder.common.components;

public interface LinkClickListener {

    public void onLinkClicked(String link);

    public default String onGetLinkToolTip(String link) { return ""; }
}
