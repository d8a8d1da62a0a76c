/*
 * Operations every movement pattern provides: drawing its diagram, mobility and attack queries,
 * attack-count filling, listing target cells and generating actions for a piece index.
 */
package game.NaviaDratp2.grid;

import game.NaviaDratp2.NaviaDratpGame;

import java.awt.Graphics2D;

public interface Grid
{
	void render(Graphics2D g2d,int offx,int offy,int w,int h);
	
	boolean canMove(NaviaDratpGame game,int pidx);
	boolean canAttack(NaviaDratpGame game,int pidx,int cell);
	void fillAttackMap(NaviaDratpGame game, int[] cells,int pidx);
	int getMoveCells(NaviaDratpGame game, int[] cellList,int pidx);
	int countMovesOnEmptyBoard(NaviaDratpGame game, int cell, int owner);
	void generate(NaviaDratpGame game,int pidx,boolean capturesOnly);
}
