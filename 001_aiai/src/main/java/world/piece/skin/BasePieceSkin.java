/*
 * Gives piece skins their shared behaviour: the display key looked up for a piece state, a JSON
 * self-description, and empty configuration hooks.
 */
package world.piece.skin;

import aiai.core.MglCompliant;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.piece.PieceSkin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class BasePieceSkin implements PieceSkin, MglCompliant
    {
    @Override
    public String[] displayKeys(final Object state)
        {
        int owner = 0;
            
        if (state != null)
            {
            try
                {
                Method m = state.getClass().getMethod("owner");
                owner = (Integer) m.invoke(state);
                }
            catch (Exception e)
                {
                e.printStackTrace();
                }
            }
        
        int who = Math.max(0, owner);
        return new String[] { getClass().getSimpleName() + "#" + who };
        }

    @Override
    public String describeMe()
        {
        return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "PieceSkin"),
                                          JSONUtilities.stringKV("name", this.getClass().getCanonicalName()));
        }
    
    // MglCompliant
    @Override
    public Map<String, Object> mglDefaults()
        {
        // Returns a new empty map on every call.
        Map<String, Object> defaults = new HashMap<>();

        return defaults;
        }
    
    // MglCompliant
    @Override
    public void init(final Object resolver, final Object json)
        {
        // Empty.
        }
    }
