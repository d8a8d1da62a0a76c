package aiai.gui.actor;

import aiai.gui.utility.SwingWorkerListener;

import java.util.Map;

import javax.swing.SwingWorker;

import search.Search;

/**
 * A player seat: either a human who moves by clicking the board, or an AI driven by a Search.
 */
public interface ActorInterface {

  boolean isThinking();

  /**
   * Human ignores the listener.
   */
  void startThinking(SwingWorkerListener currentListener);

  void stopThinking();

  /** The search behind this actor; null for a human. */
  Search getSearch();

  /** Searches the current position from a worker thread and returns the chosen move. */
  String oneMove(SwingWorker<String, String> currentWorker) throws Exception;

  String summary(boolean concise);

  /**
   * When true, getSearch, getSearchConfig and getSearchClass return null.
   */
  boolean isHuman();

  /** The search configuration; null for a human. */
  Map<String, Object> getSearchConfig();

  String getActorName();

  /** The search class; null for a human. */
  Class<? extends Search> getSearchClass();
}
