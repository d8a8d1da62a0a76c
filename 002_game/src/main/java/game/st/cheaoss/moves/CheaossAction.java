/*
 * Tags each action with a kind so callers can switch on it.
 */
package game.st.cheaoss.moves;

public interface CheaossAction {

  enum CheaossActionType {
    STATIC_CAPTURE,
    MOVE,
    DETONATE;
  }

  CheaossActionType actionType();
}
