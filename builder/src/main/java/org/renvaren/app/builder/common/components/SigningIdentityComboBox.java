package org.renvaren.app.builder.common.components;

import java.util.ArrayList;

import javax.swing.JComboBox;

import org.renvaren.app.builder.common.utils.SigningIdentity;
import org.renvaren.app.builder.common.utils.SigningUtils;

/**
 * A combo box to display a list of signing identities, which includes display
 * logic to show only the names of the signing identities.
 */
public class SigningIdentityComboBox extends JComboBox<String>
{
	/**
	 * Possible states of a certificate; Valid and available, expired and
	 * available, or not present/it needs to be loaded.
	 */
	public enum CertificateState
	{
		/** Certificate is valid and available. */
		Valid,
		/** Certificate is expired, but still available to use. */
		Expired,
		/** Certificate is not present or needs to be loaded/installed. */
		NotPresent
	}

	/**
	 * Kept parallel to the combo items: entry i is the identity shown as item i, so every insert
	 * into one must be mirrored in the other.
	 */
	private ArrayList<SigningIdentity> mIdentities = new ArrayList<>();

	/**
	 * Instantiates a new instance.
	 */
	public SigningIdentityComboBox()
	{
		updateAvailableSigningIdentities();
	}

	/**
	 * Updates the list of available signing identities.
	 */
	public void updateAvailableSigningIdentities()
	{
		ArrayList<SigningIdentity> identities = SigningUtils.getAvailableSigningIdentities();
		// Items are rebuilt only when the lookup returns a list.
		if (identities != null)
		{
			mIdentities = identities;
			removeAllItems();
			for (SigningIdentity identity : mIdentities)
			{
				addItem(getUniqueDisplayName(identity));
			}
		}
	}

	/**
	 * Sets the selected signing identity item in the combo box. Attempts to
	 * find a match, then a matching name, then adds a custom entry using the
	 * one specified if a match can't be found.
	 * 
	 * @param target
	 *            signing identity to try to select
	 * @return the selected item based on the match that was found
	 */
	public SigningIdentity setSigningIdentity(SigningIdentity target)
	{
		SigningIdentity result = null;
		if (target == null)
		{
			return null;
		}

		ArrayList<Integer> indices = new ArrayList<>();
		SigningIdentity identity;
		SigningIdentity.CertificateState state;
		// Items may carry a " (n)" suffix, so only items equal to the bare name are collected
		// here.
		String name = target.getName();
		// loop through all items to find all the matching names
		for (int index = 0; index < getItemCount(); index++)
		{
			String item = getItemAt(index);
			if (item.equalsIgnoreCase(name))
			{
				indices.add(index);
			}
		}

		// next loop through all the matching names, looking for a match
		for (int index : indices)
		{
			// Reading by item index relies on mIdentities staying aligned with the items.
			identity = mIdentities.get(index);
			// if a full match is found, select it
			if (identity.equals(target))
			{
				setSelectedIndex(index);
				result = identity;
				break;
			}
		}

		// next loop through all the matching names, looking for one that is
		// valid
		if (result == null)
		{
			// Without an exact match, the first same-named identity whose certificate is Valid is
			// selected.
			for (int index : indices)
			{
				identity = mIdentities.get(index);
				// see if the certificate is available and valid for this item
				state = SigningUtils.getCertificateState(identity);
				if (state == SigningIdentity.CertificateState.Valid)
				{
					// select this certificate; it is valid
					setSelectedIndex(index);
					result = identity;
					break;
				}
			}
		}

		// next, see if there are any identities with matching name (even
		// if they are not currently present in the list)
		if (result == null)
		{
			// Searches beyond the listed identities; the first match is inserted at index 0 in
			// both lists to keep them aligned.
			ArrayList<SigningIdentity> matchingNames = SigningUtils.getMatchingSigningIdentities(target.getName());
			if (matchingNames.size() > 0)
			{
				// there are items with matching name. Add an entry
				// (at the top of the list, since it was not present).
				identity = matchingNames.get(0);
				mIdentities.add(0, identity);
				// The name is computed before insertion, so it gets a suffix if the name is
				// already listed.
				String displayName = getUniqueDisplayName(identity);
				insertItemAt(displayName, 0);
				setSelectedIndex(0);
				result = identity;
			}
		}

		// if we still haven't found anything to select, the matching name isn't
		// present. Add it.
		if (result == null)
		{
			// Last resort: the target itself is listed and selected, so this returns null only for
			// a null target.
			mIdentities.add(0, target);
			String displayName = getUniqueDisplayName(target);
			insertItemAt(displayName, 0);
			setSelectedIndex(0);
			result = target;
		}

		return result;
	}

	/**
	 * Gets the selected signing identity item.
	 * 
	 * @return selected signing identity
	 */
	public SigningIdentity getSelectedIdentity()
	{
		SigningIdentity result = null;
		int index = getSelectedIndex();
		if (index >= 0 && mIdentities != null && mIdentities.size() > index)
		{
			result = mIdentities.get(index);
		}
		return result;
	}

	/**
	 * Gets a unique display name for the signing identity, checking what's in
	 * the combo box already and adding " (#)" at the end with a duplicate number
	 * if needed.
	 * 
	 * @param identity
	 *            the signing identity to get a display name for
	 * @return the display name of the signing identity to add to the combo box
	 */
	public String getUniqueDisplayName(SigningIdentity identity)
	{
		String displayNameInitial = identity.getName();
		String displayName = displayNameInitial;
		int duplicates = 0;
		// Single pass, so a repeat is found only if it comes later in the list. For example, items
		// "A" then "A (2)" give "A (3)".
		for (int i = 0; i < getItemCount(); i++)
		{
			String item = getItemAt(i);
			if (item.equalsIgnoreCase(displayName))
			{
				duplicates++;
				// increase the number at the end in parentheses
				displayName = displayNameInitial + " (" + (duplicates + 1) + ")";
			}
		}
		return displayName;
	}

}
