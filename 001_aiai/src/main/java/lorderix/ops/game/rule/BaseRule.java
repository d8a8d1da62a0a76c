package lorderix.ops.game.rule;

import aiai.core.utility.json.JSONUtilities;

import java.util.HashMap;
import java.util.Map;

import lorderix.domain.GenericTask;

/**
 * Base of the game rules (start, generate, apply, end, evaluate, ...): keeps the definition it
 * was built from; GAME_OVER and NOT_OVER are what end and playout rules return.
 */
public abstract class BaseRule implements GenericTask
{
    /**
     * Callers compare rule results with these constants by identity (==), as NoMoves does.
     */
    public static final Boolean GAME_OVER = Boolean.TRUE;
    public static final Boolean NOT_OVER = Boolean.FALSE;

    protected final Map<String, Object> data = new HashMap<String, Object>();

    @Override
    public void init(Object resolver, Object defn)
    {
        // Keeps the raw definition under "init" in data().
        data.put("init", defn);
    }

    @Override
    public Map<String, Object> mglDefaults()
    {
        // No parameters by default. Each call returns a new map.
        return new HashMap<String, Object>();
    }

    @Override
    public Object data()
    {
        return data;
    }

    @Override
    public String name()
    {
        return this.getClass().getName();
    }

    @Override
    public String describeMe()
    {
        return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "rule"),
                JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
                JSONUtilities.stringKV("params", JSONUtilities.objectDetail(mglDefaults())));
    }
}
