package aiai.core.utility;

public class LongDurationWarning {

	/**
	 * Called by methods that might take a long time to execute.
	 * @param totalSeconds estimated total duration of the operation 
	 * @return a message to print to STDOUT, or null if the operation is short
	 */
	public static String longOperationMessage(int totalSeconds) {
		// Each tier checks only its own component, and days are checked first. For example, 3700 s
		// gives hours=1, so the hours message is shown, and 90000 s gives days=1.
		int secs = totalSeconds % 60;
		int mins = (totalSeconds / 60) % 60;
		int hours = (totalSeconds / 3600) % 24;
		int days = (totalSeconds / 86400);
		
		if (days > 0) {
			return "This operation will take approximately " + days + " days\n"			
			+ "You'll be able to use your computer in the meantime, but processor intensive tasks may affect the results.\n"
			+ "I'd suggest turning off automatic updates, and catporoofing your keyboard.\n"
			+ "Good time for a holiday?";
		}		
		else if (hours > 0) {
			return "This operation will take approximately " + hours + " hours\n"
					+ "You'll be able to use your computer in the meantime, but processor intensive tasks may affect the results.\n"
					+ "Good time for a nap?";
		}
		else if (mins > 5) {
			return "This operation will take approximately " + mins + " minutes\n"			
			+ "Time for a keyboard break?";
		}		
		else if (mins > 0) {
			return "This operation will take approximately " + mins + " minutes\n"			
					+ "Just time for a cup of coffee?";
		}		
		else if (secs > 10) {
			return "This operation will take approximately " + secs + " seconds\n"			
					+ "Please wait.";
		}		
		return null;
	}
	
	
}
