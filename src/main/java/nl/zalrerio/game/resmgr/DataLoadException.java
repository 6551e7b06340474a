package nl.zalrerio.game.resmgr;

/**
 * A load that failed, with the key it was asked for.
 */
public class DataLoadException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Object key;
	
	public DataLoadException(Object key, String message, Throwable cause) {
		// The message ends with the key, e.g. "Not found: a.ktx".
		super(message + ": " + key, cause);
		this.key = key;
	}
	public DataLoadException(Object key, Throwable cause) {
		// A null key gives the message "null".
		super(String.valueOf(key), cause);
		this.key = key;
	}
	
	public Object getKey() {
		return key;
	}
	
}
