package nl.zalrerio.jktx;

import java.nio.ByteBuffer;

/**
 * The images of a KTX file, one per mipmap level and face.
 */
public class KTXTextureData {

	private final ByteBuffer[][] faces;
	
	KTXTextureData(ByteBuffer[][] faces) {
		this.faces = faces;
	}
	
	//Getters
	
	/**
	 * @return The image of that level and face, as a little-endian ByteBuffer.
	 */
	public ByteBuffer getFace(int level, int face) {
		// Indexed by mipmap level first, then face.
		return faces[level][face];
	}
	
}
