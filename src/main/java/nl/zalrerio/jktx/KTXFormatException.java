package nl.zalrerio.jktx;

/**
 * A KTX file that is not well formed.
 */
public class KTXFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public KTXFormatException(String message) {
		super(message);
	}
	/**
	 * Keeps the cause, as for the unexpected end of file in KTXFile.read().
	 */
	public KTXFormatException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
