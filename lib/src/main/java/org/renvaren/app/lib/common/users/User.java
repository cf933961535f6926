/*
 * Holds one user as an id, a date added, the id of the admin who added them and a list of
 * field-code/value details, and converts the user to and from a string-keyed map. fromMap sends
 * the date and admin-id keys to their fields and appends every other key as a detail. toMap writes
 * them back under the camelCase keys, with the date formatted by DATE_FORMAT in both directions.
 */
package org.renvaren.app.lib.common.users;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class User {

	private String mId;
	private Date mDateAdded;
	private String mAddedByAdminId;
	private UserDetails mDetails;

	private static final String USER_ADDED_BY_ADMIN_ID = "addedByAdminId";
	private static final String USER_DATE_ADDED = "dateAdded";
	public static final String USER_FIRSTNAME = "firstName";
	public static final String USER_LASTNAME = "lastName";
	public static final String USER_TEL_NUMBER = "telNumber";
	public static final String USER_CHURCH = "church";
	public static final String USER_ACCESS_CODE = "accessCode";
	
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public User() {

		init();
	}

	public User(Map<String, Object> map) {

		init();
		fromMap(map);
	}

	/**
	 * Both constructors call this, so the details list exists before fromMap appends to it, and
	 * the admin id starts as an empty string rather than null.
	 */
	private void init() {

		mDetails = new UserDetails();
		mAddedByAdminId = "";
	}
	
	public String getId() {
		return mId;
	}

	public boolean hasId() {
		return (StringUtils.isNotBlank(mId) ? true : false);
	}

	public void setId(String id) {
		mId = id;
	}

	public Date getDateAdded() {
		return mDateAdded;
	}

	public boolean hasDateAdded() {
		return (mDateAdded != null ? true : false);
	}

	public void setDateAdded(Date date) {
		mDateAdded = date;
	}

	/**
	 * Blank text, or text that does not match DATE_FORMAT, leaves the date as it was, because the
	 * ParseException is caught and ignored.
	 */
	private void setDateAdded(String dateStr) {

		SimpleDateFormat sdf = new SimpleDateFormat(User.DATE_FORMAT, Locale.US);

		if (StringUtils.isNotBlank(dateStr)) {
			Date modifiedDate;
			try {
				modifiedDate = sdf.parse(dateStr);
				if (modifiedDate != null)
					setDateAdded(modifiedDate);
			} catch (ParseException e) {
			}
		}
	}

	public UserDetails getDetails() {
		return mDetails;
	}

	public void setDetails(UserDetails details) {
		mDetails = details;
	}

	public void addOrModifyDetail(String key, String value) {
		mDetails.addOrModifyDetail(key, value);
	}

	public boolean hasDetails() {
		return (mDetails != null && !mDetails.isEmpty() ? true : false);
	}
	
	public String getAddedByAdminId() {
		return mAddedByAdminId;
	}

	public void setAddedByAdminId(String id) {
		mAddedByAdminId = id;
	}
	
	public void fromMap(Map<String, Object> map) {

		String val;

		for (Map.Entry<String, Object> entry : map.entrySet()) {

			String key = entry.getKey();

			// Values that are not strings, null included, become an empty string.
			val = (entry.getValue() instanceof String ? (String) entry.getValue() : "");
			
			// Both the camelCase key and the hyphenated form are accepted on input. Any other key
			// becomes a detail, and it is appended even if an earlier fromMap call already added a
			// detail with that code.
			if (key.equals(USER_DATE_ADDED) || key.equals("date-added")) {

				setDateAdded(val);
				
			} else if (key.equals(USER_ADDED_BY_ADMIN_ID) || key.equals("added-by-admin-id")) {
				
				mAddedByAdminId = val;
				
			} else
				mDetails.add(key, val);
		}
	}

	public Map<String, Object> toMap() {

		HashMap<String, Object> result = new HashMap<>();

		// The date and the admin id are left out when they are unset or blank, so a new User with
		// no details gives an empty map.
		if (hasDateAdded())
			result.put(USER_DATE_ADDED, getDateAsString());
		
		if (StringUtils.isNotBlank(mAddedByAdminId))
		    result.put(USER_ADDED_BY_ADMIN_ID, getAddedByAdminId());

		// If details share a field code, only the last one in list order survives, because each
		// put replaces the previous value.
		for (UserDetail detail : getDetails())
			result.put(detail.getFieldCode(), detail.getValue());

		return result;
	}

	public String getDateAsString() {

		SimpleDateFormat sdf = new SimpleDateFormat(User.DATE_FORMAT, Locale.US);
		return sdf.format(getDateAdded());
	}

}
