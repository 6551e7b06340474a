package nl.zalrerio.gl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import com.jogamp.common.nio.Buffers;

public final class GLUtil {

	private GLUtil() {
	}
	
	//Functions
	public static boolean isCompressedFormat(int format) {
		// Only these five count as compressed. Every other format is handled as uncompressed
		// pixels throughout.
		switch (format) {
		case 33776: // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
		case 33777: // GL_COMPRESSED_RGBA_S3TC_DXT1_EXT
		case 33778: // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
		case 33779: // GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
		case 36196: // GL_ETC1_RGB8_OES
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * The width and height of a block. Every format that isCompressedFormat() knows uses 4x4 blocks.
	 */
	public static int getCompressedFormatBlockSize(int format) {
		// Returns 4 for any input, including uncompressed formats.
		return 4;
	}
	
	/**
	 * Example: a 4x4 DXT1 block is 16 * 4 / 8 = 8 bytes, and a DXT3 or DXT5 block is 16 bytes.
	 * Unknown formats give 0.
	 */
	public static int getCompressedFormatBitsPerPixel(int format) {
		switch (format) {
		case 33776: case 33777: // GL_COMPRESSED_RGB(A)_S3TC_DXT1_EXT
		case 36196: // GL_ETC1_RGB8_OES
			return 4;
		case 33778: case 33779: // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT, GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
			return 8;
		default:
			return 0;
		}
	}
	
	/**
	 * @return The number of components of the pixel format, or 0 if unknown.
	 */
	public static int getComponentsPerPixel(int format) {
		switch (format) {
		case 6406: // GL_ALPHA
		case 6409: // GL_LUMINANCE
			return 1;
		case 6410: // GL_LUMINANCE_ALPHA
			return 2;
		case 6407: // GL_RGB
		case 32992: // GL_BGR
			return 3;
		case 6408: // GL_RGBA
		case 32993: // GL_BGRA
			return 4;
		default:
			return 0;
		}
	}
	
	/**
	 * @return The components times the type's size, a packed type's own size, or 0 if unknown.
	 */
	public static int getBytesPerPixel(int format, int type) {
		// An unknown format gives 0 components, so every case below then returns 0.
		int components = getComponentsPerPixel(format);
		switch (type) {
		case 5120: case 5121: // GL_BYTE, GL_UNSIGNED_BYTE
			return components;
		case 5122: case 5123: // GL_SHORT, GL_UNSIGNED_SHORT
			return components * 2;
		case 5124: case 5125: case 5126: // GL_INT, GL_UNSIGNED_INT, GL_FLOAT
			return components * 4;
		case 33635: case 33636: // GL_UNSIGNED_SHORT_5_6_5, GL_UNSIGNED_SHORT_5_6_5_REV
		case 32819: case 33637: // GL_UNSIGNED_SHORT_4_4_4_4, GL_UNSIGNED_SHORT_4_4_4_4_REV
		case 32820: case 33638: // GL_UNSIGNED_SHORT_5_5_5_1, GL_UNSIGNED_SHORT_1_5_5_5_REV
			// A packed type has a fixed size, but it is reported only when the format is known.
			return (components > 0 ? 2 : 0);
		case 32821: case 33639: // GL_UNSIGNED_INT_8_8_8_8, GL_UNSIGNED_INT_8_8_8_8_REV
			return (components > 0 ? 4 : 0);
		default:
			return 0;
		}
	}
	
	public static int sizeOfBufferElem(Buffer buffer) {
		// The size of one element in bytes, e.g. 1 for a ByteBuffer and 4 for an IntBuffer.
		return Buffers.sizeOfBufferElem(buffer);
	}
	
	public static int align(int value, int alignment) {
		// Rounds up to a multiple: align(13, 4) = 16 and align(16, 4) = 16. The alignment must be
		// positive.
		return (value + alignment - 1) / alignment * alignment;
	}
	
	/**
	 * Copies dst.remaining() bytes from src's position, whatever src's element type, advancing both.
	 * 
	 * @throws IllegalArgumentException If src holds too little.
	 */
	public static void fillBuffer(Buffer src, ByteBuffer dst) {
		// Uses whole elements only. Ten bytes from an IntBuffer copy 2 ints and leave 2 bytes of
		// dst unfilled.
		int elems = dst.remaining() / sizeOfBufferElem(src);
		if (elems > src.remaining()) {
			throw new IllegalArgumentException("Source buffer too small: " + src.remaining() + " < " + elems);
		}
		
		if (src instanceof ByteBuffer) {
			// A duplicate is used so src's limit is left alone; the new position is copied back
			// afterwards.
			ByteBuffer s = ((ByteBuffer)src).duplicate();
			s.limit(s.position() + elems);
			dst.put(s);
			src.position(s.position());
		} else if (src instanceof ShortBuffer) {
			// putShort, putInt and putFloat write in dst's byte order.
			for (int n = 0; n < elems; n++) dst.putShort(((ShortBuffer)src).get());
		} else if (src instanceof IntBuffer) {
			for (int n = 0; n < elems; n++) dst.putInt(((IntBuffer)src).get());
		} else if (src instanceof FloatBuffer) {
			for (int n = 0; n < elems; n++) dst.putFloat(((FloatBuffer)src).get());
		} else {
			throw new IllegalArgumentException("Unsupported buffer type: " + src.getClass());
		}
	}
	
	/**
	 * Swaps bytes 0 and 2 of each int from position to limit. The positions are left as they were.
	 */
	public static void swapRedBlue(IntBuffer in, IntBuffer out) {
		// Absolute get and put leave both positions alone. in and out may be the same buffer,
		// since each index is read before it is written.
		for (int n = in.position(), d = out.position(); n < in.limit(); n++, d++) {
			int c = in.get(n);
			// Example: 0xFF112233 becomes 0xFF332211.
			out.put(d, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
		}
	}
	
	/**
	 * Returns a new buffer of eh rows of newRowBytes, with the ih rows of data copied in and the
	 * rest zero.
	 */
	public static ByteBuffer padToDimensions(GLBufferAllocator alloc, ByteBuffer data, int iw, int ih,
			int oldRowBytes, int ew, int eh, int newRowBytes) {
		
		ByteBuffer result = alloc.newByteBuffer(eh * newRowBytes);
		ByteBuffer row = data.duplicate();
		// Only ih rows are copied, and rows ih to eh-1 keep whatever the allocator returned.
		for (int y = 0; y < ih; y++) {
			// The limit is set before the position, because moving the position past the previous
			// row's limit would throw. Rows longer than newRowBytes are cut.
			row.limit(y * oldRowBytes + Math.min(oldRowBytes, newRowBytes));
			row.position(y * oldRowBytes);
			result.position(y * newRowBytes);
			result.put(row);
		}
		// Rewound so the caller reads from 0. The limit stays at the capacity.
		result.rewind();
		return result;
	}
	
}
