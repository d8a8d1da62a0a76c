/*
 * Draws an animation frame by frame into an image, and step's boolean reports whether more frames
 * follow.
 */
package aiai.gui.animations;

import java.awt.image.BufferedImage;

public interface Animator {
    boolean step(BufferedImage img);
}
