/*
 * Lets an object supply its skins and, for a given target, the items to draw.
 */
package aiai.core.graphics.drawable;

import aiai.core.skin.Skin;

import java.util.List;

public interface Drawable {
	List<Skin> skins();
	List<DrawableItem> drawables(Object target);
}
