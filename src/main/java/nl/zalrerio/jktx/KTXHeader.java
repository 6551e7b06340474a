package nl.zalrerio.jktx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The 64-byte header of a KTX 1.1 file.
 */
public class KTXHeader {

	/**
	 * 12 identifier bytes plus 13 four-byte fields: 12 + 13 * 4 = 64.
	 */
	static final int SIZE = 64;
	private static final byte[] IDENTIFIER = {
		(byte)0xAB, 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, (byte)0xBB, 0x0D, 0x0A, 0x1A, 0x0A
	};
	private static final int ENDIANNESS = 0x04030201;
	
	final ByteOrder byteOrder;
	private final int glType, glFormat, glInternalFormat;
	private final int pixelWidth, pixelHeight;
	final int numberOfFaces;
	private final int numberOfMipmapLevels;
	final int bytesOfKeyValueData;
	
	/**
	 * Reads the 64 header bytes from buf's position and leaves buf after them, set to the file's
	 * byte order for the data that follows.
	 */
	KTXHeader(ByteBuffer buf) throws KTXFormatException {
		byte[] id = new byte[IDENTIFIER.length];
		buf.get(id);
		if (!Arrays.equals(id, IDENTIFIER)) {
			throw new KTXFormatException("Not a KTX file: wrong identifier");
		}
		
		// The endianness field reads as 0x04030201 in the writer's order; the rest follows it.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// Absolute read: the position stays on the field, so it can be read again in big-endian
		// order.
		int endianness = buf.getInt(buf.position());
		if (endianness != ENDIANNESS) {
			buf.order(ByteOrder.BIG_ENDIAN);
			if (buf.getInt(buf.position()) != ENDIANNESS) {
				// The message shows the value as read little-endian.
				throw new KTXFormatException("Invalid endianness: " + Integer.toHexString(endianness));
			}
		}
		byteOrder = buf.order();
		buf.getInt(); //endianness
		
		glType = buf.getInt();
		buf.getInt(); //glTypeSize
		glFormat = buf.getInt();
		glInternalFormat = buf.getInt();
		buf.getInt(); //glBaseInternalFormat
		pixelWidth = buf.getInt();
		pixelHeight = buf.getInt();
		buf.getInt(); //pixelDepth
		buf.getInt(); //numberOfArrayElements
		numberOfFaces = buf.getInt();
		numberOfMipmapLevels = buf.getInt();
		bytesOfKeyValueData = buf.getInt();
	}
	
	//Getters
	
	/**
	 * A stored 0 means one level.
	 */
	public int getNumberOfMipmapLevels() {
		return Math.max(1, numberOfMipmapLevels);
	}
	
	public int getGLInternalFormat() {
		return glInternalFormat;
	}
	
	public int getGLFormat() {
		return glFormat;
	}
	
	public int getGLType() {
		return glType;
	}
	
	/**
	 * Each level is half the one before, but at least 1.
	 */
	public int getPixelWidth(int level) {
		// Example: width 5 gives 5, 2, 1, 1 for levels 0 to 3.
		return Math.max(1, pixelWidth >> level);
	}
	
	public int getPixelHeight(int level) {
		return Math.max(1, pixelHeight >> level);
	}
	
}
