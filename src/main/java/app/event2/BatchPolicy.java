package app.event2;

import java.util.Collection;

/**
 * A policy to determine which events will be included in a batch according to a specific criteria (such as size restrictions)
 * @param <S> a sized event that may be included in a batch
 */
public interface BatchPolicy<S> {

    /**
     * Returns how many leading events of the batch fit the policy.
     */
    int countFitting(Collection<S> batch);
}
