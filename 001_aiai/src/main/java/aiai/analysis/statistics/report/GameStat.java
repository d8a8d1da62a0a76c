package aiai.analysis.statistics.report;

import aiai.core.domain.DomainWrapper;

import java.util.Map;

import search.WorkerListener;

/**
 * One statistic of a game report: it is calculated (and cached), then written as a section of the
 * report, a table of contents entry, and cells of the summary table and CSV.
 */
public interface GameStat
{
    /**
     * @param forceUpdate recalculate even if a stored result is up to date
     */
    void calculate(WorkerListener listener, boolean forceUpdate);

    /**
     * @return if the statistic is measured over the logged games, which must be played first
     */
    boolean isGameConsumer();

    /** Appends the statistic's section of the report. */
    void paragraph(StringBuilder report);

    /** Appends the statistic's entry of the table of contents. */
    void htmlTableOfContents(StringBuilder sb);

    /**
     * @return the parameters of the statistic with their default values; may be empty
     */
    Map<String, Object> params();

    /** Takes the statistic's own keys from the report's parameters. */
    void setParams(Map<String, Object> params);

    /** Measures the game as played in the wrapper, rather than the logged games. */
    void setSingleHistory(DomainWrapper dw);

    /**
     * Appends the statistic's cells of the summary table, in the order of the headers written by
     * tableHeaders.
     */
    void tableCells(StringBuilder report);

    void tableHeaders(StringBuilder report);

    /**
     * Appends the statistic's CSV cells, in the order of the headers written by csvHeaders.
     */
    void csvCells(StringBuilder report);

    void csvHeaders(StringBuilder report);
}
