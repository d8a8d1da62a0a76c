/*
 * A translate-based capture with priority 1 and kind STATIC_CAPTURE, created by the sniper
 * generators' addCapture.
 */
package game.st.cheaoss.moves;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;

public class StaticCapture extends Translate implements CheaossAction {
  final String label;

  public StaticCapture(String label, int from, int to) {
    super(-1L, from, to);
    this.label = label;
  }

  @Override
  public int priority() {
    return 1;
  }

  @Override
  public String notation(Domain resolver) {
    // Every '-' in the inherited notation becomes 'x', so a dashed cell pair reads as a capture.
    return label + super.notation(resolver).replace('-', 'x');
  }

  @Override
  public CheaossActionType actionType() {
    return CheaossActionType.STATIC_CAPTURE;
  }
}
