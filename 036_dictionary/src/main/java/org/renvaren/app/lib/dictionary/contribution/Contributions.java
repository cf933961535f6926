package org.renvaren.app.lib.dictionary.contribution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A list of Contribution objects.
 */
public class Contributions extends ArrayList<Contribution> {
	/**
	 * Gets a contribution by id, or null.
	 */
	public Contribution getById(String id) {
		Contribution result = null;
		for (Contribution c : this) {
			// c.getId() is the receiver of equals, so a null id argument finds nothing instead of
			// throwing. Only the first match is returned when ids repeat.
			if (c.getId().equals(id)) {
				result = c;
				break;
			}
		}
		return result;
	}

	/**
	 * Removes a contribution by id. Returns true if one was removed.
	 */
	public boolean removeById(String id) {
		Contribution c = getById(id);
		// Removal uses equals on the element itself, and only one element is removed even if ids
		// repeat.
		return ((c != null) && this.remove(c));
	}

	/**
	 * Replaces a contribution by id with a new instance. Returns false if not found.
	 */
	public boolean replaceById(String id, Contribution replacement) {
		boolean result = false;
		for (int i = 0; i < this.size(); i++) {
			if (this.get(i).getId().equals(id)) {
				// The replacement takes the same position, so the list order, and with it the
				// pending order, is kept.
				this.set(i, replacement);
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Gets the contributions that have not yet been sent, in list order.
	 */
	public List<Contribution> getPending() {
		return getByStatus(ContributionStatus.PENDING);
	}

	/**
	 * Gets the contributions that have been sent: most recently sent first, ties broken by most
	 * recently created.
	 */
	public List<Contribution> getSent() {
		List<Contribution> result = getByStatus(ContributionStatus.SENT);
		Collections.sort(result, (a, b) -> {
			// The arguments are b then a, so the sort is descending. A timestamp that is missing
			// or unparseable counts as 0, which places it last.
			int compare = Long.compare(getTime(b.getSentAt()), getTime(a.getSentAt()));
			return (compare != 0) ? compare : Long.compare(getTime(b.getCreatedAt()), getTime(a.getCreatedAt()));
		});
		return result;
	}

	private static long getTime(String timestamp) {
		Date d = ContributionJson.parseTimestamp(timestamp);
		// The epoch stands in for an unknown time so that the sort never sees a null.
		return (d != null) ? d.getTime() : 0;
	}

	/**
	 * Gets the number of pending contributions.
	 */
	public int getPendingCount() {
		return getPending().size();
	}

	/**
	 * Indicates whether there are any pending contributions.
	 */
	public boolean hasPending() {
		return (getPendingCount() > 0);
	}

	/**
	 * Marks the contributions with the given ids as sent with the given timestamp.
	 */
	public void markSent(Collection<String> ids, String sentAt) {
		// Ids that are not found are skipped without notice. Marking an item that is already sent
		// overwrites its sentAt.
		for (String id : ids) {
			Contribution c = getById(id);
			if (c != null) {
				c.setStatus(ContributionStatus.SENT);
				c.setSentAt(sentAt);
			}
		}
	}

	private List<Contribution> getByStatus(ContributionStatus status) {
		List<Contribution> result = new ArrayList<>();
		for (Contribution c : this) {
			// The comparison uses identity, which works because the statuses are enum constants.
			if (c.getStatus() == status) {
				result.add(c);
			}
		}
		return result;
	}
}
