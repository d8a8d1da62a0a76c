/*
 * Reads screen size, heap limit and display mode from AWT and the JVM runtime, and derives a
 * display scale factor. The scale divides the device's physical display-mode size by the size the
 * toolkit reports, and each step prints what it measured to standard output.
 */
package aiai.core.utility;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Toolkit;

import javax.swing.JComponent;

/**
 * Environment measurement and preferences
 */
public class Environment {
	
	public static final int MIN_JAVA_VERSION = 8;
	public static final int FIRST_DPI_JAVA_VERSION = 9;
	
	/**
	 * Both heap limits are in megabytes; isLowMemory compares the JVM maximum against MIN_HEAP_MB.
	 */
	private static final long MIN_HEAP_MB = 850;
	private static final long PREF_HEAP_MB = 1024;
	
	public static int screenWidth() {
		return Toolkit.getDefaultToolkit().getScreenSize().width;
	}

	public static int viewHeight() {
		return Toolkit.getDefaultToolkit().getScreenSize().height;
	}

	public static long getHeapspace() {
		return Runtime.getRuntime().maxMemory();
	}

	public static long getPreferredHeapspace() {
		// Returns megabytes, whereas getHeapspace returns bytes.
		return PREF_HEAP_MB ;
	}

	public static boolean isLowMemory() {
		// Shifting by 20 converts bytes to whole megabytes, e.g. 1,073,741,824 bytes gives 1024,
		// which is not low.
		long memory = getHeapspace() >> 20;
		if (memory < MIN_HEAP_MB) {
			return true;
		}
		return false;
	}

	public static Dimension getTrueScreenResolution(JComponent component) {
		// The component must already have a graphics configuration, which means it has to be
		// placed in a displayed window, before its device can be read.
		DisplayMode dm = component.getGraphicsConfiguration().getDevice().getDisplayMode();
		int width = dm.getWidth();
		int height = dm.getHeight();
		System.out.println("getTrueScreenResolution - obtained screen size: " + width+","+height);
		return new Dimension(width, height);
	}

	public static Dimension getScaledScreenResolution() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		System.out.println("getScaledScreenResolution - obtained screen size: " + screenSize.width+","+screenSize.height);
		return new Dimension(screenSize.width, screenSize.height);
	}

	public static double[] getScaleJava9Plus(JComponent component) {
		Dimension trueSize = getTrueScreenResolution(component);
		Dimension scaledSize = getScaledScreenResolution();
		
		// For example, a 3840-pixel physical width reported as 1920 gives a scale of 2.0.
		double scaleX = trueSize.getWidth() / scaledSize.getWidth();
		double scaleY = trueSize.getHeight() / scaledSize.getHeight();
		
		System.out.println("getScaleJava9Plus - obtained screen scales are: " + scaleX+","+scaleY);
		
		return new double[] {scaleX, scaleY};
	}
}
