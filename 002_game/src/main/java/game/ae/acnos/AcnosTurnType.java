/*
 * Lists the phases of a turn; AcnosConstants.TURN_PROGRESSION gives the phase that follows each
 * one.
 */
package game.ae.acnos;

public enum AcnosTurnType
{
	DROP_GOAL,
	DROP_DEFENDERS,
	MANAGE_QUEUE,
	SPECIAL_TURN,
	ADD_BLOCKADE,
	ADD_PIECE,
	MOVE_1,
	MOVE_2;
}
