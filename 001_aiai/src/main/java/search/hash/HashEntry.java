package search.hash;

/**
 * An entry of a HashTable, keyed by a position hash. Entries whose hashes fall in the same bucket
 * are chained through next().
 */
public interface HashEntry
{
	/**
	 * HashTable compares the full 64 bits, so two positions share an entry only when their whole
	 * hashes are equal.
	 */
	long getHash();

	void setHash(long hash);

	/** @return the next entry in the bucket's chain, or null. */
	HashEntry next();

	/** Sets the next entry in the chain, and returns it. */
	HashEntry setNext(HashEntry toAdd);

	/** @return the entry in the chain from this one that has the hash, or null. */
	HashEntry peekMatching(long thash);

	/** Puts toAdd in front of this entry, and returns the new head of the chain. */
	HashEntry addToHead(HashEntry toAdd);

	/** @return the entry in the chain that has both the hash and the depth from the root, or null. */
	HashEntry peekMatching(long thash, int depthFromRoot);

	/**
	 * -1 for kinds not kept per depth. Lookups by hash alone ignore this value.
	 */
	int depthFromRoot();
}
