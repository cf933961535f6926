/*
 * Stores a user's details as an ordered list of field-code/value pairs, searched linearly by code.
 * add always appends, while addOrModifyDetail updates the first detail with that code or appends a
 * new one if there is none.
 */
package org.renvaren.app.lib.common.users;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class UserDetails extends ArrayList<UserDetail> {

	public UserDetail add(String fieldCode, String value) {

		UserDetail detail = new UserDetail(fieldCode, value);
		add(detail);
		return detail;
	}

	public void addOrModifyDetail(String fieldCode, String value) {

		UserDetail detail = getDetail(fieldCode);
		
		if (detail != null) {
			
			detail.setValue(value);
		} else {
			
			add(fieldCode, value);
		}
	}

	private UserDetail getDetail(String fieldCode) {
	
		UserDetail result = null;
		
		for (UserDetail detail : this) {

			// The first match wins, so a duplicate code added later with add is never read or
			// updated through the by-code methods.
			if (detail.getFieldCode().equals(fieldCode)) {
				
				result = detail;
				break;
			}
		}
		
		return result;
	}

	public String getDetailValue(String fieldCode) {

		UserDetail ud = getDetail(fieldCode);
		// A missing detail reads as an empty string, so callers of this method cannot tell it
		// apart from a detail whose value is empty.
		return (ud != null ? ud.getValue() : "");
	}
	
	public boolean hasNonEmptyDetail(String fieldCode) {
		
		boolean found = false;
		UserDetail detail = getDetail(fieldCode);
		
		if (detail != null && StringUtils.isNotBlank(detail.getValue()))
			found = true;

		return found;
	}

}
