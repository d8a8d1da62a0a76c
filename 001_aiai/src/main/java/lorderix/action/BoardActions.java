package lorderix.action;

import aiai.core.graphics.AgentColour;
import aiai.core.world.topology.Topology;

/**
 * Boiler-plate for some generic board actions.
 */
public final class BoardActions
{
   
    /**
     * Initialise the basic action
     */
    public static final ActionInstanceImpl baseAction(Actor actor, boolean hasNext) {
    	// Built by the no-arg constructor, so the caller must set actionType before the action is
    	// used or hashed.
    	ActionInstanceImpl ai = new ActionInstanceImpl();
    	
        ai.priority = 1;
        ai.generator = actor;

        // Every board action created with hasNext shares the single NEXT_PLAYER_ACTION instance as
        // its tail.
        if (hasNext)
        	ai.next = ActionInstanceImpl.NEXT_PLAYER_ACTION;
        
        return ai;
    }

    /**
     * Generate an action to add one of the owners pieces to the specified cell
     */
    public static final ActionInstanceImpl add(Actor actor, boolean next, int cellId, int owner) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.ADD;
        ai.p1 = cellId;
        ai.p2 = owner;
        return ai;
    }
    
    public static final ActionInstanceImpl add(Actor actor, boolean next, int cellId, Object piece) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.ADD;
        ai.p1 = cellId;
        // A p2 of -1 marks that the piece is carried in p3 rather than being made from an owner
        // index.
        ai.p2 = -1;
        ai.p3 = piece;
        return ai;
    }

    /**
     * Generate an action to remove whoever's owns the piece in the specified cell
     */
    public static final ActionInstanceImpl remove(Actor actor, boolean next, int cellId) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.REMOVE;
        ai.p1 = cellId;
        ai.p2 = -1;
        return ai;
    }

    /**
     * Generate an action to swap the pieces in cell1 for those in cell2
     */
    public static final ActionInstanceImpl swap(Actor actor, boolean next, int cell1, int cell2) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.SWAP;
        ai.p1 = cell1;
        ai.p2 = cell2;
        return ai;
    }

    /**
     * Swap the sides of the players.
     */
    public static final ActionInstanceImpl swapSides(Actor actor, boolean next, int owner1, int owner2) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.SWAP_SIDES;
        // p1 and p2 hold owners here, not cells, yet fromCell and toCell still pass them to
        // displayCellId.
        ai.p1 = owner1;
        ai.p2 = owner2;
        return ai;

    }

    /**
     * Set the thing owning the specified piece to the specified owner
     */
    public static final ActionInstanceImpl changeOwner(Actor actor, boolean next, int cellId, int owner) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.CHANGE_OWNER;
        ai.p1 = cellId;
        ai.p2 = owner;
        return ai;

    }

    /**
     * Move the thing at fromCell to toCell.
     */
    public static final ActionInstanceImpl translate(Actor actor, boolean next, int fromCell, int toCell) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.TRANSLATE;
        ai.p1 = fromCell;
        ai.p2 = toCell;
        return ai;
    }

    /**
     * Set a value which is not tied to any cell.
     */
    public static final ActionInstanceImpl setValue(Actor actor, boolean next, String key, Object value) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.SET;
        // A p1 of -1 marks a value not tied to a cell; toNotation then prints only key=value.
        ai.p1 = -1;
        ai.p2 = -1;
        ai.p3 = new KV(key, value);
        return ai;
    }
    
    /**
     * Set a property on the token at the specified cell Id.
     */
    public static final ActionInstanceImpl setValue(Actor actor, boolean next, int piecePos, String key, Object value) {
    	final ActionInstanceImpl ai = baseAction(actor, next);
        ai.actionType = BoardActionType.SET;
        ai.p1 = piecePos;
        ai.p2 = -1;
        ai.p3 = new KV(key, value);
        return ai;
    }
    
    /*
     * Create a string description of this action.
     */
    public static final String toNotation(Topology topology, ActionInstanceImpl ai) {
        // A non-board type fails this cast. A type missing from the switch falls through to the
        // exception below.
        final BoardActionType type = (BoardActionType)ai.actionType;
        switch (type)  {
            case TRANSLATE:
            	return topology.cellToDescription(ai.p1) + "-"+ topology.cellToDescription(ai.p2);

            case ADD:
            	return topology.cellToDescription(ai.p1);
                
            case REMOVE:
            	return "x" + topology.cellToDescription(ai.p1);
                
            case SWAP:
            	return topology.cellToDescription(ai.p1) + "<->" + topology.cellToDescription(ai.p2);

            case SWAP_SIDES:
                return "Swap";

            case SET: {
            	// SET actions always carry a KV in p3, as both setValue factories build one.
            	KV kv = (KV)ai.p3;
            	if (ai.p1 >=0 )
            		 return topology.cellToDescription(ai.p1) + "[" + kv.key + "=" + kv.value + "]";
            	else
            		return kv.key + "=" + kv.value;
           	}
            case CHANGE_OWNER: {
                // For CHANGE_OWNER, p2 is an agent index used to look up its display colour.
                AgentColour agentColour = AgentColour.forIndex(ai.p2);
                return topology.cellToDescription(ai.p1) + "<-" + agentColour.displayName;
            }
        }

        throw new UnsupportedOperationException("Unknown action type");
    }
    
    public static class KV {
    	public final String key;
    	public final Object value;
    	
    	public KV(String key, Object value) {
    		this.key = key;
    		this.value = value;
    	}
    }
}
