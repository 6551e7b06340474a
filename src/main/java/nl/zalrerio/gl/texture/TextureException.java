/*
 * Checked exception for texture failures that may carry the GLTexture involved; constructors
 * without that argument leave it null, and setTexture lets a handler attach it afterwards.
 */
package nl.zalrerio.gl.texture;

public class TextureException extends Exception {

	private static final long serialVersionUID = 1L;

	private GLTexture tex;
	
	public TextureException(String message) {
		this(message, null);
	}
	public TextureException(String message, Throwable cause) {
		super(message, cause);
	}
		
	public TextureException(GLTexture tex, String message) {
		this(tex, message, null);
	}
	public TextureException(GLTexture tex, Throwable cause) {
		// The message is null here, so getMessage() returns null rather than the cause's text.
		this(tex, null, cause);
	}	
	public TextureException(GLTexture tex, String message, Throwable cause) {
		super(message, cause);
		this.tex = tex;
	}

	public GLTexture getTexture() {
		return tex;
	}

	public void setTexture(GLTexture tex) {
		this.tex = tex;
	}
		
}
