package search.book.endings;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.book.Book;
import search.hash.EndGameEntry;
import search.hash.HashTable;
import search.node.SimpleNode;

/**
 * Solved endgame positions of one domain, read from its endgame file. Each line holds
 * hash|knownValue|depth[|best], with the hash in hex and the known value (-1 loss, 0 draw, +1 win)
 * for the player who moved into the position; lines starting with # are comments.
 */
public class EndGameTable implements Book
{
	/**
	 * The size is in bits: the table starts at 2^16 slots and grows as it fills.
	 */
	private static final int TABLE_SIZE = 16;
	private static final String SEPARATOR = "\\|";

	/** The domain the endings belong to. */
	public final String domainName;
	public final HashTable table = new HashTable(EndGameEntry.class, TABLE_SIZE);

	public EndGameTable(DomainWrapper dw)
	{
		domainName = dw.domain().name();
		File file = dw.getEndgameFile();
		if (file != null && file.exists())
		{
			try
			{
				importEntries(file);
			}
			catch (IOException e)
			{
				// A read failure keeps the lines read so far. Positions without entries make the
				// book answer -1.
				e.printStackTrace();
			}
		}
	}

	private void importEntries(File file) throws IOException
	{
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				try
				{
					String[] fields = line.split(SEPARATOR);
					// Hashes are parsed as unsigned hex, so values with the top bit set are
					// accepted. A repeated hash overwrites the same entry. A missing field or bad
					// number throws a RuntimeException and only that line is skipped.
					EndGameEntry entry = (EndGameEntry) table.getOrCreate(Long.parseUnsignedLong(fields[0], 16));
					entry.knownValue = Integer.parseInt(fields[1].trim());
					entry.depth = Integer.parseInt(fields[2].trim());
					if (fields.length > 3)
						entry.best = Long.parseUnsignedLong(fields[3].trim(), 16);
				}
				catch (RuntimeException e)
				{
					System.out.println("Skipped endgame line: " + line);
				}
			}
		}
	}

	/** @return the known entries of the positions after each move, in move order (null where unknown). */
	private EndGameEntry[] childEntries(Domain domain)
	{
		EndGameEntry[] entries = new EndGameEntry[domain.numActions()];
		for (int n = 0; n < entries.length; n++)
		{
			// A child's hash is the domain hash XORed with the move's relative hash, so no move
			// has to be applied.
			entries[n] = (EndGameEntry) table.getNoCreate(domain.hash() ^ domain.relativeActionHash(n));
			if (entries[n] != null)
			{
				// moveIndex and owner are written into the shared table entry, so they hold only
				// until the next call on any position.
				entries[n].moveIndex = n;
				entries[n].owner = domain.getOwner();
			}
		}
		return entries;
	}

	/**
	 * A known win is played at once (the quickest); otherwise the book only answers when every move
	 * is known, with the best draw or the slowest loss.
	 */
	@Override
	public int getBestMoveFromPosition(Domain domain)
	{
		List<EndGameEntry> known = new ArrayList<>();
		for (EndGameEntry entry : childEntries(domain))
		{
			// Values below -1 count as unknown.
			if (entry != null && entry.knownValue >= -1)
				known.add(entry);
		}
		if (known.isEmpty())
			return -1;

		// The first entry in EndGameEntry's own ordering is taken as the best.
		Collections.sort(known);
		EndGameEntry best = known.get(0);
		// Without a known win, an unknown move might be better than every known one, so the book
		// answers only when all moves are known.
		if (best.knownValue == 1 || known.size() == domain.numActions())
			return best.moveIndex;
		return -1;
	}

	/** One node per known move, scored by its known value, with move oIdx first. */
	@Override
	public Map<String, Object> stats(Domain dom, int oIdx)
	{
		Map<String, Object> s = new HashMap<>();
		s.put("Iterations", 1);
		s.put("Seconds", 0.0);
		s.put("Its/sec", 0);

		EndGameEntry[] entries = childEntries(dom);
		SimpleNode root = new SimpleNode(dom.getOwner(), null, 0, entries.length);
		SimpleNode[] nodes = new SimpleNode[entries.length];
		for (int n = 0; n < entries.length; n++)
		{
			if (entries[n] != null && entries[n].knownValue >= -1)
			{
				nodes[n] = new SimpleNode(dom.getOwner(), root, n, 0);
				nodes[n].init(1, entries[n].knownValue);
				root.addChild(nodes[n]);
			}
		}
		// The swap is skipped when oIdx is out of range. Slots of unknown moves stay null.
		if (oIdx >= 0 && oIdx < nodes.length)
		{
			SimpleNode temp = nodes[0];
			nodes[0] = nodes[oIdx];
			nodes[oIdx] = temp;
		}
		s.put("SortedNodeList", nodes);
		return s;
	}

	@Override
	public int getVisits(long hash)
	{
		// The table keeps no visit counts, so any recorded position counts as one visit.
		return table.getNoCreate(hash) == null ? 0 : 1;
	}

	/** The known value, for the player who moved into the position. */
	@Override
	public int getScore(long hash, int player)
	{
		EndGameEntry entry = (EndGameEntry) table.getNoCreate(hash);
		// An unknown position scores 0, the same as a draw.
		return entry == null ? 0 : entry.knownValue;
	}
}
