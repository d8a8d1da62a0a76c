/*
 * Holds the state shared by all ParallelABWorker threads: the depth and window of the current
 * pass, a counter changed whenever they are published, the root node, a position table, a move
 * history table and a lock array of move hashes being searched. Workers snapshot updateCounter and
 * compare it later. update and finishPass bump it under LOCK after checking it twice, so only one
 * caller per snapshot succeeds and the rest get OutdatedSearchException. Each worker counts down
 * the latch as it exits.
 */
package search.parallel;

import aiai.core.domain.Domain;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReferenceArray;

import search.node.AlphaBetaNode;

public class ParallelSearchContext {
    public final Object LOCK = new Object();
    /**
     * volatile so the unsynchronized pre-checks in update, finishPass and the workers see the
     * latest value.
     */
    public volatile int updateCounter;
    /**
     * finishPass resets the window to these bounds before each new pass.
     */
    public int alpha = -1073741823;
    public int beta = 1073741823;
    /**
     * Depth the next pass searches, set by finishPass to the finished depth plus one.
     */
    public int depth = 0;
    public int bestScore;

    private long tableAccesses = 0, newEntries = 0, hashCollisions = 0, uniqueHashCollisions = 0;

    public final java.util.concurrent.CountDownLatch latch;

    private final static int DEFER_DEPTH = 0;
    private final static int LOCK_SIZE = 1 << 16, BUCKETS = 4;
    long[][] currentlySearching = new long[LOCK_SIZE][BUCKETS];
    /**
     * Four slots per bucket indexed by the low 16 bits of a move hash; a free slot holds null or ZERO.
     */
    private AtomicReferenceArray<Long> searchLock = new AtomicReferenceArray<Long>(LOCK_SIZE * BUCKETS);

    private final AlphaBetaNode rootNode;

    /**
     * The move table has 4096 slots indexed by the low 12 bits of a move hash.
     */
    private final static int  T_MV_SZ     = 1 << 12;
    private final ABParallelMoveHashEntry[] moveTable = new ABParallelMoveHashEntry[T_MV_SZ];
    private final int               T_POS_SZ;
    private ABParallelPosHashEntry[]        posTable;

    public ParallelSearchContext(final java.util.concurrent.CountDownLatch latch, final Domain domain, final int posHashSize) {
        this.latch = latch;
        rootNode = new AlphaBetaNode(domain.getOwner(), null, 0, domain.numActions());
        // posHashSize is the log2 of the table size, so the mask in getPosition works; 20 gives
        // 1,048,576 slots.
        T_POS_SZ = 1 << posHashSize;
        posTable = new ABParallelPosHashEntry[T_POS_SZ];
    }

    public void countDown() {
        latch.countDown();
    }

    /** @return true if another thread is currently searching the move with this hash */
    boolean deferMove(final long hash, final int currentDepth) {
        // A negative remaining depth disables deferral and the lock bookkeeping below.
        if (currentDepth < 0) {
            return false;
        }
        // Bucket start is the low 16 bits times 4; hash 0x12345 gives 0x2345 * 4 = 36116.
        int idx = ((int) (hash & 0xFFFFL)) << 2;
        Long lhash = hash;
        for (int i = 0; i < BUCKETS; i++) {
            if (lhash.equals(searchLock.get(idx + i))) {
                return true;
            }
        }
        return false;
    }

    private final static Long ZERO = Long.valueOf(0L);
    
    void startingSearch(final long hash, final int currentDepth) {
        if (currentDepth < 0) {
            return;
        }
        final Long lhash = hash;
        int idx = ((int) (hash & 0xFFFFL)) << 2;
        for (int i = 0; i < BUCKETS; i++) {
            // Claims a slot that is null (never used) or ZERO (released), trying the four in
            // order.
            if (searchLock.compareAndSet(idx + i, null, lhash) || searchLock.compareAndSet(idx + i, ZERO, lhash)) {
                return;
            }
        }
        // With all four slots busy, the first is overwritten and the hash it held is dropped, so
        // that move may no longer be deferred.
        searchLock.set(idx, lhash);
    }

    void finishedSearch(final long hash, final int currentDepth) {
        if (currentDepth < 0) {
            return;
        }
        final Long lhash = hash;
        int idx = ((int) (hash & 0xFFFFL)) << 2;
        for (int i = 0; i < BUCKETS; i++) {
            final Long cur = searchLock.get(idx + i);
            // The compareAndSet uses the reference just read, so a slot another thread refilled
            // meanwhile is left alone; every matching slot is cleared, since one hash may hold
            // more than one.
            if (lhash.equals(cur)) {
                searchLock.compareAndSet(idx + i, cur, ZERO);
            }
        }
    }

