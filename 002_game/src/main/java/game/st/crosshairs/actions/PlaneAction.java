package game.st.crosshairs.actions;

import aiai.core.action.ActionInstance;
import aiai.core.action.ActionResolvesGraphically;

import game.st.crosshairs.CrosshairsGame;

/**
 * Every action can change the game through apply and reports its effect on height.
 */
public interface PlaneAction 
    extends ActionInstance, ActionResolvesGraphically
{ 
    /** 
     * Apply the effect of the action to the game board.
     * @param game 
     */
    public void apply(final CrosshairsGame game);
    
    /**
     * @return Change in height triggered by the action
     */
    public int heightDelta();
}
