/*
 * A Modify action on a cell that also records a piece index and a rotation; notation shows it as
 * the mover's piece location followed by a rotation label from PulseGame's table, and idx returns
 * the fixed value 9002.
 */
package game.pulse;

import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;

public class RotatePulsePiece extends Modify
{
        final int pieceIndex;
        final int rotation;
        public RotatePulsePiece(final int cell, final int pieceIndex, int rotation)
        {
            super(cell);
            this.pieceIndex = pieceIndex;
            this.rotation = rotation;
        }

        @Override
        public <T extends Domain> String notation(final T resolver)
        {
            PulseGame game = (PulseGame)resolver;
            // The cell is looked up in the mover's piece list by pieceIndex rather than taken from
            // the constructor, and the label comes from the row for that cell's type.
            int cell = game.on[game.mover][pieceIndex];
            return new StringBuilder().append(game.topology().cellToDescription(cell)).append(" -> ").append(PulseGame.PIECE_ROTATONS[game.getTypeForCell(cell)][rotation]).toString();
        }

        @Override
        public int idx() {
               return IDX;
           }
        public final static int IDX = 9002;

    }
