package org.renvaren.app.lib.dictionary.contribution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection of contribution objects.
 */
public class Contributions extends ArrayList<Contribution> {

    /**
     * @return the <tt>Contribution</tt> by the specified ID.
     */
    public Contribution getById(String id) {
        Contribution result = null;

        for (Contribution contribution : this) {
            // Assumes each contribution id is non-null; returns the first match when ids repeat.
            if (contribution.getId().equals(id)) {
                result = contribution;
                break;
            }
        }

        return result;
    }

    /**
     * Removes the contribution with the specified id.
     *
     * @param id the id of the contribution
     *
     * @return true if the contribution was removed
     */
    public boolean removeById(String id) {
        Contribution contribution = getById(id);

        // remove(Object) uses equals, so if Contribution overrides equals it could remove an equal
        // item other than the one found.
        return ((contribution != null) && remove(contribution));
    }

    /**
     * Replaces the contribution with the specified id with {@code replacement}.
     *
     * @param id the id of the contribution to replace
     * @param replacement the new contribution
     *
     * @return true if a contribution was replaced
     */
    public boolean replaceById(String id, Contribution replacement) {
        boolean result = false;

        for (int i = 0; i < size(); i++) {
            // Only the first contribution with a matching id is replaced; the replacement's own id
            // is not checked.
            if (get(i).getId().equals(id)) {
                set(i, replacement);
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * @return contributions queued but not yet sent
     */
    public List<Contribution> getPending() {
        return getByStatus(ContributionStatus.PENDING);
    }

    /**
     * @return contributions already sent
     */
    public List<Contribution> getSent() {
        return getByStatus(ContributionStatus.SENT);
    }

    /**
     * @return the number of contributions queued but not yet sent
     */
    public int getPendingCount() {
        // Builds a filtered list on each call; the cost grows with the queue size.
        return getPending().size();
    }

    /**
     * @return true if there is at least one contribution queued but not yet sent
     */
    public boolean hasPending() {
        return (getPendingCount() > 0);
    }

    /**
     * Marks the contributions with the given ids as sent.
     *
     * @param ids the ids of the contributions
     * @param sentAt the sent timestamp for the contributions
     */
    public void markSent(Collection<String> ids, String sentAt) {
        // Unknown ids are ignored; an id that is already sent has its sentAt overwritten.
        for (String id : ids) {
            Contribution contribution = getById(id);
            if (contribution != null) {
                contribution.setStatus(ContributionStatus.SENT);
                contribution.setSentAt(sentAt);
            }
        }
    }

    /**
     * @return the contributions with the specified status
     */
    private List<Contribution> getByStatus(ContributionStatus status) {
        List<Contribution> result = new ArrayList<>();

        for (Contribution contribution : this) {
            // Compared by identity, which is sound for enum constants.
            if (contribution.getStatus() == status) {
                result.add(contribution);
            }
        }

        return result;
    }
}
