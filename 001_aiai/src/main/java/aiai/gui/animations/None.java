/*
 * A no-op animation whose step draws nothing and returns false, so it ends at once.
 */
package aiai.gui.animations;

import java.awt.image.BufferedImage;

public class None implements Animator {
    public None(int width, int height, int time) {

    }

    @Override
    public boolean step(BufferedImage img) {
        return false;
    }
}
