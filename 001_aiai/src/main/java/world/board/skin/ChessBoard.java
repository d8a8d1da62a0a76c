package world.board.skin;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The checkered board of game.chess.skins.ChessBoard as a base for the boards that extend it; the
 * drawing is handed to that board.
 */
public class ChessBoard extends RectangleBoard
	{
	private final game.chess.skins.ChessBoard board = new game.chess.skins.ChessBoard();

	@Override
	public void init(final Object resolver, final Object json)
		{
		super.init(resolver, json);
		// The inner board gets the same settings, since it does the drawing.
		this.board.init(resolver, json);
		}

	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		// Only the board itself is handed over; the grid, labels and positions come from
		// RectangleBoard.
		this.board.drawBoard(g2d, t, width, height, lo, hi);
		}
	}
