/*
 * Records opening-book results for one hashed position: how many games passed through it and how
 * many the owner won or drew. Entries are read from and written to pipe-separated lines in the
 * order hash, depth, owner, count, wins, draws, and chain through next like other hash entries.
 * Scores count a draw as half a win, and the bounds form a 95% Wilson score interval around that
 * mean.
 */
package search.hash;

import aiai.core.Definitions;

public class OpeningEntry implements HashEntry {
	private final static String SEPARATOR = "|";
	/**
	 * z value for a two-sided 95% interval.
	 */
	private final static double C95 = 1.960;

	private long hash;
	private int depth;
	private int count;
	private int owner;
	private int wins;
	private int draws;

	private static final long fromHash(String val) {
		try {
			// Hashes written by toFileEntry are hex, read back unsigned so values above
			// Long.MAX_VALUE still parse; other text falls back to signed decimal.
			return Long.parseUnsignedLong(val, 16);
		} catch( Exception e ) {
			return Long.parseLong(val);
		}
	}
	
	public OpeningEntry(String fileentry) {
		// split takes a regex, so the pipe is escaped.
		String[] fields = fileentry.split("\\|");
		int idx = 0;
		this.hash = fromHash(fields[idx++]);
		this.depth =  Integer.parseInt(fields[idx++]);
		this.owner =  Integer.parseInt(fields[idx++]);
		this.count =  Integer.parseInt(fields[idx++]);
		this.wins  =  Integer.parseInt(fields[idx++]);
		this.draws = Integer.parseInt(fields[idx++]);
	}

	public OpeningEntry() {
	}

	@Override
	public long getHash() {
		return hash;
	}

	@Override
	public void setHash(long hash) {
		this.hash = hash;
	}

	public void update( int reportedDepth, int reportedOwner, int [] results ) {
		// depth and owner are fixed by the first result only.
		if( resultCount() == 0 ) {
			depth = reportedDepth;
			owner = reportedOwner;
		}
		count++;
		// The stored owner's result is read; 1 counts a win, 0 a draw, and anything else adds only
		// to count, so it shows as a loss.
		switch( results[owner] ) {
		case 0:	// draw
			draws++;
			break;
		case 1:	// win
			wins++;
			break;
		default:
			break;
		}
	}


	/**
	 * Set up an entry in one fell swoop.
	 * @param newWins
	 * @param newDraws
	 * @param newCount
	 */
	public void reset(int newWins, int newDraws, int newCount) {
		// depth and owner are left as they were.
		this.count = newCount;
		this.wins=newWins;
		this.draws=newDraws;
	}

	/** Merge another opening entry */
	public void merge( OpeningEntry other ) {
		// Only the counts are added; this entry keeps its own depth and owner.
		this.count += other.count;
		this.wins += other.wins;
		this.draws += other.draws;
	}

	public boolean isInteresting() {
		if( resultCount() > 0 ) {
			return true;
		}
		return false;
	}

	public double lowerBound() {
		int numResults = resultCount();
		if( numResults == 0 ) {
			return 0.0;
		}
		// With 6 wins, 2 draws and 10 results, phat is 0.7 and the lower bound comes to about
		// 0.40.
		double phat = ( 1.0 * wins + 0.5 * draws ) / numResults;
		return (phat + C95 * C95 / (2 * numResults) - C95 * Math.sqrt((phat*(1-phat)+ C95*C95/(4*numResults))/numResults))/(1+C95*C95/numResults);
	}

	public double upperBound() {
		int numResults = resultCount();
		if( numResults == 0 ) {
			return 0.0;
		}
		double phat = ( 1.0 * wins + 0.5 * draws ) / numResults;
		// The same example gives an upper bound of about 0.89.
		return (phat + C95 * C95 / (2 * numResults) + C95 * Math.sqrt((phat*(1-phat)+ C95*C95/(4*numResults))/numResults))/(1+C95*C95/numResults);
	}

	public double mean() {
		int numResults = resultCount();
		if( numResults == 0 ) {
			return 0.0;
		}
		return ( 1.0 * wins + 0.5 * draws ) / numResults;
	}


	public String description() {
		int numResults = resultCount();
		if( numResults == 0 ) {
			return "";
		}

		// Losses are whatever results are neither wins nor draws.
		int losses = count - wins - draws;
		return new StringBuilder().append("wlb=").append(Definitions.twodp.format(lowerBound())).append(", w/d/l=").append(Definitions.twodp.format((double)(100 * wins) / numResults)).append("%/").append(Definitions.twodp.format((double)(100 * draws) / numResults)).append("%/").append(Definitions.twodp.format((double)(100 * losses) / numResults)).append("%").toString();
	}

	/** Number of results recorded for this entry. */
	public int resultCount() {
		return count;			
	}

	/** Very condensed, suitable for putting on a graph */
	public String conciseDescription() {
		if( resultCount() == 0 ) {
			return "";
		}
		// Half the interval width; for the example above this prints 0.70+/-0.25.
		double range = (upperBound() - lowerBound())/2.0;
		return new StringBuilder().append(Definitions.twodp.format(mean())).append("+/-").append(Definitions.twodp.format(range)).toString();
	}

	/** summarise the entry */
	public String toFileEntry() {
		StringBuilder sb = new StringBuilder(120);
		// Long.toHexString writes the unsigned form, which fromHash reads back.
		sb.append(Long.toHexString(hash)).append(OpeningEntry.SEPARATOR);
		sb.append(depth).append(OpeningEntry.SEPARATOR);
		sb.append(owner).append(OpeningEntry.SEPARATOR);
		sb.append(count).append(OpeningEntry.SEPARATOR);
		sb.append(wins).append(OpeningEntry.SEPARATOR);
		sb.append(draws);
		return sb.toString();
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
		throw new UnsupportedOperationException("Depth not supported here.  Yet.");
	}

	@Override
	public int depthFromRoot() {
		throw new UnsupportedOperationException("Depth not supported here.  Yet.");
	}

	public int wins() {
		return wins;
	}

	public int draws() {
		return draws;
	}

	public int losses() {
		return count - wins - draws;
	}

	public int owner() {
		return owner;
	}

}
