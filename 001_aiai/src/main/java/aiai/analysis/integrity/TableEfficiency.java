/*
 * Runs one GUCT search of up to 10 seconds from the domain's current position, then reads the
 * transposition table's counters. It reports records, hits and misses with percentages, and fails
 * if there are no hits, only one record, more misses than hits, or fewer hits than records.
 */
package aiai.analysis.integrity;

import aiai.core.domain.Domain;

import java.util.Map;

import search.GUCT;

public class TableEfficiency extends AbstractIntegrityTest {
	@Override
	public void runTest(Domain dom, int[] n, String[] moves) throws Exception {
		
		Map<String, Object> gameParams = (new GUCT()).defaults();
		gameParams.put("maxSearchSecs", 10.0);
		gameParams.put("quietMode", Boolean.TRUE);
		gameParams.put("shortcutMode", Boolean.TRUE);
		gameParams.put("maxIterations", -1);
		gameParams.put("hashTableSize", 24);
		
		// Only the transposition table statistics are checked below
		GUCT s = new GUCT();
		s.init(gameParams);
		s.search(null, dom, null);
		
        long count = s.table.records;
        // Hits are requests not turned into new records: 1000 requests with 400 records give 600
        // hits.
        long hits = s.table.requests - count;
        long misses = s.table.misses;
        
        StringBuilder sb = new StringBuilder();
        sb.append("Sz:2^").append(24);
        // Share of table slots filled, by integer division, so small counts show 0%.
        sb.append(", n:").append(count).append("(").append(100*count/s.table.table.length).append("%)");
        sb.append(", t:").append(hits);
        // Guards the percentage against division by zero when nothing was recorded.
        if (count > 0) {
        	sb.append("(").append(100*hits/count).append("%)");
        }
        sb.append(", x:").append(misses);
        if (count > 0) {
        	sb.append("(").append(100*misses/count).append("%)");
        }
        
        this.message = sb.toString();
        
        // Checks run in order and the first failure sets the message; the last check throws
        // without replacing the stats message.
        if (hits == 0) {
        	this.message = "NO HITS (r="+count+")";
        	throw new UnsupportedOperationException(this.message);
        }
        if (count == 1) {
        	this.message = "BAD HASH (1 record)";
        	throw new UnsupportedOperationException(this.message);
        }
        if (misses > hits) {
        	this.message = "TOO MANY MISSES (m="+misses+" vs h="+hits+", r="+count+")";
        	throw new UnsupportedOperationException(this.message);
        }
		
		// Example: 400 records, 300 hits and 100 misses pass the earlier checks but fail here.
		if (hits < count) {
			throw new UnsupportedOperationException("Expected higher transposition ratio (m="+misses+" vs h="+hits+", r="+count+")");
		}
	}

	@Override
	public String description() {
		return "Table efficiency";
	}

	@Override
	public String level() {
		return "orange";
	}
}
