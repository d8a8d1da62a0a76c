/*
 * Translate action between two cells whose notation is the inherited text prefixed with the word
 * Widdershins.
 */
package game.silverman.permute;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class Widdershins extends Translate {
    public Widdershins(final int from, final int to) {
        super(from, to);
    }
    
    public String notation(final Domain resolver) {
        return "Widdershins " + super.notation(resolver);
    }
}