    /**
     * The first check avoids taking the lock when already stale; it is repeated inside the lock
     * because another thread may publish in between. Returns the new counter value.
     */
    public int update(final int contextCheck, final int minValue, final int maxValue) throws OutdatedSearchException {
        if (contextCheck != updateCounter) {
            throw new OutdatedSearchException();
        }
        synchronized (LOCK) {
            if (contextCheck != updateCounter) {
                throw new OutdatedSearchException();
            }
            updateCounter++;
            alpha = minValue;
            beta = maxValue;
            return updateCounter;
        }
    }

    /**
     * Publishes the next depth, resets the window, and records the score, bounds and visit count
     * on the root node.
     */
    public void finishPass(final int contextCheck, final int searchDepth, final int score, final int minValue, final int maxValue, final int iterations) throws OutdatedSearchException {
        if (contextCheck != updateCounter) {
            throw new OutdatedSearchException();
        }
        synchronized (LOCK) {
            if (contextCheck != updateCounter) {
                throw new OutdatedSearchException();
            }
            updateCounter++;
            depth = searchDepth + 1;
            alpha = -1073741823;
            beta = 1073741823;
            bestScore = score;
            getRootNode().setValue(score, searchDepth, minValue, maxValue);
            getRootNode().setVisits(iterations);
        }
    }

    /** @return The root node of the search tree */
    public AlphaBetaNode getRootNode() {
        return rootNode;
    }

    /**
     * Follows line moves through the table, up to 100 plies, stopping at an empty slot or an
     * out-of-range move; on an exception, the moves gathered so far are returned.
     */
    public int[] principalVariation(final Domain dom) {
        int[] results = new int[100];
        ABParallelPosHashEntry pos = peekPosition(dom.hash());
        int count = 0;
        try {
            while (pos != null) {
                results[count] = pos.getLineMove();
                if (results[count] < 0 || results[count] >= dom.numActions()) {
                    break;
                }
                dom.applyNthAction(results[count]);
                count++;
                if (count >= results.length) {
                    break;
                }
                pos = peekPosition(dom.hash());
            }
        } catch (Exception e) {
            System.out.println("Error in PV (hash collision?) after " + Arrays.toString(Arrays.copyOf(results, count)));
        }
        return Arrays.copyOf(results, count);
    }

    public ABParallelPosHashEntry getPosition(final long hash) {
        // Masks the hash to a slot; with 1 << 16 slots, hash 0x12345 lands in slot 0x2345.
        final int key = (int) (hash & (T_POS_SZ - 1));
        if (posTable[key] == null) {
            newEntries++;
            posTable[key] = new ABParallelPosHashEntry(hash);
            return posTable[key];
        } 
        if (posTable[key].hash != hash) {
            // on collision the stored entry is kept and a temporary one is returned
            hashCollisions++;
            // collisionCt counts collisions per slot, so uniqueHashCollisions counts each slot
            // only on its first collision.
            if (posTable[key].collisionCt++ == 0) {
                uniqueHashCollisions++;
            }
            return new ABParallelPosHashEntry(hash);
        }
        tableAccesses++;
        return posTable[key];
    }

    public ABParallelPosHashEntry peekPosition(final long hash) {
        // Returns the slot's entry without checking its hash, or null if empty.
        final int key = (int) (hash & (T_POS_SZ - 1));
        return posTable[key];
    }

    /**
     * Same slot scheme as getPosition; on collision a temporary entry is returned, so history
     * counts written to it are lost.
     */
    public ABParallelMoveHashEntry getMove(final long hash) {
        final int key = (int) (hash & (T_MV_SZ - 1));
        if (moveTable[key] == null) {
            moveTable[key] = new ABParallelMoveHashEntry(hash);
        } else if (moveTable[key].hash != hash) {
            return new ABParallelMoveHashEntry(hash);
        }
        return moveTable[key];
    }

    public String reportEfficiency() {
        StringBuilder sb = new StringBuilder();
        // Integer percentages; the by-entry ratio is only computed when a collision occurred,
        // which requires a stored entry, so newEntries is then nonzero.
        sb.append("Table is " + newEntries + "/" + posTable.length + "=" + (100 * newEntries / posTable.length) + "% full\n");
        sb.append("Collisions by accesses: " + hashCollisions + "/" + tableAccesses + "=" + (100 * hashCollisions / Math.max(1L, tableAccesses)) + "%\n");
        if (hashCollisions > 0) {
            sb.append("Collisions by entry: " + uniqueHashCollisions + "/" + newEntries + "=" + (100 * uniqueHashCollisions / newEntries) + "%");
        }
        return sb.toString();
    }

}
