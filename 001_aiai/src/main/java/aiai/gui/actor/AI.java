package aiai.gui.actor;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.gui.utility.SwingWorkerListener;

import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import search.Heuristic;
import search.Hybrid;
import search.Search;
import search.SearchTypes;

import springutils.GuiGlobals;

/**
 * An actor driven by a Search; a null search is allowed and is then reported as "Human" by
 * summary, though getActorName and getSearchClass still need a non-null search.
 */
public class AI implements ActorInterface {

  //--------------------------------------Variables--------------------------------

  private final Search search;

  /**
   * Defined search configuration.
   */
  public final Map<String, Object> config;

  /**
   * Flag keeping track of whether this actor is currently thinking.
   */
  private boolean isThinking = false;

  /**
   * The listener being used to stop a search.
   */
  private SwingWorkerListener listener;

  //--------------------------------------Constructor--------------------------------

  /**
   * Constructor establishing the search to be used.
   */
  public AI(final Search search, final Map<String, Object> config) {
    this.search = search;
    this.config = config;
  }

  //--------------------------------------Methods------------------------------------

  @Override
  public boolean isThinking() {
    return isThinking;
  }

  @Override
  public void startThinking(final SwingWorkerListener currentListener) {
    // Set the flag before refreshing the button, because the button state is computed from every
    // actor's isThinking.
    isThinking = true;
    listener = currentListener;

    ActorManager.updateThinkButton();
  }

  @Override
  public void stopThinking() {
    // Cleared before the listener is stopped, so the button shows idle even if stop() throws.
    isThinking = false;
    ActorManager.updateThinkButton();

    // Null after the first stop, so repeated calls only reset the flag and refresh the button.
    if (listener != null) {
      System.out.println("cancelling search");
      listener.stop();
      listener = null;
    }
  }

  @Override
  public Search getSearch() {
    return search;
  }

  /**
   * This is the routine called from a worker thread that does the search.
   * Shows a dialog if the search is incompatible with the game, and prints
   * a stack trace if an exception is thrown.
   */
  @Override
  public String oneMove(final SwingWorker<String, String> currentWorker) throws Exception {
    // Every exit path, including the incompatibility dialog, runs the finally block that clears
    // the thinking state.
    try {
      if (search == null) {
        throw new UnsupportedOperationException("No search available!");
      }
      final DomainWrapper dw = Context.getDomainWrapper();
      // Checked before startThinking, so an incompatible pairing never shows the actor as
      // thinking.
      if (!compatible(dw.domain())) {
        // This is a user error, so we display a dialog.
        JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(),
          "Search " + this.search.getClass().getSimpleName() +
          " is not compatible with game " + dw.domain().name(),
          "Search not compatible", JOptionPane.ERROR_MESSAGE);
        throw new UnsupportedOperationException("Incompatible search!");
      }
      final SwingWorkerListener swl = new SwingWorkerListener(currentWorker);
      startThinking(swl);

      // The search runs on a deep copy so it cannot alter the live domain held by Context.
      return this.search.search(swl, dw.domain().deepCopy(), Context.getEndings());
    } catch (final Throwable t) {
      t.printStackTrace();
      // Rethrown after logging so the caller's worker still sees the failure.
      throw t;
    } finally {
      // Clears the flag without stopping or clearing the listener, so a later stopThinking still
      // calls stop on it.
      isThinking = false;
      ActorManager.updateThinkButton();
    }
  }

  /**
   * Hybrid suits any domain, and a Heuristic domain suits any search; otherwise only searches that
   * require HEURISTIC are rejected.
   */
  private boolean compatible(final Domain domain) {
    if (search instanceof Hybrid) {
      return true;
    } else if (domain instanceof Heuristic) {
      return true;
    } else if (search.searchTypes().contains(SearchTypes.HEURISTIC)) {
      return false;
    }

    return true;
  }

  @Override
  public String summary(final boolean concise) {
    if (search == null) {
      return "Human";
    } else if (!concise) {
      return search.toString();
    }

    return search.getClass().getSimpleName();
  }

  @Override
  public boolean isHuman() {
    return false;
  }

  @Override
  public Map<String, Object> getSearchConfig() {
    return config;
  }

  @Override
  public String getActorName() {
    return search.toString();
  }

  @Override
  public Class<? extends Search> getSearchClass() {
    return search.getClass();
  }

}
