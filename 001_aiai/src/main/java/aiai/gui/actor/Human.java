package aiai.gui.actor;

import aiai.gui.utility.SwingWorkerListener;

import java.util.Map;

import javax.swing.SwingWorker;

import search.Search;

/**
 * A human player: moves are made by clicking the board, so there is no search and it never thinks.
 */
public class Human implements ActorInterface {

  /**
   * Serves as both the summary and the actor name.
   */
  public static final String NAME = "Human";

  @Override
  public boolean isThinking() {
    // Always false, since no search ever runs for a human.
    return false;
  }

  /**
   * A human has no search to follow, so there is nothing to record.
   */
  @Override
  public void startThinking(final SwingWorkerListener currentListener) {
    // No search runs for a human player.
  }

  /**
   * There is no search to cancel; only the think button is brought up to date.
   */
  @Override
  public void stopThinking() {
    // The think button is refreshed even though nothing was cancelled.
    ActorManager.updateThinkButton();
  }

  @Override
  public Search getSearch() {
    return null;
  }

  /**
   * Workers only ask non-human actors to move, so reaching this is a caller error.
   */
  @Override
  public String oneMove(final SwingWorker<String, String> currentWorker) throws Exception {
    // Human never makes a move itself.
    throw new IllegalStateException("A human player moves by clicking the board");
  }

  @Override
  public String summary(final boolean concise) {
    // The same text whether concise or not.
    return NAME;
  }

  @Override
  public boolean isHuman() {
    return true;
  }

  @Override
  public Map<String, Object> getSearchConfig() {
    return null;
  }

  @Override
  public String getActorName() {
    return NAME;
  }

  @Override
  public Class<? extends Search> getSearchClass() {
    return null;
  }
}
