/*
 * Holds a list of users, with helpers that create and append either a blank user or one built from
 * a map, plus a sort by date added.
 */
package org.renvaren.app.lib.common.users;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class Users extends ArrayList<User> {

	public User add() {

		User newUser = new User();
		add(newUser);
		return newUser;
	}

	public User add(Map<String, Object> map) {

		User newUser = new User(map);
		add(newUser);
		return newUser;
	}
	
    public void sortByDateAdded() {

        Collections.sort(this, new Comparator<User>() {
            public int compare(User user1, User user2) {

                // Users without a date sort before every dated user and keep their relative order,
                // since Collections.sort is stable; dated users go oldest first.
                if (user1.hasDateAdded() && user2.hasDateAdded()) {
                    return user1.getDateAdded().compareTo(user2.getDateAdded());

                } else if (user1.hasDateAdded()) {
                    return 1;

                } else {
                    return (user2.hasDateAdded() ? -1 : 0);
                }
            }
        });
    }
}
