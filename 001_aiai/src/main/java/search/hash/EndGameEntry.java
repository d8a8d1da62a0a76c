/*
 * Holds a solved result for one hashed position, such as a win, loss or draw at a given depth, and
 * links to other entries in the same chain through next. compareTo orders entries best first for
 * the owner.
 */
package search.hash;

public class EndGameEntry implements HashEntry, Comparable<EndGameEntry> {
	private long hash;
	public long best;

	public int knownValue;	// -3 abandoned, -2 in progress, -1 loss, 0 draw, +1 win (for owner)
	public int depth;
	public int moveIndex;
	public int owner;

	@Override
	public long getHash() {
		return hash;
	}

	@Override
	public void setHash(long hash) {
		this.hash = hash;
	}

	@Override
	public int compareTo(EndGameEntry that) {
		if( this.knownValue != that.knownValue ) {
			// Negated so that higher values, with wins highest, sort first.
			return -Integer.compare( this.knownValue, that.knownValue );
		}
		// Among wins the shorter one comes first; otherwise the longer one does, so a loss in 5
		// sorts ahead of a loss in 3.
		return this.knownValue == +1 ? Integer.compare(this.depth, that.depth) : - Integer.compare( this.depth, that.depth );
	}

	public String description() {
		switch( knownValue ) {
		case -1:
			return new StringBuilder().append("loss in ").append(depth).toString();
		case 0:
			return new StringBuilder().append("draw in ").append(depth).toString();
		case +1:
			return new StringBuilder().append("win in ").append(depth).toString();
		case -2:
			return "game still in progress";
		case -3:
			return "game abandoned";
		default:
			return "";
		}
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
		// Walks the chain from this entry and returns the first entry with an equal hash, or null.
		while( test != null && test.getHash() != thash ) {
			test = test.next();
		}
		return test;
	}

	@Override
	public HashEntry addToHead( HashEntry toAdd ) {
		// The new entry becomes the head and is returned, so the caller must keep the returned
		// reference.
		toAdd.setNext( this );
		return toAdd;
	}



	@Override
	public HashEntry peekMatching(long thash, int depthFromRoot) {
		throw new UnsupportedOperationException("Depth not supported here.  Yet.");
	}

	@Override
	public int depthFromRoot() {
		throw new UnsupportedOperationException("Depth not supported here.  Yet.");
	}

}
