/*
 * A labelled translate between two cells whose label prefixes the inherited notation; its kind is
 * MOVE, and Capture inherits that kind.
 */
package game.st.cheaoss.moves;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;

public class Move extends Translate implements CheaossAction {
  final String label;

  public Move(String label, int from, int to) {
    super(-1L, from, to);
    this.label = label;
  }

  @Override
  public String notation(Domain resolver) {
    return label + super.notation(resolver);
  }

  @Override
  public CheaossActionType actionType() {
    return CheaossActionType.MOVE;
  }
}
