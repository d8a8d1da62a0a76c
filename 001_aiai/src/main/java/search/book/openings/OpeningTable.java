package search.book.openings;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.FastMaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.ProgressMonitor;

import search.Search;
import search.book.Book;
import search.hash.GameEntry;
import search.hash.GameReference;
import search.hash.HashEntry;
import search.hash.HashTable;
import search.hash.OpeningEntry;
import search.node.DisplayNode;
import search.node.OpeningDisplayNode;

/** Holds and manages a collection of OpeningEntry-s, representing the
 * explored part of the game tree 
 * */
public class OpeningTable implements Book {
	private static final int TABLE_SIZE = 20; /* default is 20 */

	/** 
	 * Values for the openingDepth of addPossiblyIncompleteGame: OPENING_DISABLED adds nothing,
	 * FULL_GAME records positions over the whole game
	 */
	private static final int OPENING_DISABLED = 0;
	private static final int FULL_GAME = -1;

	private static final String VERSION = "version";

	private static final String COUNT = "count";

	/** table we are querying */
	private HashTable positionTable = new HashTable(OpeningEntry.class, TABLE_SIZE);

	/** list of games stored on the disk */
	private final HashTable gameListTable = new HashTable(GameEntry.class, TABLE_SIZE);

	/** finds the GameEntry-s for games that passed through a given position */
	private final HashTable gameRefTable = new HashTable(GameReference.class, TABLE_SIZE);

	/** Contains the domain Name for which openings are valid. */
	private final String domainName;
	/** contains the initial State descriptor, to ensure we dont given the openings to a different "initial state" */
	private final String initialStateDescription;
	
	
	/** count of the games that are accounted in the hash map */
	public int gameCount;

