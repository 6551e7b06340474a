package nl.zalrerio.gl.tex.loader;

import nl.zalrerio.common.Dim;

/**
 * What to load: a file name and the size of the texture its data is padded to.
 */
public class TextureLoadParam {

	private final String filename;
	private final Dim texSize;
	
	/**
	 * Neither value is checked; a null size only fails once a handler reads its width or height.
	 */
	public TextureLoadParam(String filename, Dim texSize) {
		this.filename = filename;
		this.texSize = texSize;
	}
	
	@Override
	public String toString() {
		return filename + " (" + texSize + ")";
	}
	
	//Getters
	public String getFilename() {
		return filename;
	}
	
	public Dim getTexSize() {
		return texSize;
	}
	
}
