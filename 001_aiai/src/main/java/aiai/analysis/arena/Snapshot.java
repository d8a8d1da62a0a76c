package aiai.analysis.arena;

/**
 * One team's standing after a match: the number of matches played so far and the points scored in
 * them (2 for a win, 1 for a draw).
 */
public class Snapshot
{
    final int count;
    final int total;

    Snapshot(int count, int total)
    {
        this.count = count;
        this.total = total;
    }

    @Override
    public String toString()
    {
        // Shows points out of the most possible, at 2 per match: 5 points after 3 matches prints
        // "5/6".
        return total + "/" + (2 * count);
    }
}
