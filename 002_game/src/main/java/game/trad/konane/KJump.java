/*
 * Represents a jump that moves a piece from one cell to another and records the captured cells,
 * rendering it as text through the resolving game's topology.
 */
package game.trad.konane;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class KJump extends Translate {
	final int[] captures;
	
	public KJump(int from, int to, int[] captures) {
		super(-1L, from, to);
		this.captures = captures;
	}
	
	@Override
	public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		StringBuilder sb = new StringBuilder();
		// The captures array must hold at least one cell, since captures[0] is read
		// unconditionally; two captures c1 and c2 give "from-toxc1,c2".
		sb.append(t.cellToDescription(fromCell(resolver)))
		  .append("-")
		  .append(t.cellToDescription(toCell(resolver)))
		  .append('x')
		  .append(t.cellToDescription(captures[0]));
		for (int i=1; i<captures.length; i++) 
			sb.append(',').append(t.cellToDescription(captures[i]));
		return sb.toString();
	}
}
