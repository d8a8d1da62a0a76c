package aiai.analysis.genetic;

import aiai.analysis.Play;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.FileUtils;
import aiai.core.utility.random.FastRandom;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import search.AlphaBeta;
import search.FullAlphaBeta;
import search.GUCT;
import search.Heuristic;
import search.MinimaxBase;
import search.MobileAlphaBeta;
import search.Search;
import search.WorkerListener;

public class Pool 
{
    /**
     * Column names that follow the sorted gene names in the CSV header; importExisting reads the
     * header back and pairs each row's values with these names before handing the map to Genome.
     */
    static final String NUM_TESTS = "numTests", TOTAL = "total", RAW_TOTAL = "rawTotal", 
            CUM_MEAN_DEPTHS = "cumulativeMeanDepths",
            CUM_GAME_LENGTH = "cumulativeGameLengths";
    final String poolName;
	/**
	 * Genomes of this generation in insertion order. In round-robin mode a parallel stream reads
	 * this list while fights update the genomes in it, so new members are appended only after that
	 * stream has finished.
	 */
	final List<Genome> pool = new ArrayList<>();
	final List<String> genes;
	final DomainWrapper dw;
	final int searchDepth;
	final double searchTime;
    final double mutationRate;
	final int poolSize;
	final int randomMovesAtStart;
    final String prefix;
    final SearchType searchType;
    final int numFights;
    final int generation;
    final int numThreads;
    private final boolean useCurrent;
    private final boolean wholeGenes;

    /**
     * Builds generation 0. It reuses a saved file for generation 0 when one exists. Otherwise it
     * optionally seeds the pool with the domain's current gene values, fills the rest with random
     * genomes, scores each one as it is added, and writes the CSV.
     */
    public Pool( String poolName, WorkerListener listener, String prefix, int searchDepth, DomainWrapper dw, 
            double mutationRate, double searchTime, int poolSize, int randomMovesAtStart, 
            SearchType searchType, int numFights, int numThreads, boolean useCurrent, boolean wholeGenes )
    {
        genes = Utils.getGenome( dw );
        this.poolName = poolName;
        this.dw = dw;
        this.mutationRate = mutationRate;
        this.poolSize = poolSize;
        this.searchDepth = searchDepth;
        this.randomMovesAtStart = randomMovesAtStart;
        this.prefix = prefix;
        this.searchTime = searchTime;
        this.searchType = searchType;
        this.numFights = numFights;
        this.numThreads = numThreads;
        this.generation = 0;
        this.useCurrent = useCurrent;
        this.wholeGenes = wholeGenes;
        
        // Returning here skips both scoring and export; imported genomes keep whatever statistics
        // the file recorded.
        if( importExisting() )
        {
            return;
        }
        
        if( useCurrent )
        {
            this.addToPool( listener, new Genome( genes, Utils.getGenes( dw ) ) );
        }
        // The loop starts at the current size, so the seeded genome counts toward poolSize: with
        // poolSize 10 and useCurrent set, 9 random genomes are added.
        for( int i = pool.size(); i < poolSize; ++i )
        {
            this.addToPool( listener, new Genome( genes.size() ) );
        }
        
        exportPool();
	}
	
	/**
	 * Builds the next generation from a scored parent. Settings are copied and the generation
	 * number rises by one. Unless a saved file exists, poolSize children are bred from
	 * fitness-weighted parent picks, and each child is scored against the children already added.
	 */
	public Pool( WorkerListener listener, String prefix, Pool parent )
	{
        this.genes = parent.genes;
        this.dw = parent.dw;
        this.poolName = parent.poolName;
        this.searchDepth = parent.searchDepth;
        this.poolSize = parent.poolSize;
        this.mutationRate = parent.mutationRate;
        this.searchTime = parent.searchTime;
        this.randomMovesAtStart = parent.randomMovesAtStart;
        this.searchType = parent.searchType;
        this.numFights = parent.numFights;
        this.numThreads = parent.numThreads;
        this.useCurrent = parent.useCurrent;
        this.wholeGenes = parent.wholeGenes;
        this.prefix = prefix;
        this.generation = parent.generation+1;

        if( importExisting() )
        {
            return;
        }
        
		for( int i = 0; i < poolSize; ++i )
		{
			// The two picks are independent, so the same parent can be chosen twice and bred with
			// itself.
			Genome g1 = parent.getWeightedChild();
			Genome g2 = parent.getWeightedChild();
			
            // Scoring happens against this new pool, which starts empty, so in round-robin mode
            // the first child has no opponents and keeps blank statistics.
            this.addToPool( listener, g1.breedWith( g2, mutationRate, wholeGenes ) );
		}
        
        exportPool();
	}
    
