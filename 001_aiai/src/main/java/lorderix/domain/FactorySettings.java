/*
 * Builds a flat list of parameter values from a parameter description and later turns one entry
 * into a plain value. addParams works by recursion: a null description gives an empty list, a map
 * becomes one object built by the factory through addClass, a list is flattened by handling each
 * element in turn, and any other value is added unchanged. resolveMglParam reads one entry of that
 * list by index and acts on it with the caller's arguments until the result is no longer a
 * GenericTask.
 */
package lorderix.domain;

import aiai.core.domain.GenericFactory;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lorderix.ops.OpException;

public class FactorySettings
{

    //*************************************************************************
    //{{{ addParams
    //*************************************************************************
    public static final List<Object>  addParams(Object base, Object params) throws OpException, FactoryException
    {
    List<Object>  mglParams = new ArrayList<Object>();

        if(params != null)
            {
            if (params instanceof Map)
                {
                // The map is passed to the factory with base as its context.
                addClass(base, params, mglParams);
                }
            else if (params instanceof List)
                {

                List<Object> l = (List<Object>)params;

                    for(Object o : l)
                        {
                        // Nested lists flatten into one list, so [1, [2, 3]] gives [1, 2, 3].
                        mglParams.addAll(addParams(base, o));
                        }

                return(mglParams);
                }
            else
                {
                mglParams.add(params);
                }

            }

        return(mglParams);

    }
    //}}}

    //*************************************************************************
    //{{{ addClass
    //*************************************************************************
    private final static void addClass(final Object base, final Object classMgl, final List<Object> mglParams) throws OpException, FactoryException
    {
    /* repackage as an object */
    String className = JSONUtilities.findString(classMgl,"class","");

        // A map whose class key is missing or empty throws here, so nothing is added to the list
        // for it.
        if( (className == null) || className.isEmpty())
            {
            throw new OpException("Don't know what to do with "+classMgl.toString());
            }

        mglParams.add(GenericFactory.instance(base, classMgl, className));
    }
    //}}}

    //**************************************************************************
    //{{{ resolveMglParam
    //**************************************************************************
    /**  Use provided args to resolve the n-th parameter, acting on tasks until a plain value results.
    *<p>
    */
    public static final Object  resolveMglParam(final Object[] args, int n , final List<Object> mglParams)
    {
        // n must be a valid index into mglParams, or List.get throws.
        Object test = mglParams.get(n);

        while ( (test != null) && (test instanceof GenericTask) )
          {
          // Each task's result is tested again, so a task that returns another task is acted on in
          // turn; the loop stops at the first null or non-task value.
          test = ((GenericTask)(test)).act(args);
          }

        return(test);

    }
    //}}}

} /* class FactorySettings */