	/** positions already merged during the current merge */
	private Set<Long> mergedHashes;
	
	
	public OpeningTable(ProgressMonitor pmon, DomainWrapper dw) {
		domainName = dw.domain().name();
		initialStateDescription = dw.domain().getInitialStateDescription();

		/* try to import game statistics */
		this.gameCount = 0;
		try {
			File openingsFile = dw.getOpeningsFile();
			if (openingsFile.exists()) {
				importEntries(pmon, dw.getOpeningsFile());
				System.out.println(stats());
			} else {
				System.out.println("No opening file exists - can't find " + openingsFile.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public OpeningTable(DomainWrapper dw, String fileName) {
		domainName = dw.domain().name();
		initialStateDescription = dw.domain().getInitialStateDescription();

		/* try to import game statistics */
		this.gameCount = 0;
		try {
			File openingsFile = new File(fileName);
			if (openingsFile.exists()) {
				importEntries(null, openingsFile);
				System.out.println(stats());
			} else {
				System.out.println("No opening file exists - can't find " + openingsFile.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String stats() {
		return "Imported positions=" + positionTable.records + ", games=" + gameListTable.records + ", refs="
				+ gameRefTable.records;
	}

	public synchronized void addPossiblyIncompleteGame(Domain initialState, int[] moveList, int[] mctsResults, int openingDepth) {
		// OPENING_DISABLED and a null move list both return before the game count changes.
		if (openingDepth == 0 || moveList == null) { // early out if nothing to add 
			return;
		}
		// The count goes up before validation, so skipped records are counted too.
		gameCount++;

		int depth;
		// With FULL_GAME every position up to the end of the move list is eligible; any other
		// positive value is capped at the list length.
		if (openingDepth == -1) {
			depth = moveList.length;
		} else {
			depth = Math.min( moveList.length, openingDepth );
		}

		/* Determine whether we can play through this sequence of moves from the initial state */
		try {
			// The whole move list is replayed on a separate instance first, so an illegal record
			// is rejected before any table is touched.
			DomainUtils.newFromHistory( initialState, moveList );
			
		} catch (Exception e) {
			System.out.println("Invalid game record - skipped: " + Arrays.toString( moveList ));
			return;
		}

		Domain dom = initialState.deepCopy();

		// This stays -1 only if the loop never runs, e.g. when the initial state is already
		// terminal.
		long lastHash = -1;

		int count = 0;
		int owner = dom.getOwner();
		// Each pass records the position before the move is applied, so up to depth+1 positions
		// are recorded. For the first position the owner is the one at the start; after that it is
		// the owner who made the move that led into the position.
		while (count < moveList.length && count <= depth && !dom.isTerminal()) {
			lastHash = dom.hash();
			
			/* try to find an existing entry */
			OpeningEntry entry = viewEntry(lastHash);
			if (entry == null) {
				entry = new OpeningEntry();
				entry.setHash( dom.hash() );
				positionTable.setEntry( entry );
			}
			entry.update( count, owner, mctsResults );

			// This reads the owner before applyNthAction, so the next entry is credited to the
			// player who moved into it, not the one to move there.
			owner = dom.getOwner();
			int mv = moveList[count];
			dom.applyNthAction( mv );
			count++;
		}
		// The remaining moves are applied without recording anything, so dom reaches the final
		// position whose hash identifies the game.
		while (count < moveList.length && !dom.isTerminal()) {
			int mv = moveList[count];
			dom.applyNthAction( mv );
			count++;
		}

		/* find out if we need to add a new "game" entry for this sequence of moves */
		GameReference gr = ( GameReference ) gameRefTable.getOrCreate( lastHash );
		if (gr.update( dom.hash() )) {
			GameEntry ge = ( GameEntry ) gameListTable.getOrCreate( dom.hash(), FULL_GAME );
			ge.update( moveList, mctsResults );
		}
	}

	public boolean isMatch(Domain domain) {
		if (domain == null)
			return false;
		// Two null names count as a match. Otherwise the strings must be equal.
		boolean nameMatch = (domainName == null && domain.name() == null) || (domainName.equals(domain.name()));
		boolean stateMatch = (initialStateDescription == null && domain.getInitialStateDescription() == null)
				|| (initialStateDescription.equals(domain.getInitialStateDescription()));
		return (nameMatch && stateMatch);
	}

	/**
	 * Prunes the opening tree from the given starting point Domain down to a
	 * given depth.
	 * Only children whose lower bound is within delta of the best child's lower bound
	 * are kept and followed further down.
	 * 
	 * @param initialState
	 * @param depth
	 * @param delta
	 */
	public void prune( Domain initialState, int depth, double delta ) {
		HashTable newTable = new HashTable(OpeningEntry.class, TABLE_SIZE);

		// Only positions reached from initialState through kept children are copied. Everything
		// else is dropped when the table reference is replaced.
		recurseAddNodes(newTable, initialState, depth, delta, 0);

		positionTable = newTable;
	}

	private void recurseAddNodes(HashTable newTable, Domain dom, int maxDepth, double delta, int currentDepth) {
		long hash = dom.hash();
		OpeningEntry entry = viewEntry(hash);
		newTable.setEntry(entry);

		if (currentDepth >= maxDepth) {
			return;
		}

		/* find the value of the move with the highest lowerbound */
		double bestScore = 0;
		for (int n = 0; n < dom.numActions(); n++) {
			Domain child = dom.deepCopy();
			child.applyNthAction(n);
			OpeningEntry childEntry = viewEntry(child.hash());
			if (childEntry != null) {
				double score = childEntry.lowerBound();
				bestScore = Math.max(score, bestScore);
			}
		}

		/* recurse down only to those children which are likely candidates */
		for (int n = 0; n < dom.numActions(); n++) {
			Domain child = dom.deepCopy();
			child.applyNthAction(n);
			OpeningEntry childEntry = viewEntry(child.hash());
			if (childEntry != null) {
				double score = childEntry.lowerBound();
				// Children whose lower bound is within delta of the best are followed. A larger
				// delta keeps more of the tree.
				if (score >= bestScore - delta) {
					recurseAddNodes(newTable, child, maxDepth, delta, currentDepth + 1);
				}
			}
		}
	}

	/*********************************************************************************************************/
	/*   File Operations                                                                                     */
	/*********************************************************************************************************/

	/**
	 * Exports the OpeningTable to a file in standard comma-separated format,
	 * with metadata, positions, games and references sections.
	 * 
	 * @param filename
	 * @throws IOException
	 */
	public void exportEntries(String filename) throws IOException {
		try (	FileOutputStream fos = new FileOutputStream(filename);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				BufferedWriter bw = new BufferedWriter(osw)){

			bw.write( "##### METADATA #####" ); bw.newLine();
			bw.write( VERSION ); bw.write( "," ); bw.write( "1.0" ); bw.newLine();
			bw.write( COUNT ); bw.write( "," ); bw.write( Integer.toString( gameCount ) ); bw.newLine();

			bw.write( "##### POSITIONS #####" ); bw.newLine();
			for (HashEntry entry : positionTable.table) {
				if (entry != null) {
					bw.write( ( ( OpeningEntry ) entry ).toFileEntry() );
					bw.newLine();
				}
			}

			bw.write( "##### GAMES #####" ); bw.newLine();
			for (HashEntry entry : gameListTable.table) {
				if (entry != null) {
					bw.write( ( ( GameEntry ) entry ).toFileEntry() );
					bw.newLine();
				}
			}

			bw.write( "##### REFERENCES #####" ); bw.newLine();
			for (HashEntry entry : gameRefTable.table) {
				if (entry != null) {
					bw.write( ( ( GameReference ) entry ).toFileEntry() );
					bw.newLine();
				}
			}
		}
	}


	/**
	 * Imports data from a file, parsing from standard comma-separated format
	 * as written by exportEntries.
	 * 
	 * @param pmon optional progress monitor, closed when done
	 * @param file
	 * @throws IOException
	 */
	public void importEntries(ProgressMonitor pmon, File file) throws FileNotFoundException, IOException {
		String line;

		long size = file.length();

		long bytesRead = 0, start = System.currentTimeMillis(), lastUpdate = System.currentTimeMillis();
		int count = 0;

		try (	FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);){
			while ((line = br.readLine()) != null) {
				try {
					// Prefix order matters: count, game and grefs lines are recognised first, and
					// any other non-header line is parsed as a position. A line that fails to
					// parse is reported and skipped, and the import goes on.
					if (!line.startsWith("#") && !line.startsWith( VERSION )) {
						if (line.startsWith( COUNT )) {
							String[] values = line.split(",");
							gameCount = Integer.parseInt( values[1] );
						} else if (line.startsWith("game")) {
							GameEntry entry = new GameEntry(line);
							gameListTable.setEntry(entry);
						} else if (line.startsWith("grefs")) {
							GameReference ref = new GameReference(line);
							gameRefTable.setEntry(ref);
						} else {
							OpeningEntry entry = new OpeningEntry(line);
							positionTable.setEntry(entry);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Progress assumes two-character line endings, so it is an estimate only. An empty
				// file yields no lines, so the division below never runs with size 0.
				bytesRead += line.length() + 2; // line plus 2 chars for the line ending 
				count++;
				if (pmon != null && System.currentTimeMillis() - lastUpdate > 100) {
					lastUpdate = System.currentTimeMillis();
					pmon.setProgress( (int) (100 * bytesRead / size) );
					// Remaining time is elapsed * (unread bytes / read bytes). For example, 2 s
					// spent on 1 MB of a 3 MB file gives 4 s.
					pmon.setNote( count + " moves. "
							+ Definitions.formatMs( ( System.currentTimeMillis() - start ) * ( size - bytesRead )
									/ bytesRead )
							+ " remaining" );

				}
			}
		}
		if (pmon != null) {
			// The monitor is closed only after the whole file has been read. An exception thrown
			// by the reader skips this.
			pmon.close();
		}
	}

	/*********************************************************************************************************/
	/*   Selection Operations                                                                                */
	/*********************************************************************************************************/

	/**
	 * Returns the best-known move from this position if it is "recommended" to
	 * make it, or -1 if a search should be intiated instead
	 * 
	 * @param domain
	 * @return
	 */
	@Override
	public int getBestMoveFromPosition(Domain domain) {
		try {
			System.out.println( "#" + Long.toHexString( domain.hash() ) );
			double[] scores = new double[ domain.numActions() ];
			double[] error = new double[ domain.numActions() ];
			double highestLowerBound = 0;
			boolean allPresent = true;
			for (int n = 0; n < domain.numActions(); n++) {
				// The child hash comes from XOR with the relative action hash instead of copying
				// and applying the move. Lookups only match if this equals the hash that
				// applyNthAction would produce.
				long newHash = domain.hash() ^ domain.relativeActionHash( n );
				OpeningEntry entry = (( OpeningEntry ) positionTable.getNoCreate( newHash ));
				if (entry != null) {
					double lb = entry.lowerBound();
					double mean = entry.mean();
					System.out.println( "  mv " + n + " #" + Long.toHexString( newHash ) + " " +
							domain.actionDescription( n ) + ": " + mean + "\u00B1"
							+ ( ( entry.upperBound() / 2 - lb / 2 ) ) );
							
					scores[n] = mean;
					error[n] = mean - lb;
					highestLowerBound = Math.max( highestLowerBound, lb );
				} else {
					allPresent = false;
				}
			}

			// Unexplored moves count against trusting the book only while no explored move has a
			// lower bound of at least 0.5. If every move is present, a book move is always chosen.
			if (highestLowerBound < 0.5 && !allPresent) {
				// meaning the best move's lower confidence bound is less than 0.5
				// and some moves are unexplored, so search instead
				System.out.print( "  Best score was: " + highestLowerBound + ", and not all moves explored - reverting to search" );
				return -1;
			}

			double[] weights = new double[ domain.numActions() ];

			// weight each candidate move and total the weights
			double cumTotal = 0;
			for (int n = 0; n < domain.numActions(); n++) {
				// A move qualifies when its mean plus error (i.e. 2*mean - lowerBound) reaches the
				// best lower bound. Its weight is mean - error = lowerBound. For example, mean 0.6
				// and lb 0.5 give error 0.1 and weight 0.5.
				if (scores[n] + error[n] >= highestLowerBound) {
					weights[n] = scores[n] - error[n];
					cumTotal += weights[n];
					System.out.println( "  weights[" + n + "]=" + weights[n] );
				}
			}

			// choose a random value between 0 and the total of all weights
			// then subtract weights until that value is used up - ensures larger weights occur more often
			double reqValue = ThreadLocalRandom.current().nextDouble() * cumTotal;
			int last = -1;
			for (int n = 0; n < domain.numActions(); n++) {
				reqValue -= weights[n];
				if (reqValue <= 0) {
					return n;
				} else if (weights[n] > 0) {
					last = n;
				}
			}
			// If rounding leaves reqValue just above zero, the last move with a positive weight is
			// used. It is -1 if there was none.
			return last; // just take the last.  This should never really happen, and then only with silly values of reqValue.
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/*********************************************************************************************************/
	/*   Access and Testing                                                                                  */
	/*********************************************************************************************************/
	public OpeningEntry viewEntry(long hash) {
		return (( OpeningEntry ) positionTable.getNoCreate( hash ));
	}

	/** Standard method called by the interface to show status of searches*/
	@Override
	public Map<String, Object> stats(Domain dom, int oIdx) {
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("Iterations", 1);
		s.put("Seconds", 0.0);
		s.put("Its/sec", 0);
		try {

			int numActions = dom.numActions();
			DisplayNode[] nodes = new DisplayNode[numActions];
			for (int n = 0; n < numActions; n++) {
				long hash = dom.hash() ^ dom.relativeActionHash( n );
				OpeningEntry entry = (( OpeningEntry ) positionTable.getNoCreate( hash ));
				if (entry != null) {
					nodes[n] = new OpeningDisplayNode( entry, dom, n );
				}
			}

			// The node for oIdx is swapped to the front. Slots for moves with no entry stay null.
			DisplayNode temp = nodes[0];
			nodes[0] = nodes[oIdx];
			nodes[oIdx] = temp;

			s.put("SortedNodeList", nodes);

			return s;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	@Override
	public int getVisits(long hash) {
		OpeningEntry entry = viewEntry( hash );
		return entry == null ? 0 : entry.resultCount();
	}

	@Override
	public int getScore(long hash, int player) {
		OpeningEntry entry = viewEntry( hash );
		// The player argument is not used; the score is always the entry's wins minus its losses.
		return entry == null ? 0 : entry.wins() - entry.losses();
	}

	public GameEntry[] games(long hash) {
		/*
		 * View to position table to get GameReference
		 * then get game entries and return them
		 */

		GameReference refs = (( GameReference ) gameRefTable.getNoCreate( hash ));
		// Null means no game passed through this position. Individual array slots can also be null
		// if a game hash has no GameEntry.
		if (refs == null) {
			return null;
		}
		GameEntry[] entries = new GameEntry[refs.gameHashes.length];
		for (int i = 0; i < refs.gameHashes.length; i++) {
			entries[i] = (( GameEntry ) gameListTable.getNoCreate( refs.gameHashes[i] ));
		}

		return entries;
	}

	/** Takes a random view through the moves until it finds one that is marked as success, and returns that */
	public int findGoodMoveFrom(Domain dom) {
		int[] scramble = FastMaths.randomPermutation(ThreadLocalRandom.current(), dom.numActions());
		for (int mv : scramble) {
			long hash = dom.hash() ^ dom.relativeActionHash( mv );
			OpeningEntry entry = (( OpeningEntry ) positionTable.getNoCreate( hash ));
			if (entry != null) {
				// Only a mean strictly above 0.5 counts as a success; -1 means none was found.
				if (entry.mean() > 0.5) {
					return mv;
				}
			}
		}
		return -1;
	}

	/** Of the moves with a mean above 0.5, returns the one with the highest lower bound, or -1 if none */
	public int findBestMoveFrom(Domain dom) {
		int[] scramble = FastMaths.randomPermutation(ThreadLocalRandom.current(), dom.numActions());
		int best = -1;
		double bestScore = 0;
		// The random visiting order means that ties in lower bound go to whichever move is seen
		// first, so repeated calls vary.
		for (int mv : scramble) {
			long hash = dom.hash() ^ dom.relativeActionHash( mv );
			OpeningEntry entry = (( OpeningEntry ) positionTable.getNoCreate( hash ));
			if (entry != null) {
				double mean = entry.mean();
				double score = entry.lowerBound();
				if (mean > 0.5 && (best == -1 || bestScore < score)) {
					best = mv;
					bestScore = score;
				}
			}
		}

		return best;
	}

	private static final float toMC(double nVal) {
		// This maps a mean in [0,1] onto [-1,1], so 0.75 becomes 0.5 and 0.5 becomes 0.
		return (float) (nVal + nVal - 1.0D);
	}

	public synchronized int ucbChoiceFrom(Domain dom, double c) {
		int childCount = dom.numActions();

		// With a single action there is nothing to choose, so no table lookup is made.
		if (childCount == 1) {
			return 0;
		}

		OpeningEntry parentEntry = (( OpeningEntry ) positionTable.getNoCreate( dom.hash() ));
		if (parentEntry == null) {

			// The diagnostic is printed only at the root position, here and in the per-move output
			// below.
			if (dom.historyCount() == 0) {
				System.out.println( "No parent - returning 'good' move at #" + dom.historyCount() );
			}
			return findGoodMoveFrom( dom );
		}

		// The explore term scales with the parent's result count through intRootLog and is
		// multiplied by the caller's constant c.
		float exploreMultiplier = (float) (FastMaths.intRootLog( parentEntry.resultCount() ) * c);
		int bestMove = -1;
		float bestValue = Float.NEGATIVE_INFINITY;

		int[] scramble = dom.recommendedMoveOrder( dom.getOwner(), -1, dom.historyCount(), parentEntry.resultCount() );
		for (int mv : scramble) {
			float value = 0;

			long hash = dom.hash() ^ dom.relativeActionHash( mv );
			OpeningEntry entry = ( OpeningEntry ) positionTable.getNoCreate( hash );
			if (entry != null) {
				float exploit = toMC( entry.mean() );
				float explore = exploreMultiplier * FastMaths.intRootRecip( entry.resultCount() );
				value = exploit + explore;

				if (dom.historyCount() == 0) {
					System.out.println( "#" + dom.historyCount() + "(" + dom.actionDescription( mv ) + ")"
							+ ", visits=" + entry.resultCount()
							+ ", mean=" + Definitions.twodp.format( entry.mean() )
							+ ", exploit=" + Definitions.twodp.format( exploit )
							+ ", explore=" + Definitions.twodp.format( explore )
							);
				}

			} else if (dom.isHeuristic()) {
				MinimaxGame hgame = ( MinimaxGame ) dom.deepCopy();
				hgame.applyNthAction( mv );
				int[] scores = hgame.calcHeuristics();
				// The mover's heuristic is counted twice, and then every player's score from index
				// 1 is subtracted, including the mover's own once.
				int score = scores[dom.getOwner()] << 1;
				for (int p = 1; p < scores.length; p++) {
					score -= scores[p];
				}
				double mc = 0;
				// A log scale is normalised by log10(2^30 - 1), so a score magnitude of 2^30 - 1
				// maps to ±1, a score of 1 maps to 0, and a score of 0 stays 0.
				if (score > 0)
					mc = Math.log10( score ) / Math.log10( ((1 << 30) - 1) );
				else if (score < 0)
					mc = -Math.log10( -score ) / Math.log10( ((1 << 30) - 1) );

				if (dom.historyCount() == 0) {
					System.out.println( "#" + dom.historyCount() + "(" + dom.actionDescription( mv ) + ")"
							+ ", visits=" + "n/a"
							+ ", mean=" + "n/a"
							+ ", exploit=" + Definitions.twodp.format( mc )
							+ ", explore=" + Definitions.twodp.format( exploreMultiplier )
							);
				}

				// we haven't visited at all, so treat everything as a "maybe"
				value = (float) (mc + exploreMultiplier);
			} else {
				// we haven't visited at all, so treat everything as a "maybe"
				value = -1 + exploreMultiplier;
				if (dom.historyCount() == 0) {
					System.out.println( "#" + dom.historyCount() + "(" + dom.actionDescription( mv ) + ")"
							+ ", visits=" + "n/a"
							+ ", mean=" + "n/a"
							+ ", exploit=" + Definitions.twodp.format( 0 )
							+ ", explore=" + Definitions.twodp.format( value )
							);
				}
			}
			// The comparison is strict, so among equal values the first move in
			// recommendedMoveOrder wins.
			if (value > bestValue) {
				bestValue = value;
				bestMove = mv;
			}
		}

		return bestMove;
	}

	/** checks if we contain a node either as an explored, or a terminal node */
	public synchronized boolean contains(long hash) {
		OpeningEntry entry = ( OpeningEntry ) positionTable.getNoCreate( hash );
		if (entry != null) {
			return true;
		}
		return false;
	}

	/*********************************************************************************************************/
	/*   Population!                                                                                         */
	/*********************************************************************************************************/

	/** Merges in the tree at the given starting point - assumes same branching etc */
	public synchronized void merge( DomainWrapper dw, OpeningTable imported ) {
		// Merging stops on any branch where the imported table has no entry. It assumes both
		// tables hash positions the same way.
		mergedHashes = new HashSet<Long>();
		try {
			recurseMergeNodes( imported, dw.initialState() );
		} finally {
			mergedHashes = null;
		}

		this.gameCount += imported.gameCount;
	}

	/** Adds the number of games and results from the new tree node to the old entrie */
	private void recurseMergeNodes(OpeningTable imported, Domain dom) {
		long hash = dom.hash();
		OpeningEntry newEntry = imported.viewEntry( hash );
		if (newEntry == null) {
			// the imported table has nothing at this node, so stop merging here
			return;
		}
		if (!mergedHashes.add( hash )) {
			// already merged through another move order
			return;
		}
		OpeningEntry oldEntry = viewEntry( hash );
		if (oldEntry == null) { // not found, so add the full node to the tree
			// The imported entry object is inserted itself, so both tables then hold the same
			// instance.
			positionTable.setEntry( newEntry );
		} else {
			oldEntry.merge( newEntry );
		}

		for (int n = 0; n < dom.numActions(); n++) {
			Domain child = dom.deepCopy();
			child.applyNthAction( n );
			recurseMergeNodes( imported, child );
		}
	}

	/** Recalculates each known node from the summed results of its children, bottom-up,
	 * where the children hold more results than the node itself
	 * 
	 * @param dom
	 */
	public synchronized void recalculate(Domain dom) {
		long hash = dom.hash();

		OpeningEntry parent = viewEntry( hash );
		if (parent == null) {
			return; // this is a node that has no relevant on-disk node
		}

		int wins = 0, draws = 0, count = 0;
		for (int n = 0; n < dom.numActions(); n++) {
			Domain child = dom.deepCopy();
			child.applyNthAction( n );
			// Children are recalculated first, so the sums below use updated child entries.
			recalculate( child ); // recurse so children are up to date before probe them in the table for summarisation
			OpeningEntry childEntry = viewEntry( child.hash() );

			if (childEntry != null) {
				// Child results are seen from the child's owner. When that owner differs from the
				// parent's owner, the child's losses are the parent owner's wins.
				wins += (childEntry.owner() == parent.owner()) ? childEntry.wins() : childEntry.losses();
				draws += childEntry.draws();
				count += childEntry.resultCount();
			}

		} // for each child (action) of this node

		/* reset our entry */
		if (count > parent.resultCount()) {
			parent.reset( wins, draws, count );
		}
	}

	/**
	 * Follows UCB choices through the known positions, then plays on with the searches
	 * (strong for the starting owner, weak for the others in heuristic games) and adds the
	 * resulting game to the table.
	 * 
	 * @param mode selects when a heuristic game may stop early, once minDepth moves were played
	 */
	public void expandOnce(int mode, DomainWrapper dw, Search weak, Search strong, double exp, int minDepth)
			throws Exception {
		Domain dom = dw.newInstance();
		Domain domInit = dom.deepCopy();
		// At most 1000 moves are recorded. Later moves are still played but not stored, so the
		// record is cut short.
		int[] history = new int[1000];
		int histCount = 0;

		/* try to drop back into known positions as fast as possible */
		while (!dom.isTerminal() && contains( dom.hash() )) {
			// get a list of where the agent has best visited, or if it doesn't know go with top heuristic
			// and pick the 'best' case from there
			int actionId = ucbChoiceFrom( dom, exp );
			// A negative choice means no move was found from a known position, and the rest of the
			// game is played by search.
			if (actionId < 0) { // something went wrong, abort the move
				break;
			}
			System.out.print( "." );
			if (histCount < history.length)
				history[histCount++] = actionId;
			dom.applyNthAction( actionId );
		}

		// The depth is the last move count at which the position was still known; the playout
		// loops below raise it when a known position is met again. Passing depth+1 records one
		// position beyond it.
		int depth = dom.historyCount();
		if (dom.isHeuristic()) {
			int saveOwner = dom.getOwner();
			int count = 0;
			/* play on, strong for the starting owner and weak for the others */
			while (!dom.isTerminal()) {
				System.out.print( "?" );
				String move = (dom.getOwner() == saveOwner) ? strong.search( null, dom, null ) : weak.search(
						null,
						dom,
						null );
				int actionId = DomainUtils.actionIndex( dom, move );
				if (contains( dom.hash() )) {
					depth = dom.historyCount();
				}
				if (histCount < history.length)
					history[histCount++] = actionId;
				int lastOwner = dom.getOwner();
				dom.applyNthAction( actionId );

				count++;
				if (count >= minDepth) {
					// Mode 0 stops as soon as minDepth moves have been searched. Modes 1 to 3 also
					// need a stable position just after the turn has changed, with a different
					// owner rule for each mode.
					if (mode == 0)
						break;
					if (mode == 1
							&& ((MinimaxGame) dom).isStable()
							&& dom.getOwner() == 1
							&& dom.getOwner() != lastOwner) {
						break; // stable position reached after a change of turn
					}
					if (mode == 2
							&& ((MinimaxGame) dom).isStable()
							&& dom.getOwner() != saveOwner
							&& dom.getOwner() != lastOwner) {
						break; // stable position reached after a change of turn
					}
					if (mode == 3
							&& ((MinimaxGame) dom).isStable()
							&& dom.getOwner() == saveOwner
							&& dom.getOwner() != lastOwner) {
						break; // stable position reached after a change of turn
					}
				}
			}

			// Results are indexed by player from 1, and slot 0 is unused.
			int[] results = new int[dom.numAgents() + 1];
			if (dom.isTerminal()) {
				// transfer the true result over to the results array
				for (int who = 1; who < results.length; who++) {
					results[who] = dom.mcScore( who );
				}
			} else {
				int[] scores = (( MinimaxGame ) dom).calcHeuristics();
				int largest = Integer.MIN_VALUE;
				int wincount = 0;
				for (int who = 1; who < results.length; who++) {
					if (scores[who] > largest) {
						largest = scores[who];
						wincount = 1;
					} else if (scores[who] == largest) {
						wincount++;
					}
				}
				for (int who = 1; who < results.length; who++) {
					if (scores[who] == largest) {
						// A single heuristic leader scores 1, tied leaders score 0, and everyone
						// else scores -1.
						results[who] = (wincount == 1) ? 1 : 0;
					} else {
						results[who] = -1;
					}
				}
			}

			addPossiblyIncompleteGame( domInit, Arrays.copyOf( history, histCount ), results, depth + 1 );
		} else {
			/* play the rest of the game with strong */
			while (!dom.isTerminal()) {
				System.out.print( "?" );
				String move = strong.search( null, dom, null );
				int actionId = DomainUtils.actionIndex( dom, move );
				if (contains( dom.hash() )) {
					depth = dom.historyCount();
				}
				if (histCount < history.length)
					history[histCount++] = actionId;
				dom.applyNthAction( actionId );
			}
			int[] results = new int[dom.numAgents() + 1];
			// transfer the true result over to the results array
			for (int who = 1; who < results.length; who++) {
				results[who] = dom.mcScore( who );
			}
			addPossiblyIncompleteGame( domInit, Arrays.copyOf( history, histCount ), results, depth + 1 );
		}
	}

}
