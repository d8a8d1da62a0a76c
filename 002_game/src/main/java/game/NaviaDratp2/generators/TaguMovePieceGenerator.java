package game.NaviaDratp2.generators;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.PieceType;
import game.NaviaDratp2.actions.Pass;

public class TaguMovePieceGenerator {
    /**
     * Adds actions for every other onboard, non-Navia piece the mover controls, except the one
     * Tagu chose before.
     */
    public static void generate(final NaviaDratpGame game, final int taguIdx, final boolean capturesOnly) {
        // Iterate on all pieces
        for (int pidx = 0; pidx < game.pieceDetails.length; ++pidx) {
            // Ignore if
            // - the piece is Tagu itself
            // - the piece was chosen previously by Tagu skill
            if (pidx == taguIdx || pidx == game.taguSelection) {
                continue;
            }

            final PieceDetails pd = game.pieceDetails[pidx];

            // Ignore if:
            // - not controlled by current mover
            // - not on battlefield
            // - navia
            if (pd.controller != game.mover
                || !pd.isOnboard() || pd.piece.type == PieceType.Navia) {
                continue;
            }

            // Only BATTLEFIELD and DRATPED pieces get actions; a DRATPED piece needs a non-null
            // post generator.
            switch (pd.state) {
                case BATTLEFIELD: {
                    pd.piece.pre.generate(game, pidx, capturesOnly);
                    break;
                }
                case DRATPED: {
                    if (pd.piece.post != null) {
                        pd.piece.post.generate(game, pidx, capturesOnly);
                    }
                    break;
                }
            }
        }
        // If nothing was generated, a single Pass tied to no piece is added so the action list is
        // never empty.
        if (game.actions.isEmpty()) {
            game.actions.add(new Pass(-1));
        }
    }
}
