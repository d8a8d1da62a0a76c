package lorderix.ops.general;

import lorderix.domain.GenericTask;
import lorderix.ops.OpException;

/**
 * Returns logical AND of its arguments. Arguments must be convertible into
 * booleans -- for integers and floats, zero is false, non-zero is true; null is
 * false; other objects cause an exception.
 * 
 * param - one for each term in the test
 * 
 * Terminates early if a test returns false.
 */
public class And extends BooleanOp {

	@Override
	public Object act(Object... args) {
		Object test = null;
		for (Object o : mglParams) {
			test = o;
			// Nested tasks are unwrapped until a plain value comes out, so a task returning
			// another task is evaluated in turn.
			while (test != null) {
				if (test instanceof GenericTask) {
					test = ((GenericTask) test).act(args);
				} else {
					break;
				}
			}

			// A term evaluating to null counts as false and ends the loop at once.
			if (test == null) {
				return Boolean.FALSE;
			}
			if (test instanceof Boolean) {
				if (!(Boolean) test) {
					return Boolean.FALSE;
				}
			} else if (test instanceof Number) {
				// Any Number is compared as a double, so 0.0 and 0 are both false while 0.5 is
				// true.
				double d = ((Number) test).doubleValue();
				if (d == 0) {
					return Boolean.FALSE;
				}
			} else {
				throw new OpException("op.And doesn't know how to convert "
						+ o.getClass().getName() + " to a boolean value.");
			}
		}
		return Boolean.TRUE;
	}
}