    // get the CSV file to export the pool to
    private File getFile()
    {
        // Files live in analysis/evolve under the application folder and are named
        // poolName_generation.csv after sanitising, so each generation of a named pool has exactly
        // one file.
        String baseFolder = FileUtils.getAppLocation();
        File base = new File( baseFolder );
        File folder = new File( base, "analysis/evolve" );
        if( !folder.exists() )
        {
            folder.mkdirs();
        }
        return new File( folder, FileUtils.sanitiseFileName( poolName + "_" + this.generation + ".csv" ) );
    }
    
    // export the pool to a CSV file
    private void exportPool()
    {
        try
        {
            File f = getFile();
            if( f == null )
            {
                return;
            }
            System.out.println( "Exporting generation " + this.generation + " to: " + f.getAbsolutePath() );
            // Sorting gives a fixed column order. toCSV is given the same sorted list so that its
            // values line up with the header written below.
            List<String> sorted = new ArrayList<>(genes);
            Collections.sort( sorted );
            try( FileWriter fw = new FileWriter( f ) )
            {
                try( BufferedWriter out = new BufferedWriter ( fw ) )
                {
                    for( String s : sorted )
                    {
                        out.write( s );
                        out.write( ',' );
                    }
                    out.write( TOTAL );
                    out.write( ',' );
                    out.write( NUM_TESTS );
                    out.write( ',' );
                    out.write( RAW_TOTAL );
                    out.write( ',' );
                    out.write( CUM_MEAN_DEPTHS );
                    out.write( ',' );
                    out.write( CUM_GAME_LENGTH );
                    out.newLine();
                    for( int i = 0; i < pool.size(); ++i )
                    {
                        Genome g = pool.get(i);
                        out.write( g.toCSV( sorted ) );
                        out.newLine();
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Failures are only printed; the in-memory pool is unaffected, but the next run will
            // not find this generation's file to import.
            e.printStackTrace();
        }
    }
    
    // if there is an existing file matching this pool, import it
    // instead of evolving the generation.
    private boolean importExisting()
    {
        try
        {
            File f = getFile();
            if( f == null || !f.exists() )
            {
                return false;
            }
            System.out.println( "Existing file found - skipping evolution step: " + f.getAbsolutePath() );
            
            try( FileReader fr = new FileReader( f ) )
            {
                try( BufferedReader in = new BufferedReader ( fr ) )
                {
                    // The first line is the header; each later line becomes one genome, with
                    // values paired to header names by index up to the shorter of the two arrays.
                    String line = in.readLine();
                    String[] header = line.split(",");
                    Map<String,String> map = new HashMap<>();
                    while( (line=in.readLine()) != null )
                    {
                        String[] data = line.split(",");
                        for( int i = 0; i < header.length && i < data.length; i++ )
                        {
                            map.put(header[i], data[i]);
                        }
                        pool.add( new Genome( genes, map ) );
                    }
                }
            }
            // A file that holds only a header still returns true, leaving this generation's pool
            // empty.
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // A read or parse failure ends up here, so the constructor goes on to generate and score
        // the generation itself and then overwrites the file on export.
        return false;
    }
    
	/**
	 * Picks a parent for breeding. Fitness is summed over indices 0 to poolSize-1, so the pool
	 * must hold at least poolSize genomes.
	 */
	private Genome getWeightedChild()
	{
		int sum = 0;
		for( int i = 0; i < this.poolSize; ++i )
		{
			sum += pool.get(i).fitness();
		}
		
		// When the summed fitness is zero or below, selection falls back to a uniform pick over
		// the whole pool.
		if( sum > 0 )
		{
			int choice = ThreadLocalRandom.current().nextInt(sum);
			
			int i = 0;
			// Roulette-wheel pick: each genome's chance is its fitness over the total. With
			// fitnesses 3,0,5 and choice 4, the running sum goes 3 then 8, and 8 > 4 selects index
			// 2. The loop walks the genomes until the running sum passes choice, so choice 0
			// selects the first genome with a positive fitness.
			for( sum = 0; i < this.poolSize; ++i )
			{
				sum += pool.get(i).fitness();
				if( sum > choice )
				{
					return pool.get(i);
				}
			}
			// Fallback for the case where the walk ends without the running sum passing choice.
			return pool.get(pool.size()-1);
		}
		return pool.get( ThreadLocalRandom.current().nextInt(pool.size()) );
	}
    
    // add these genes to the pool, scoring them according to the search type
    private void addToPool( WorkerListener listener, Genome genome )
    {
        // VS_GUCT scores each genome alone against a fixed opponent; every other search type
        // scores it against the genomes already in the pool.
        if( searchType == SearchType.VS_GUCT )
        {
            addToPoolVsGUCT( listener, genome );
        }
        else
        {
            addToPoolRoundRobin( listener, genome );
        }
    }
    
    // build a pool for ab vs guct
    private void addToPoolVsGUCT( WorkerListener listener, Genome genome )
    {
        // Plays numFights games between an alpha-beta search and a GUCT search and records only
        // this genome's statistics. GUCT gets 0.1 as its time limit whenever searchTime is zero or
        // negative.
        long start = System.currentTimeMillis();
        AlphaBeta ab = new AlphaBeta();
        GUCT guct = new GUCT();
        ab.initForAnalysis( searchDepth, searchTime );
        guct.initForAnalysis( searchDepth, (searchTime>0?searchTime:0.1) );
        
        try 
        {
            for( int i = 0; i < numFights; ++i )
            {
                // create two instances of this domain
                long randomSeed = FastRandom.seed();
                // The domain is built from this genome's gene values and a fresh seed. The copy
                // gives the second player the same starting state and weights.
                Domain dom1 = genome.getInstance( dw, randomSeed, genes );
                Domain dom2 = dom1.deepCopy();
                long tgame = 0;
                // A coin flip decides whether alpha-beta moves first. mcScore(1) is scored from
                // player 1's view, so in the else branch -1 means alpha-beta, the genome's side,
                // won.
                if( ThreadLocalRandom.current().nextBoolean() )
                {
                    Play.PlayStats s = Play.play( randomMovesAtStart, new Domain[]{dom1,dom2}, new Search[]{ab,guct} );
                    int gameLength = dom1.historyCount();
                    switch( dom1.mcScore( 1 ) )
                    {
                        case -1:
                            genome.loss( gameLength, 0, s.getMedianDepth(0) );
                        break;
                        case 0:
                            genome.draw( gameLength, 0, s.getMedianDepth(0) );
                        break;
                        case 1:
                            genome.win( gameLength, 0, s.sumDepth[0] / s.gameLength );
                        break;
                    }                
                }
                else
                {
                    Play.PlayStats s = Play.play( randomMovesAtStart, new Domain[]{dom1,dom2}, new Search[]{guct,ab} );
                    int gameLength = dom1.historyCount();
                    switch( dom1.mcScore( 1 ) )
                    {
                        case -1:
                            genome.win( gameLength, 0, s.sumDepth[1] / s.gameLength );
                        break;
                        case 0:
                            genome.draw( gameLength, 0, s.getMedianDepth(1) );
                        break;
                        case 1:
                            genome.loss( gameLength, 0, s.getMedianDepth(1) );
                        break;
                    }
                }
            }
            // add to the pool
            pool.add(genome);
        }
        catch (Exception e) 
        {
            e.printStackTrace();	
        }
        
        listener.reportProgress( prefix + pool.size() + "/" + poolSize + " added to pool in " + (System.currentTimeMillis()-start)/1000 + "s" );
    }
    
    // build a pool by playing all vs all
	private void addToPoolRoundRobin( WorkerListener listener, final Genome genome )
	{
        // Pits the new genome against every current member once, subject to fight's random skip.
        // Which side moves first is chosen by a coin flip per pairing, and pairings may run
        // concurrently.
        final long start = System.currentTimeMillis();
        final AtomicInteger tick = new AtomicInteger();
        final Consumer<? super Genome> action = enemy ->
        {
            try
            {
                if( ThreadLocalRandom.current().nextBoolean() )
                {
                    fight( genome, enemy );
                }
                else
                {
                    fight( enemy, genome );
                }
                // Progress is reported only after ten seconds have passed. tick then counts the
                // pairings finished from that point on.
                if( System.currentTimeMillis()-start > 10000 )
                {
                    listener.reportProgress( prefix + tick.incrementAndGet() + "/" + pool.size() + "/" + poolSize + " added to pool in " + (System.currentTimeMillis()-start)/1000 + "s" );
                }
            }
            catch( Throwable t )
            {
                t.printStackTrace();
            }
        };
        // fight against all current pool members
        if( numThreads > 0 )
        {
            // A parallel stream started from a task inside a ForkJoinPool runs on that pool's
            // workers, so numThreads caps concurrency here. get() blocks until every pairing is
            // done.
            ForkJoinPool myPool = new ForkJoinPool( numThreads );
            try 
            {
                myPool.submit( () -> 
                {
                    pool.parallelStream().forEach( action );
                } ).get();
            } 
            catch (InterruptedException | ExecutionException ex) 
            {
                ex.printStackTrace();
            }
        }
        else
        {
            // With numThreads zero or below, the stream runs on the common fork-join pool.
            pool.parallelStream().forEach( action );
        }
        // add to the pool
        pool.add( genome );
        listener.reportProgress( prefix + pool.size() + "/" + poolSize + " added to pool in " + (System.currentTimeMillis()-start)/1000 + "s" );
	}
    
    /**
     * Plays one game with g1 as player 1 on dom1 and g2 as player 2 on dom2. Both domains come
     * from the same seed, so they differ only in their gene values.
     */
    void fight( Genome g1, Genome g2 )
    {
        // chance of not fighting at all
        if( numFights > 0 && ThreadLocalRandom.current().nextInt(pool.size()+1) >= numFights )
        {
            return;
        }
        
        // create two instances of this domain
        try 
        {
            long randomSeed = FastRandom.seed();
            Domain dom1 = g1.getInstance( dw, randomSeed, genes );
            Domain dom2 = g2.getInstance( dw, randomSeed, genes );
            long tgame = 0;

            switch( searchType )
            {
                // Greedy one-ply play. The side to move picks with its own domain, so its own
                // weights judge the move, and the move is applied to both domains to keep them in
                // the same state.
                case NONE:
                {
                    while( !dom1.isTerminal() )
                    {
                        int move = dom1.getOwner()==1 ? getHeuristicMove( dom1, 1 ) : getHeuristicMove( dom2, 2 );
                        dom1.applyNthAction( move );
                        dom2.applyNthAction( move );
                    }
                    int gameLength = dom1.historyCount();
                    switch( dom1.mcScore( 1 ) )
                    {
                        case -1:
                            g1.loss( gameLength, tgame, 0 );
                            g2.win( gameLength, tgame, 0 );
                        break;
                        case 0:
                            g1.draw( gameLength, tgame, 0 );
                            g2.draw( gameLength, tgame, 0 );
                        break;
                        case 1:
                            g1.win( gameLength, tgame, 0 );
                            g2.loss( gameLength, tgame, 0 );
                        break;
                    }                
                }
                break;
                case MOBILE:
                    MobileAlphaBeta search1 = new MobileAlphaBeta();
                    resolveFight( search1, g1, g2, dom1, dom2 );
                    break;
                case AB:
                    AlphaBeta search1b = new AlphaBeta();
                    resolveFight( search1b, g1, g2, dom1, dom2 );
                    break;
                case FULL:
                    FullAlphaBeta search1c = new FullAlphaBeta();
                    resolveFight( search1c, g1, g2, dom1, dom2 );
                break;
                case VS_GUCT:
                    // Only one genome is scored per call: g1 when alpha-beta is player 1 on dom1,
                    // and g2 when alpha-beta is player 2 on dom2. The other genome is the GUCT
                    // side and gets no result.
                    AlphaBeta ab = new AlphaBeta();
                    GUCT guct = new GUCT();
                    ab.initForAnalysis( searchDepth, searchTime );
                    guct.initForAnalysis( searchDepth, (searchTime>0?searchTime:0.1) );
                    long start = System.currentTimeMillis();
                    if( ThreadLocalRandom.current().nextBoolean() )
                    {
                        Play.PlayStats s = Play.play( randomMovesAtStart, new Domain[]{dom1,dom2}, new Search[]{ab,guct} );
                        int gameLength = dom1.historyCount();
                        switch( dom1.mcScore( 1 ) )
                        {
                            case -1:
                                g1.loss( gameLength, tgame, s.getMedianDepth(0) );
                            break;
                            case 0:
                                g1.draw( gameLength, tgame, s.getMedianDepth(0) );
                            break;
                            case 1:
                                g1.win( gameLength, tgame, s.sumDepth[0] / s.gameLength );
                            break;
                        }                
                    }
                    else
                    {
                        Play.PlayStats s = Play.play( randomMovesAtStart, new Domain[]{dom1,dom2}, new Search[]{guct,ab} );
                        int gameLength = dom1.historyCount();
                        switch( dom1.mcScore( 1 ) )
                        {
                            case -1:
                                g2.win( gameLength, tgame, s.sumDepth[1] / s.gameLength );
                            break;
                            case 0:
                                g2.draw( gameLength, tgame, s.getMedianDepth(1) );
                            break;
                            case 1:
                                g2.loss( gameLength, tgame, s.getMedianDepth(1) );
                            break;
                        }
                    }
                    tgame = start - System.currentTimeMillis();
                break;
            }
        } 
        catch( Exception e ) 
        {
            e.printStackTrace();	
        }
    }

    /**
     * Tries every move on a deep copy and keeps the one with the best score for player. A terminal
     * result scores mcScore times half of Integer.MAX_VALUE, so a win outranks any heuristic value
     * and a loss ranks below it. Because the comparison is strict, ties keep the earliest move in
     * the recommended order. With no moves it returns -1.
     */
    private static int getHeuristicMove( Domain dom, int player )
    {
        int bestV = Integer.MIN_VALUE, bestI = -1;
        for( int mv : dom.recommendedMoveOrder( dom.getOwner(), -1, -1, -1 ) )
        {
            Domain copy = dom.deepCopy();
            copy.applyNthAction( mv );
            int score = 0;
            if( copy.isTerminal() )
            {
                score = copy.mcScore( player ) * (Integer.MAX_VALUE/2);
            }
            else
            {
                ((MinimaxGame)copy).prepareForSearch();
                // The domain must also implement MinimaxGame and Heuristic, or these casts throw.
                // The resulting exception is caught in fight.
                int[] sc = ((Heuristic)copy).calcHeuristics();
                // players are 1 and 2, so player^3 is the opponent
                score = sc[player] - sc[player^3];
            }
            if( score > bestV )
            {
                bestV = score;
                bestI = mv;
            }
        }
        return bestI;
    }
    
    /**
     * One search object plays both sides through Play.play, and the result is read from player 1's
     * view. Index 0 of the depth statistics goes to g1 and index 1 goes to g2. Both genomes are
     * charged the same game length and wall time.
     */
    private void resolveFight(MinimaxBase search1, Genome g1, Genome g2, Domain dom1, Domain dom2 )
    {
        search1.initForAnalysis( searchDepth, searchTime );
        long start = System.currentTimeMillis();
        Play.PlayStats s = Play.play(search1, randomMovesAtStart, dom1, dom2 );
        long tgame = System.currentTimeMillis() - start;
        int gameLength = dom1.historyCount();
        switch( dom1.mcScore( 1 ) )
        {
            case -1:
                g1.loss( gameLength, tgame, s.getMedianDepth(0) );
                g2.win( gameLength, tgame, s.getMedianDepth(1) );
            break;
            case 0:
                g1.draw( gameLength, tgame, s.getMedianDepth(0) );
                g2.draw( gameLength, tgame, s.getMedianDepth(1) );
            break;
            case 1:
                g1.win( gameLength, tgame, s.getMedianDepth(0) );
                g2.loss( gameLength, tgame, s.getMedianDepth(1) );
            break;
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        List<String> sorted = new ArrayList<>(genes);
        Collections.sort(sorted);
        
        sb.append( "Pool: " );
        // Sorting happens on the pool list itself, so calling toString reorders the members that
        // later index-based selection walks. It also needs a non-empty pool, since it reads
        // element 0.
        Collections.sort(pool);
        sb.append(pool.get(0).toString( sorted ));
        
        return sb.toString();
    }
}
