/*
 * Keeps a texture's size, GL formats and per-level MipmapData, and answers ITextureData queries
 * from them. ARGB reads use only level 0 and go through TextureDataConverter. Byte counts multiply
 * each level's row stride by its row count.
 */
package nl.zalrerio.gl.tex;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.zalrerio.gl.GLBufferAllocator;
import nl.zalrerio.gl.GLUtil;
import nl.zalrerio.gl.tex.convert.TextureDataConverter;

/**
 * Texture data held in NIO buffers.
 */
public class NIOTextureData implements ITextureData {

	private final int width, height;
	private final int internalFormat, format, type;
	private final List<MipmapData> mipmaps;
	
	/**
	 * Compressed data may be given format 0, as KTX stores it; the internal format then serves
	 * as the format.
	 */
	public NIOTextureData(int w, int h, int internalFormat, int format, int type, GLBufferAllocator alloc,
			Collection<MipmapData> mipmaps) {
		this.width = w;
		this.height = h;
		this.internalFormat = internalFormat;
		// With format 0 the compressed internal format is stored as the format, so isCompressed()
		// and the block rounding below see it.
		this.format = (format == 0 ? internalFormat : format);
		this.type = type;
		// Copies the list of levels, so later changes to the caller's collection do not change
		// this data; the buffers themselves are shared.
		this.mipmaps = new ArrayList<MipmapData>(mipmaps);
	}
	
	//Functions
	@Override
	public void getPixelsARGB8(IntBuffer out, int x, int y, int w, int h) {
		MipmapData base = mipmaps.get(0);
		TextureDataConverter.getPixelsARGB8(out, format, type, base.getData(), base.getRowBytes(), x, y, w, h);
	}
	
	//Getters
	@Override
	public int getWidth() {
		return width;
	}
	
	@Override
	public int getHeight() {
		return height;
	}
	
	@Override
	public int getInternalFormat() {
		return internalFormat;
	}
	
	@Override
	public int getFormat() {
		return format;
	}
	
	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public boolean isCompressed() {
		return GLUtil.isCompressedFormat(format);
	}
	
	@Override
	public Buffer getDataBuffer(int level) {
		return mipmaps.get(level).getData();
	}
	
	@Override
	public int getDataBytes(int level) {
		// Rows halve per level, down to at least 1, and compressed data counts rows of 4-pixel
		// blocks. For example, DXT1 8x8 at level 0 with 16 row bytes gives 2 block rows, so 32
		// bytes.
		int rows = Math.max(1, height >> level);
		if (isCompressed()) {
			int blockSize = GLUtil.getCompressedFormatBlockSize(format);
			rows = (rows + blockSize - 1) / blockSize;
		}
		return mipmaps.get(level).getRowBytes() * rows;
	}
	
}
