/*
 * Represents a move a player is weighing as a singly linked chain of action instances, each
 * holding a priority, the actor that generated it, an action type and up to three parameters. A
 * chain is cloned by copy, hashed by XORing each link's relativeHash into the domain's hash, and
 * applied by handing the instance to its generator. Source and destination cells for display come
 * from p1 and p2 through the generator, with pass and add types handled as special cases.
 * describeActions merges a list of actions into one short UI phrase.
 */
package lorderix.action;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lorderix.agent.Agent;
import lorderix.game.MglGame;

/**
 * Any action instance which a player is considering.
 *
 */
public class ActionInstanceImpl implements ActionInstance, Comparable<ActionInstanceImpl> {
    /**
     * These shared constants have no generator, so relativeHash falls through to its
     * DefaultActions switch and uses the turn owners instead.
     */
    public static final ActionInstanceImpl VOLUNTARY_PASS_ACTION = new ActionInstanceImpl(10, null, DefaultActions.VOLUNTARY_PASS, -1, -1, null);
    public static final ActionInstanceImpl INVOLUNTARY_PASS_ACTION = new ActionInstanceImpl(10, null, DefaultActions.INVOLUNTARY_PASS, -1, -1, null);
    public static final ActionInstanceImpl NEXT_PLAYER_ACTION = new ActionInstanceImpl(10, null, DefaultActions.NEXT_PLAYER, -1, -1, null);

    /**
     * compareTo sorts ascending on this value, so lower numbers come first.
     */
    public int priority;
    public Actor generator;
    public ActionType actionType = null;
    public int p1;
    public int p2;
    public Object p3;
    
    /**
     * The following link in the same move's chain; null ends the chain.
     */
    public ActionInstanceImpl next = null;

    /**
     * This constructor leaves actionType null, which the other constructor rejects, so the caller
     * must set the type before use.
     */
    public ActionInstanceImpl() {
    }

    /**
     * Make an action with the given priority, generator, type and parameters
     */
    public ActionInstanceImpl(int newPriority, Actor newGen, ActionType newType, int param1, int param2, Object param3) {
        this.priority = newPriority;
        this.generator = newGen;
        this.actionType = newType;
        this.p1 = param1;
        this.p2 = param2;
        this.p3 = param3;
        // The fields are assigned first, but the throw still means no instance with a null type is
        // returned from here.
        if (newType == null) throw new UnsupportedOperationException("Must supply an action type!");
    }

    /**
     * Complete clone
     */
    public static final ActionInstanceImpl copy(ActionInstanceImpl ai) {
    	// Each link is rebuilt as a new node, so the copy never shares chain nodes with the
    	// original; generator and p3 are the same references.
    	ActionInstanceImpl result = new ActionInstanceImpl(ai.priority, ai.generator, ai.actionType, ai.p1, ai.p2, ai.p3);
    	
    	ActionInstanceImpl next = ai.next;
    	ActionInstanceImpl last = result;
    	while (next != null) {
    		last.next = new ActionInstanceImpl(next.priority, next.generator, next.actionType, next.p1, next.p2, next.p3);
        	next = next.next;
        	last = last.next;
    	}
    	return result;    	
    }
    
    /**
     * XOR makes the result independent of link order, and two links with equal relative hashes
     * cancel out, since x ^ x = 0.
     */
    public static final long hash(Domain resolver, ActionInstanceImpl ai) {
    	long result = resolver.hash();

    	ActionInstanceImpl next = ai;
    	while (next != null) {
        	final long aiDelta = next.relativeHash(resolver);
        	result ^= aiDelta;
        	
        	next = next.next;
    	}
    	
    	return result;
    }
    
    /**
     * Let the generator of this type apply it
     */
    public void applyMove(Domain resolver) {
    	// The generator decides how the type and parameters change the domain.
    	generator.applyAction(resolver, this);
    }

    @Override
    public boolean isPass() {
        return (this.actionType == DefaultActions.VOLUNTARY_PASS || this.actionType == DefaultActions.INVOLUNTARY_PASS);
    }

    public boolean isNextPlayer() {
        return (this.actionType == DefaultActions.NEXT_PLAYER);
    }

    @Override
    public int compareTo(ActionInstanceImpl other) {
        // With board actions at priority 1 and the pass constants at 10, 1 - 10 = -9, so board
        // actions sort ahead of passes.
        return (this.priority - other.priority);
    }

    @Override
    public String notation(Domain resolver) {
        if (isNextPlayer()) return "Next";
        if (isPass()) return "Pass";
        // Requires the resolver to be a Game; toNotation also casts the type to BoardActionType.
        return BoardActions.toNotation(((Game)resolver).topology(), this);
    }

    @Override
    public boolean isKeyCell(Domain resolver, int cell) {
        // keyCells returns at most two cells, so this scan is short.
        for (int key : this.keyCells(resolver)) if (key == cell) return true;
        return false;
    }

