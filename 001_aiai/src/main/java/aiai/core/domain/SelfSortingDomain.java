package aiai.core.domain;

/**
 * A domain that orders its own actions for the search.
 */
public interface SelfSortingDomain extends Domain {
	/** @return negative, zero or positive as action indexA should be tried before, with or after indexB. */
	int compare(int indexA, int indexB);
}
