/*
 * Builds one image per player and piece type, a coloured disc with the matching chess symbol drawn
 * on it, and files each under key(who, piece), the same key LPGame.drawables uses to look pieces
 * up. The symbols come from PLAYER_PIECES, which the static block fills once.
 */
package game.linear_pursuit;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class LPPieceSkin extends BasePieceSkin {

	/**
	 * Indexed by player number, so players 1 and 2 take the colours at those positions.
	 */
	private static final AgentColour[] agents = AgentColour.values();

	@Override
	public int createGraphics(Topology t, int width, int height,
			Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		for (int who=1; who<=numPlayers; ++who) {
			for (int piece=1; piece<PLAYER_PIECES[who].length; ++piece) {
				BufferedImage img = new DiscImage(width, who);
				BufferedImage label = FontUtilities.createPieceImage(
						PLAYER_PIECES[who][piece], '?', 0.7, agents[who].pieceColour, agents[who].fgColour(), width, height);
				img.createGraphics().drawImage(label, 0, 0, null);
				// Offsets of minus half the width and height centre the image on the cell
				// position.
				imageSets.put(key(who, piece), new ImageSet(-width / 2, -height / 2, 16, img));
			}
		}
		// The returned size is the requested width, unchanged.
		return width;
	}
	
	/**
	 * Player 2's rook, for instance, gets "LPPieceSkin#2/3".
	 */
	public static String key(int who, int val) {
		return LPPieceSkin.class.getSimpleName()+"#"+who+"/"+val;
	}
	
	/*
	  9812 \u2654 white king
	  9813 \u2655 white queen
	  9814 \u2656 white rook
	  9815 \u2657 white bishop
	  9816 \u2658 white knight
	  9817 \u2659 white pawn
	  9818 \u265a	black king
	  9819 \u265b	black queen
	  9820 \u265c	black rook
	  9821 \u265d	black bishop
	  9822 \u265e	black knight
	  9823 \u265f	black pawn
	*/
	private static final int[][] PLAYER_PIECES = new int[3][7];
	static {
		// Fills rows 1 and 2 only, leaving row 0 and column 0 at zero; each piece type from 1 to 6
		// gets the code point listed above for its player's side.
		for (int who=1; who<=2; ++who) {
			for (int piece=1; piece<PLAYER_PIECES[who].length; ++piece) {
				switch (piece) {
				case 1: PLAYER_PIECES[who][piece] = (who==1 ? 9812 : 9818);
				break;
				case 2: PLAYER_PIECES[who][piece] = (who==1 ? 9813 : 9819);
				break;
				case 3: PLAYER_PIECES[who][piece] = (who==1 ? 9814 : 9820);
				break;
				case 4: PLAYER_PIECES[who][piece] = (who==1 ? 9815 : 9821);
				break;				
				case 5: PLAYER_PIECES[who][piece] = (who==1 ? 9816 : 9822);
				break;
				case 6: PLAYER_PIECES[who][piece] = (who==1 ? 9817 : 9823);
				break;
				}
			}
		}
	}
}
