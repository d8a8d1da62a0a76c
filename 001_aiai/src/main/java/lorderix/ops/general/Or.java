package lorderix.ops.general;

import lorderix.domain.GenericTask;
import lorderix.ops.OpException;

/**
 * Returns logical OR of its arguments. Arguments must be convertible into
 * booleans -- for integers and floats, zero is false, non-zero is true; null is
 * false; other objects cause an exception.
 * 
 * params - one for each term in the test
 * 
 * Terminates early if a test returns true.
 */
public class Or extends BooleanOp {

	@Override
	public Object act(Object... args) {
		Object test = null;
		for (Object o : mglParams) {
			test = o;
			while (test != null) {
				if (test instanceof GenericTask) {
					test = ((GenericTask) test).act(args);
				} else {
					break;
				}
			}

			// A null term counts as false and evaluation moves on to the next term.
			if (test != null) {
				if (test instanceof Boolean) {
					if ((Boolean) test) {
						return Boolean.TRUE;
					}
				} else if (test instanceof Number) {
					// Compared as a double, so any non-zero value such as 0.5 ends the loop as
					// true.
					double d = ((Number) test).doubleValue();
					if (d != 0) {
						return Boolean.TRUE;
					}
				} else {
					// The message reports the class of the parameter, not of the value it
					// evaluated to.
					throw new OpException("op.Or doesn't know how to convert "
							+ o.getClass().getName() + " to a boolean value.");
				}
			}
		}
		return Boolean.FALSE;
	}
}
