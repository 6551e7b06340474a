/*
 * Parses a KTX stream in one pass: the header, the skipped key/value bytes, then for each level a
 * size word followed by each face's image. The getters return null until read() succeeds, and
 * input that ends early becomes a KTXFormatException.
 */
package nl.zalrerio.jktx;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a KTX 1.1 file: the header, the key/value data (skipped) and, for each mipmap level, an
 * image size followed by each face's image, padded to 4 bytes.
 */
public class KTXFile {

	private KTXHeader header;
	private KTXTextureData textureData;
	
	//Functions
	public void read(InputStream in) throws IOException, KTXFormatException {
		DataInputStream din = new DataInputStream(in);
		try {
			header = new KTXHeader(readBytes(din, KTXHeader.SIZE));
			din.skipBytes(header.bytesOfKeyValueData);
			
			ByteBuffer[][] faces = new ByteBuffer[header.getNumberOfMipmapLevels()][header.numberOfFaces];
			for (int level = 0; level < faces.length; level++) {
				// The size word follows the header's byte order; readBytes defaults to
				// little-endian, so it is reordered here.
				int imageSize = readBytes(din, 4).order(header.byteOrder).getInt();
				for (int face = 0; face < faces[level].length; face++) {
					faces[level][face] = readBytes(din, imageSize);
					// Skips padding to the next 4-byte boundary: imageSize 6 skips 2, and
					// imageSize 8 skips 0.
					din.skipBytes(3 - (imageSize + 3) % 4);
				}
			}
			textureData = new KTXTextureData(faces);
		} catch (EOFException e) {
			throw new KTXFormatException("Unexpected end of file", e);
		}
	}
	
	private static ByteBuffer readBytes(DataInputStream din, int length) throws IOException {
		byte[] bytes = new byte[length];
		din.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}
	
	//Getters
	public KTXHeader getHeader() {
		return header;
	}
	
	public KTXTextureData getTextureData() {
		return textureData;
	}
	
}
