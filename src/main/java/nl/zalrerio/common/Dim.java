package nl.zalrerio.common;

/**
 * An immutable width and height.
 */
public final class Dim {

	/**
	 * Values are not checked, so zero or negative sizes are kept as given.
	 */
	public final int w, h;
	
	public Dim(int w, int h) {
		this.w = w;
		this.h = h;
	}
	
	@Override
	public String toString() {
		return w + "x" + h;
	}
	
}
