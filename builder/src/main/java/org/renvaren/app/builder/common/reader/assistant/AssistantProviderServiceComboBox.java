package org.renvaren.app.builder.common.reader.assistant;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.ai.AIProviderService;

/**
 * A combo box for displaying AI providers that the user can choose from.
 */
public class AssistantProviderServiceComboBox extends JComboBox<String> {
	
	/**
	 * Constructor
	 * 
	 * Displays all AI services that are currently available for use.
	 */
	public AssistantProviderServiceComboBox() {
		super();
		// Items are the display names, in enum order, so lookups elsewhere must match on display
		// name rather than on enum values or indexes.
		for (AIProviderService service : AIProviderService.values()) {
			if (isServiceAvailable(service)) {
				addItem(service.getDisplayName());
			}
		}
	}
	
	/**
	 * Determines if the AI provider service can be used.
	 * 
	 * AERO is not available; all other services are.
	 * 
	 * @param service - Service 
	 * @return <code>true</code> if the service is available for the user to use.
	 */
	private boolean isServiceAvailable(AIProviderService service) {
		return (service != AIProviderService.AERO);
	}
	
	/**
	 * This moves the currently-selected AI service to match the given service.
	 * 
	 * @param service - An AI provider service
	 */
	public void setSelectedService(AIProviderService service) {
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			// Matching ignores case; if no item matches (e.g. AERO), the selection is left
			// unchanged.
			if (name.equalsIgnoreCase(service.getDisplayName())) {
				setSelectedIndex(i);
				break;
			}
		}
	}
	
	/**
	 * This finds the currently-selected AI service and returns the
	 * enum value for it.
	 * 
	 * @return The enum value for the currently-selected AI service,
	 *      or OPENAI if nothing matches.
	 */
	public AIProviderService getSelectedService() {
		// OPENAI is the fallback when nothing is selected or the text matches no service.
		AIProviderService result = AIProviderService.OPENAI;
		String item = (String)getSelectedItem();
		for (AIProviderService service : AIProviderService.values()) {
			// The null check covers an empty combo box, where getSelectedItem() returns null.
			if ((item != null) && item.equalsIgnoreCase(service.getDisplayName())) {
				result = service;
				break;
			}
		}
		return result;
	}
}
