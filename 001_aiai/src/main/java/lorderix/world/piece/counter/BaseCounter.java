/*
 * BaseCounter holds an integer count shared by counter pieces. It starts from "initialCount"
 * (default 0) and changes through inc, dec and set. The three action factories build
 * ActionInstanceImpl objects aimed at this piece and its current cell. applyAction later decodes
 * them by their CounterActions type and calls the matching mutator, so subclasses only add hashing
 * and rendering.
 */
package lorderix.world.piece.counter;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import lorderix.action.ActionInstanceImpl;
import lorderix.action.Actor;
import lorderix.world.piece.BasePiece;

public abstract class BaseCounter extends BasePiece implements Actor, Counter
{
    /**
     * This class applies no range limit, so the count can go below zero or past a subclass's table
     * size.
     */
    protected int count = 0;

    public BaseCounter(String definition)
    {
        super(definition);
    }

    public BaseCounter(BaseCounter toCopy)
    {
        super(toCopy);
        this.count = toCopy.count;
    }

    @Override
    public void init(Object context, Object definition) throws FactoryException
    {
        super.init(context, definition);

        // The long read from the definition, or from the defaults map, is narrowed to int by the
        // cast.
        count =  (int) JSONUtilities.findLong(definition, "initialCount", mglDefaults());
    }

    @Override
    public Map<String, Object> mglDefaults()
    {
        Map<String, Object> json = super.mglDefaults();
        json.put("initialCount", 0);
        return json;
    }

    @Override
    public void applyAction(Domain context, ActionInstance actionInstance)
    {
        // The action must be an ActionInstanceImpl whose actionType is a CounterActions value;
        // otherwise a ClassCastException is thrown before the switch.
        ActionInstanceImpl impl = (ActionInstanceImpl) actionInstance;
        switch ((CounterActions)impl.actionType)
        {
            case INCREMENT:
            {
                inc();
                break;
            }
            case DECREMENT:
            {
                dec();
                break;
            }
            case SET:
            {
                set(impl.p1);
                break;
            }
            default:
            {
                // The message includes the enum class name, which helps when an action of another
                // kind reaches this counter.
                throw new UnsupportedOperationException("BaseCounter doesn't know what to do with action " + impl.actionType.getClass().getCanonicalName() + "." + impl.actionType);
            }
        }
    }

    @Override
    public int inc()
    {
        // Pre-increment, so the new value is returned.
        return ++count;
    }

    @Override
    public int dec()
    {
        return --count;
    }

    @Override
    public void set(int newCount)
    {
        count = newCount;
    }

    @Override
    public int get()
    {
        return count;
    }

    @Override
    public ActionInstanceImpl incAction()
    {
        // p1 is -1 because increment carries no argument; only SET uses p1.
        return new ActionInstanceImpl(5, this, CounterActions.INCREMENT, -1, cell,null);
    }

    @Override
    public ActionInstanceImpl decAction()
    {
        return new ActionInstanceImpl(5, this, CounterActions.DECREMENT, -1, cell, null);
    }

    @Override
    public ActionInstanceImpl setAction(int newCount)
    {
        // The target count travels in p1, which applyAction passes to set().
        return new ActionInstanceImpl(5, this, CounterActions.SET, newCount, cell, null);
    }


    /**
     * Returns cellId for the displayed position of this piece.
     */
    @Override
    public int displayCellId(Domain context, int newCell)
    {
        // The requested cell is returned unchanged, so a counter is shown wherever it is placed.
        return newCell;
    }
}
