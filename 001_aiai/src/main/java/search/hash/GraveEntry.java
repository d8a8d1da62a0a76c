/*
 * Stores playout statistics for one hashed position: a total sum and playout count, plus
 * per-action sums and counts in two maps keyed by a relative action hash, one for the position's
 * own children and one for AMAF statistics. Entries chain through next, and lookups walk that
 * chain comparing hashes.
 */
package search.hash;

import java.util.HashMap;
import java.util.Map;

public class GraveEntry implements HashEntry {
	public static class ANode {
		public double sum;
		public int playouts;

		@Override
		public String toString() {
			return new StringBuilder().append(sum).append("/").append(playouts).toString();
		}
	}

	public int owner;
	public double sum;
	public int playouts;
	public final Map<Long,ANode> children = new HashMap<>();
	public final Map<Long,ANode> AMAMF = new HashMap<>();

	@Override
	public String toString() {
		return new StringBuilder().append("Node [owner=").append(owner).append(", sum=").append(sum).append(", playouts=").append(playouts).append(", children=").append(children).append(", AMAMF=").append(AMAMF).append("]").toString();
	}

	/**
	 * Get the AMAF statistics for an action, creating them if absent.
	 * @param relativeActionHash
	 * @return
	 */
	public ANode getOrCreateAMAMF(long relativeActionHash) {
		// Boxing the key once lets both the lookup and the insert use it; a new ANode starts at
		// 0/0.
		Long key = relativeActionHash;
		ANode val = AMAMF.get(key);
		if( val == null ) {
			val = new ANode();
			AMAMF.put(key, val );
		}
		return val;
	}

	public ANode getOrCreateChild(long relativeActionHash) {
		Long key = relativeActionHash;
		ANode val = children.get(key);
		if( val == null ) {
			val = new ANode();
			children.put(key, val );
		}
		return val;
	}

	private long hash;

	@Override
	public long getHash() {
		return hash;
	}

	@Override
	public void setHash(long hash) {
		this.hash = hash;
	}

	@Override
	public HashEntry next() {
		return next;
	}

	@Override
	public HashEntry setNext(HashEntry toAdd) {
		this.next = toAdd;
		return toAdd;
	}

	private HashEntry next;

	@Override
	public HashEntry peekMatching( long thash ) {
		HashEntry test = this;
		while( test != null && test.getHash() != thash ) {
			test = test.next();
		}
		return test;
	}

	@Override
	public HashEntry addToHead( HashEntry toAdd ) {
		toAdd.setNext( this );
		return toAdd;
	}

	@Override
	public HashEntry peekMatching(long thash, int depthFromRoot) {
		HashEntry test = this;
		// Both hash and depth must match; since this class reports depth -1, a GraveEntry in the
		// chain matches only when -1 is asked for.
		while( test != null && ( test.getHash() != thash || test.depthFromRoot() != depthFromRoot )  ) {
			test = test.next();
		}
		return test;	}

	@Override
	public int depthFromRoot() {
		// Fixed at -1, as no depth is stored.
		return -1;
	}

}
