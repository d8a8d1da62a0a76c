package aiai.gui.dialogue.animation;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.TurnType;
import aiai.core.utility.FastMaths;
import aiai.gui.GameViewPanel;

import java.util.concurrent.ThreadLocalRandom;

import javax.swing.SwingUtilities;

/**
 * Plays random moves in a game preview, one move per step, and starts a new game once one ends.
 */
public class Playout implements Animation {
    private final GameViewPanel view;
    private final DomainWrapper start;
    private DomainWrapper game;

    public Playout(GameViewPanel view, DomainWrapper dw) {
        this.view = view;
        this.start = dw;
        // Plays on a copy, so start stays the position every restart returns to.
        this.game = dw.deepCopy();
    }

    /**
     * Shows the next random move against the position it is played from, then plays it. The view
     * is given its own copy and updated on the event thread, since a timer thread calls this.
     */
    @Override
    public synchronized void animate() {
        try {
            // A position with no actions also counts as ended; otherwise nextInt(0) would throw.
            if (game.isTerminal() || game.domain().numActions() == 0) {
                // This step only shows the restarted game and plays no move.
                game = DomainWrapper.cleanCopy(start);
                final DomainWrapper shown = game.deepCopy();
                SwingUtilities.invokeLater(() -> view.loadGame(shown, (String) null));
                return;
            }
            Domain dom = game.domain();
            int n = (dom.getTurnType() == TurnType.RANDOM)
                    ? FastMaths.selectRandom(ThreadLocalRandom.current(), dom.randomActionWeights())
                    : ThreadLocalRandom.current().nextInt(dom.numActions());
            final String move = dom.actionDescription(n);
            // Copied before applyAction, so the view shows the position the move is played from,
            // and later moves never change what the event thread draws.
            final DomainWrapper shown = game.deepCopy();
            SwingUtilities.invokeLater(() -> view.loadGame(shown, move));
            game.applyAction(n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
