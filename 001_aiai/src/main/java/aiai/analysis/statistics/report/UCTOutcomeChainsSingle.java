package aiai.analysis.statistics.report;

import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONParserException;

import java.io.IOException;

/**
 * The outcome chains on their own, for the single report: with its own parameters and full
 * explanation, rather than the short form of the full report.
 */
public class UCTOutcomeChainsSingle extends UCTOutcomeChains
{
  public UCTOutcomeChainsSingle(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
  {
    // The false argument is all that sets this apart from the full report's outcome chains.
    super(dw, parent, false);
  }
}
