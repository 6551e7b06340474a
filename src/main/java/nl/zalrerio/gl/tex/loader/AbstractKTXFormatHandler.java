/*
 * Turns a KTX file into texture data. readTextureData parses the stream from the TextureLoadEnv,
 * collects face 0 of each mipmap level, sizes it against the texture size in TextureLoadParam and
 * hands the list to the subclass's newTextureData. A level smaller than the size expected at its
 * depth is padded and ends the list. maybeDecompress then replaces data whose format the GLInfo
 * rejects with a single uncompressed ARGB level.
 */
package nl.zalrerio.gl.tex.loader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import nl.zalrerio.common.Dim;
import nl.zalrerio.game.resmgr.DataLoadException;
import nl.zalrerio.gl.GLBufferAllocator;
import nl.zalrerio.gl.GLInfo;
import nl.zalrerio.gl.GLUtil;
import nl.zalrerio.gl.tex.ITextureData;
import nl.zalrerio.gl.tex.MipmapData;
import nl.zalrerio.gl.tex.NIOTextureData;
import nl.zalrerio.jktx.KTXFile;
import nl.zalrerio.jktx.KTXFormatException;
import nl.zalrerio.jktx.KTXHeader;
import nl.zalrerio.jktx.KTXTextureData;

public abstract class AbstractKTXFormatHandler extends AbstractTextureFormatHandler {
    
	public AbstractKTXFormatHandler() {
		super("ktx");
	}

	@Override
	public ITextureData readTextureData(TextureLoadEnv env, TextureLoadParam param) throws DataLoadException {
		KTXFile file = new KTXFile();
		// Format errors and I/O errors are both wrapped in DataLoadException tied to param, each
		// with its own message.
		try {
			file.read(env.getInputStream());
		} catch (KTXFormatException e) {
			throw new DataLoadException(param, "Error parsing ktx file", e);
		} catch (IOException e) {
			throw new DataLoadException(param, "Error reading ktx file", e);
		}
		
		KTXHeader header = file.getHeader();
		KTXTextureData kdata = file.getTextureData();

		int levels = header.getNumberOfMipmapLevels();
		
		int glInternalFormat = header.getGLInternalFormat();
		int glFormat = header.getGLFormat();
		int glType = header.getGLType();
		
		GLBufferAllocator alloc = env.getGLBufferAllocator();
		Dim texSize = param.getTexSize();

		List<MipmapData> mipmaps = new ArrayList<MipmapData>();
		
		//mipmaps
		if (glFormat == 0 && header.getGLType() == 0) {
			//Compressed
			final int blockSize = GLUtil.getCompressedFormatBlockSize(glInternalFormat);
			// A header with glFormat and glType both 0 holds compressed data, so sizes in this
			// branch are counted in blocks of blockSize pixels at bitsPerPixel.
			final int bitsPerPixel = GLUtil.getCompressedFormatBitsPerPixel(glInternalFormat);
			
			for (int level = 0; level < levels; level++) {
				ByteBuffer data = kdata.getFace(level, 0);
				int iw = header.getPixelWidth(level); //Width in pixels (file contained data)
				int ih = header.getPixelHeight(level); //Height in pixels (file contained data)
				// Expected sizes are rounded up to whole blocks: texture width 100 gives 12 at
				// level 3, and 3 aligned to 4 at level 5.
				int ew = GLUtil.align(Math.max(1, texSize.w >> level), blockSize); //Expected width in pixels (taking the smaller dimensions of the mipmap level into account)
				int eh = GLUtil.align(Math.max(1, texSize.h >> level), blockSize); //Expected height in pixels
				
				// Bytes in one row of blocks are blockSize pixel rows times the aligned width
				// times bitsPerPixel, rounded up to bytes: 4-pixel blocks at 4 bits per pixel and
				// width 16 give 256 bits, or 32 bytes. The new stride is also aligned to 4 bytes.
				int oldRowBytes = (blockSize * GLUtil.align(iw, blockSize) * bitsPerPixel + 7) / 8;
				int newRowBytes = GLUtil.align((blockSize * ew * bitsPerPixel + 7) / 8, 4);
				
				// When the file's level is smaller than expected it is padded to the expected size
				// and the loop stops, so later levels in the file are not loaded.
				if (ew > GLUtil.align(iw, blockSize) || eh > GLUtil.align(ih, blockSize)) {
					// Pad texture data to the expected size of this level
					int bw = (ih + blockSize - 1) / blockSize; //Height in blocks (file contained data)
					// bw is the file's height in blocks, rounded up: ih 10 with 4-pixel blocks
					// gives 3.
					data = GLUtil.padToDimensions(alloc, data, iw, bw, oldRowBytes, ew, eh, newRowBytes);
					mipmaps.add(new MipmapData(alloc, data, newRowBytes));
					break;
				} else {
					mipmaps.add(new MipmapData(alloc, data, newRowBytes));
				}
			}
		} else {
			//Uncompressed
			int bytesPerPixel = GLUtil.getBytesPerPixel(glFormat, glType);
			
			for (int level = 0; level < levels; level++) {
				ByteBuffer data = kdata.getFace(level, 0);
				
				int iw = header.getPixelWidth(level); //Width in pixels (file contained data)
				int ih = header.getPixelHeight(level); //Height in pixels (file contained data)
				int ew = Math.max(1, texSize.w >> level); //Expected width in pixels of this mipmap level
				int eh = Math.max(1, texSize.h >> level); //Expected height in pixels
				// Rows are aligned to 4 bytes, so width 25 at 3 bytes per pixel is 75 bytes,
				// stored as 76.
				int oldRowBytes = GLUtil.align(iw * bytesPerPixel, 4);
				int newRowBytes = GLUtil.align(ew * bytesPerPixel, 4);
				
				if (ew > iw || eh > ih) {
					data = GLUtil.padToDimensions(alloc, data, iw, ih, oldRowBytes, ew, eh, newRowBytes);
					mipmaps.add(new MipmapData(alloc, data, newRowBytes));
					break;
				} else {
					mipmaps.add(new MipmapData(alloc, data, newRowBytes));
				}				
			}
		}
		
		// The texture is created at texSize rather than at the file's base size.
		ITextureData tdata = newTextureData(texSize.w, texSize.h, glInternalFormat, glFormat, glType, alloc, mipmaps);
		tdata = maybeDecompress(tdata, env);
		return tdata;
	}
	
