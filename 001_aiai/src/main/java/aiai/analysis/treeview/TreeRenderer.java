package aiai.analysis.treeview;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Draws the nodes chosen by a tree filter.
 */
interface TreeRenderer
{
    /**
     * Draws the hierarchy into an image of the given size in pixels.
     */
    BufferedImage render(SearchParams params, int width, int height, List<List<TreeNode>> hierarchy);
}