    public String debug(Domain resolver) {
        StringBuilder sb = new StringBuilder();        
    	// Prints every link down to the terminating null, one notation per line.
    	for (ActionInstanceImpl child = this; child != null; child = child.next) {
    		sb.append(child.notation(resolver));
    		sb.append("\n  next->");
    	}
    	sb.append("null\n");

    	return sb.toString();
    }
    
    @Override
    public boolean isKeyCode(Domain resolver, int code) {
        return false;
    }

    //================================================================================
    // Default guesses for where pieces are moving from or to
    //================================================================================

    @Override
    public int fromCell(Domain resolver) {
        if (isPass()) return -1;
        // An add has no source cell, because p1 is where the piece is placed.
        if (this.actionType == BoardActionType.ADD) return -1;

        if (generator == null) return -1;

        return generator.displayCellId(resolver, this.p1);
    }

    @Override
    public int toCell(Domain resolver) {
        if (isPass()) return -1;
        if (generator == null) return -1;

        // For an add, p1 holds the destination, while other types keep it in p2.
        if (this.actionType == BoardActionType.ADD) return generator.displayCellId(resolver, this.p1);

        return generator.displayCellId(resolver, this.p2);
    }

    @Override
    public int[] keyCells(Domain resolver) {
        int source = this.fromCell(resolver);
        int dest = this.toCell(resolver);

        // For example, a translate from cell 3 to cell 3 gives {3}, and a pass gives an empty
        // array.
        if (source == -1 && dest == -1) return new int[0];
        if (source == -1) return new int[]{dest};
        if (dest == -1 || source == dest) return new int[]{source};
        return new int[]{source, dest};
    }

    @Override
    public int priority() {
        return this.priority;
    }

    @Override
    public long relativeHash(Domain resolver) {
    	// Any exception from the generator is printed and -1 is returned, so hashing of the chain
    	// continues.
    	if (generator != null) {
    		try {
            	return generator.hash(resolver, this);
            } catch (Exception e) {
            	e.printStackTrace();
            	return -1L;
            }
    		
    	}
        // No generator for this action
        switch ((DefaultActions)actionType) {
            case VOLUNTARY_PASS:
            case INVOLUNTARY_PASS:
            case NEXT_PLAYER:
            	// The hash mixes the current owner with the agent who would move next, so each
            	// owner pair contributes its own value.
            	final int currentAgent = resolver.getOwner();
            	try {
	            	final int nextAgent = ((MglGame)resolver).nextAgent(false);
	                return (Agent.getHash(currentAgent) ^ Agent.getHash(nextAgent));
                } catch (Exception e) {
                	e.printStackTrace();
                	return -1L;
                }
            default: throw new UnsupportedOperationException("Cannot generate hash for action " + this.actionType);
        }
    }

    /**
     * Utility for generating UI text describing a group of actions
     */
    public static String describeActions(List<ActionInstance> actions) {
    	final String defaultDescription = "move";
        StringBuilder report = new StringBuilder();
        // The set removes repeated phrases, and the output follows HashSet iteration order rather
        // than list order.
        Set<String> types = new HashSet<>();
        for (ActionInstance temp : actions) {
        	ActionInstanceImpl ai = (ActionInstanceImpl)temp;
            if (ai.isPass()) {
                types.add("Pass");
                continue;
            }

            if (!(ai.actionType instanceof BoardActionType)) {
                types.add("move");
                continue;
            }

            switch ((BoardActionType)ai.actionType) {
                case ADD: types.add("add a piece"); break;
                case CHANGE_OWNER: types.add("change owners"); break;
                case REMOVE: types.add("remove a piece"); break;
                case SET: types.add("set a value"); break;
                case SWAP: types.add("swap pieces"); break;
                case SWAP_SIDES: types.add("swap sides"); break;
                case TRANSLATE: types.add("move a piece"); break;
                default:
                    types.add("move");
            }
        }

        String[] entries = types.toArray(new String[0]);
        // Three entries join as "a, b or c", one entry appears alone, and an empty list yields an
        // empty string.
        for (int i=0; i<entries.length; i++) {
            if (i > 0) {
                if (i == entries.length - 1) report.append(" or ");
                else report.append(", ");
            }
            report.append(entries[i]);
        }
        return report.toString();
    }

    //================================================================================
    // Rendering: how actions are displayed graphically
    //================================================================================

    /**
     * How this action should be displayed in the UI
     */
    @Override
    public ActionDisplayType displayType() {
        // A null type can only arise from the no-argument constructor, and it is shown as a pass.
        if (this.actionType == null) return ActionDisplayType.PASS;
        return actionType.displayType();
    }

    /**
     * The style used to display this action
     * @return How moves using this type should be displayed
     */
    @Override
    public ActionDisplayStyle displayStyle() {
        return ActionDisplayStyle.DEFAULT;
    }

    @Override
    public int idx() {
        return -1;
    }

    @Override
    public boolean isSwapSides() { return false; }


}
