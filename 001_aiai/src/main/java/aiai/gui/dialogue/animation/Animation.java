package aiai.gui.dialogue.animation;

/**
 * A preview animation driven by a timer: each call advances it by one step.
 */
public interface Animation {
    /**
     * Advances one step per call. Playout passes its Swing updates to the event thread.
     */
    void animate();
}
