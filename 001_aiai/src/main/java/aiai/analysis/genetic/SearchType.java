package aiai.analysis.genetic;

/**
 * How the genomes of a pool are matched against each other.
 */
public enum SearchType
{
    /** One-ply greedy play on the heuristics alone. */
    NONE,
    /** Mobile alpha-beta for both genomes. */
    MOBILE,
    /** Alpha-beta for both genomes. */
    AB,
    /** Full alpha-beta for both genomes. */
    FULL,
    /** The genome plays alpha-beta against a fixed GUCT opponent. */
    VS_GUCT
}