	/**
	 * Acts only when GLInfo is present and rejects the format. The base level is expanded to w*h
	 * ARGB8 ints, red and blue are swapped unless the target pixel format is GL_BGRA, and the
	 * result is wrapped as a single GL_RGBA level with 4-byte pixels, so mipmaps are dropped.
	 */
	protected ITextureData maybeDecompress(ITextureData tdata, TextureLoadEnv env) {
		GLInfo glInfo = env.getGLInfo();
		if (glInfo != null && !glInfo.isSupportedTexFormat(tdata.getFormat())) {
			GLBufferAllocator alloc = env.getGLBufferAllocator();
			
			int w = tdata.getWidth(), h = tdata.getHeight();
			
			IntBuffer argb = alloc.newIntBuffer(w * h);
			tdata.getPixelsARGB8(argb, 0, 0, w, h);
			argb.rewind();

			int glFormat = glInfo.getDefaultPixelFormatARGB();
			int glType = glInfo.getDefaultPixelTypeARGB();
			if (glFormat != 32993) { // GL_BGRA
				GLUtil.swapRedBlue(argb, argb);
			}
						
			MipmapData mdata = new MipmapData(alloc, argb, w * 4);
			tdata = newTextureData(w, h, 6408 /* GL_RGBA */, glFormat, glType, alloc, Arrays.asList(mdata));
		}
		return tdata;
	}
	
	protected abstract NIOTextureData newTextureData(int w, int h, int glInternalFormat, int glFormat,
			int glType, GLBufferAllocator alloc, Collection<MipmapData> mipmaps);
	
}
