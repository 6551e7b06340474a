package nl.zalrerio.common;

import java.util.concurrent.TimeUnit;

public final class StringUtil {

	private StringUtil() {
	}
	
	//Functions
	
	/**
	 * Returns the part of the filename after its last dot, or "" when it has none.
	 */
	public static String getExtension(String filename) {
		// Only the last dot counts, even inside a folder name: "a.b/c" gives "b/c", ".ktx" gives
		// "ktx" and "a." gives "".
		int dot = filename.lastIndexOf('.');
		return (dot >= 0 ? filename.substring(dot + 1) : "");
	}
	
	/**
	 * Formats a duration in the largest unit that keeps it at 1 or more, e.g. 1.50ms.
	 */
	public static String formatTime(long time, TimeUnit unit) {
		long nanos = unit.toNanos(time);
		// Example: 1500000 ns gives "1.50ms". String.format uses the default locale, so the
		// decimal mark may be a comma.
		if (nanos < 1000L) {
			return nanos + "ns";
		} else if (nanos < 1000000L) {
			return String.format("%.2fus", nanos / 1e3);
		} else if (nanos < 1000000000L) {
			return String.format("%.2fms", nanos / 1e6);
		}
		return String.format("%.2fs", nanos / 1e9);
	}
	
}
