/*
 * Sends GL messages to the java.util.logging logger named nl.zalrerio.gl: v() at FINE, which
 * default handlers hide, and w() at WARNING.
 */
package nl.zalrerio.gl;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class GLLog {

	private static final Logger LOG = Logger.getLogger("nl.zalrerio.gl");
	
	private GLLog() {
	}
	
	/** Verbose */
	public static void v(String message) {
		LOG.log(Level.FINE, message);
	}
	
	/** Warning */
	public static void w(String message) {
		LOG.log(Level.WARNING, message);
	}
	
}
