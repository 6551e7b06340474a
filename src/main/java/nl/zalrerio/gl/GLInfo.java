package nl.zalrerio.gl;

import java.util.HashSet;
import java.util.Set;

import javax.media.opengl.GL;

/**
 * What a GL supports. The placeholder made by <tt>new GLInfo()</tt> calls every format
 * supported, so nothing is decompressed until a GL says otherwise.
 */
public class GLInfo {

	/** The compressed formats the GL lists, or null when every format counts as supported. */
	private final Set<Integer> compressedFormats;
	private final boolean bgra;
	
	public GLInfo() {
		// A null set means every format counts as supported. With bgra false, ARGB uploads use
		// GL_RGBA with GL_UNSIGNED_BYTE.
		compressedFormats = null;
		bgra = false;
	}
	
	public GLInfo(GL gl) {
		// The count is read first so the array can be sized. glGetIntegerv then fills exactly that
		// many entries.
		int[] count = new int[1];
		gl.glGetIntegerv(34466, count, 0); // GL_NUM_COMPRESSED_TEXTURE_FORMATS
		int[] formats = new int[count[0]];
		gl.glGetIntegerv(34467, formats, 0); // GL_COMPRESSED_TEXTURE_FORMATS
		
		compressedFormats = new HashSet<Integer>();
		for (int format : formats) {
			compressedFormats.add(format);
		}
		// Read once here, so later changes to the GL are not seen.
		bgra = gl.isExtensionAvailable("GL_EXT_bgra");
	}
	
	//Getters
	
	/**
	 * Uncompressed formats are always supported, compressed ones where the GL lists them.
	 */
	public boolean isSupportedTexFormat(int format) {
		// The null check comes first, so the placeholder never touches the set.
		return compressedFormats == null || !GLUtil.isCompressedFormat(format)
				|| compressedFormats.contains(format);
	}
	
	/**
	 * The upload format for decompressed ARGB pixels.
	 */
	public int getDefaultPixelFormatARGB() {
		// Use together with getDefaultPixelTypeARGB. BGRA with UNSIGNED_INT_8_8_8_8_REV takes an
		// ARGB int as it is, while RGBA with bytes needs red and blue swapped.
		return (bgra ? 32993 : 6408); // GL_BGRA, GL_RGBA
	}
	
	public int getDefaultPixelTypeARGB() {
		return (bgra ? 33639 : 5121); // GL_UNSIGNED_INT_8_8_8_8_REV, GL_UNSIGNED_BYTE
	}
	
}
