/*
 * A removal at the given cell, reported as DETONATE and printed as the inherited notation prefixed
 * with "Detonate:".
 */
package game.st.cheaoss.moves;

import aiai.core.action.standard.Remove;
import aiai.core.domain.Domain;

public class Detonate extends Remove implements CheaossAction {
  public Detonate(int from) {
    super(-1L, from);
  }

  @Override
  public String notation(Domain resolver) {
    return "Detonate:" + super.notation(resolver);
  }

  @Override
  public CheaossActionType actionType() {
    return CheaossActionType.DETONATE;
  }
}
