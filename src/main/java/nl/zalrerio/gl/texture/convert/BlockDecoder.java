package nl.zalrerio.gl.texture.convert;

import java.nio.Buffer;

/**
 * Decodes one compressed block of blockSize x blockSize pixels at a time. Each block reads
 * getCompressedBytes() bytes of input.
 */
public abstract class BlockDecoder {
	
	private final int blockSize;
	private final int compressedBytes;
	
	public BlockDecoder(int blockSize, int compressedBytes) {
		this.blockSize = blockSize;
		this.compressedBytes = compressedBytes;
	}
	
	/**
	 * Returns the width/height of the decoded block.
	 */
	public int getBlockSize() {
		return blockSize;
	}
	
	/**
	 * Input bytes per block, e.g. 8 for DXT1 and 16 for DXT3/5.
	 */
	public int getCompressedBytes() {
		return compressedBytes;
	}

	/**
	 * @see #setInput(Buffer)
	 */
	public abstract void getPixel(PixelPacker packer);

	/**
	 * Sets and decodes the specified block. After calling this method
	 * {@link #getPixel(PixelPacker)} can be called for all pixels contained in
	 * the block.
	 */
	public abstract void setInput(Buffer in);

}
