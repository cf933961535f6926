package org.renvaren.app.builder.common.components.worldmap;

/**
 * Listener interface to know when a country is selected.
 */
public interface WorldMapListener
{
	/**
	 * Called when a country is selected by clicking in the map.
	 *
	 * @param isoCode The ISO code of the selected country.
	 */
	void onCountrySelected(String isoCode);
}
