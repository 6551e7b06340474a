/*
 * Decodes a rectangle of texture pixels into another layout through a PixelPacker, with one public
 * entry point that yields ARGB8 ints. Uncompressed data is copied one source row at a time into a
 * scratch buffer, and getPixel unpacks each pixel. S3TC data goes to a BlockDecoder chosen by
 * getBlockDecoder and is walked block by block. Both paths mark the input and output buffers on
 * entry, then restore their positions and leave out's limit just past the last pixel written. The
 * uncompressed path writes pixels in row order from out's position, while the compressed path sets
 * absolute positions in out.
 */
package nl.zalrerio.gl.tex.convert;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.TimeUnit;

import nl.zalrerio.common.StringUtil;
import nl.zalrerio.gl.GLLog;
import nl.zalrerio.gl.GLUtil;
import nl.zalrerio.gl.tex.ITextureData;
import nl.zalrerio.gl.texture.convert.BlockDecoder;
import nl.zalrerio.gl.texture.convert.DXTBlockDecoder;
import nl.zalrerio.gl.texture.convert.IntARGB8PixelPacker;
import nl.zalrerio.gl.texture.convert.PixelPacker;

/**
 * Converts {@link ITextureData} to a different pixel format. Supports both
 * compressed {@link ITextureData#getFormat() formats} and types.
 * 
 * @see PixelPacker
 */
public final class TextureDataConverter {

    /**
     * Alpha used when the source has no alpha channel: -1 sets every bit of the byte, short and
     * int forms, their largest unsigned value, and 1 is full alpha for floats.
     */
    private static final byte DEFAULT_ALPHA_BYTE = -1;
    private static final short DEFAULT_ALPHA_SHORT = -1;
    private static final int DEFAULT_ALPHA_INT = -1;
    private static final float DEFAULT_ALPHA_FLOAT = 1;
    
    private TextureDataConverter() {        
    }
    
    /**
     * Fills out with w*h ARGB8 ints for the region at (x, y). rowBytes is the byte stride of data,
     * which for compressed formats is the stride of one row of blocks.
     */
    public static void getPixelsARGB8(IntBuffer out, int glFormat, int glType, Buffer data,
            int rowBytes, int x, int y, int w, int h) {
        getPixels(out, new IntARGB8PixelPacker(), glFormat, glType, data, rowBytes, x, y, w, h);
        
        // After packing, uncompressed data in formats other than GL_BGR and GL_BGRA has red and
        // blue swapped in place; compressed output and the two BGR formats keep the order the
        // packer wrote.
        if (!GLUtil.isCompressedFormat(glFormat)) {
            if (glFormat != 32992 && glFormat != 32993) { // GL_BGR, GL_BGRA
                GLUtil.swapRedBlue(out, out);
            }
        }
    }
    
    /**
     * Compressed formats take the block path; otherwise the format/type pair must have a known
     * pixel size and data must exist before any buffer is touched.
     */
    private static void getPixels(Buffer out, PixelPacker packer, int glFormat, int glType, Buffer data, int rowBytes,
            int x, int y, int w, int h) {
        
        if (GLUtil.isCompressedFormat(glFormat)) {
            getCompressedPixels(out, packer, glFormat, glType, data, rowBytes, x, y, w, h);
            return;
        }
        
        int channels = GLUtil.getComponentsPerPixel(glFormat);
        int bytesPerPixel = GLUtil.getBytesPerPixel(glFormat, glType);
        if (bytesPerPixel == 0) {
            throw new IllegalArgumentException("Unsupported format");
        } else if (data == null) {
            throw new IllegalArgumentException("ITextureData.getDataBuffer() must not return null");
        }
        
        // Both marks are restored at the end, so data's position is unchanged and out's position
        // returns to where writing began.
        out.mark();
        data.mark();
        
        // Offsets are counted in elements of data, not bytes: rowBytes 64, x 2, y 3 and 4 bytes
        // per pixel give byte 200, which is element 200 of a ByteBuffer or 50 of an IntBuffer; any
        // remainder is dropped by the integer division.
        int sSampleSize = GLUtil.sizeOfBufferElem(data);
        int sScansize = rowBytes / sSampleSize;
        int sOffset = (rowBytes * y + x * bytesPerPixel) / sSampleSize;
        
        // Scratch row of w pixels, refilled for each row so that getPixel can read any element
        // type with ByteBuffer's typed getters.
        ByteBuffer rowBuffer = ByteBuffer.allocate(w * bytesPerPixel);
        // Native order must be little-endian here, as getPixel asserts.
        rowBuffer.order(ByteOrder.nativeOrder());
        
        for (int cy = 0; cy < h; cy++) {
            data.position(sOffset);
            rowBuffer.rewind();            
            try {
                // Fills rowBuffer from data at sOffset; an IllegalArgumentException is rethrown
                // with the offset and both limits that led to it.
                GLUtil.fillBuffer(data, rowBuffer);
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(String.format(
                    "Invalid buffer position: sOffset=%d, data.limit=%d, rowBuffer.limit=%d",
                    sOffset, data.limit(), rowBuffer.limit()), iae);
            }
            // The second rewind makes decoding start at the row's first byte, whatever position
            // the fill left.
            rowBuffer.rewind();
            
            for (int cx = 0; cx < w; cx++) {
                // Each getPixel call consumes one pixel's bytes from rowBuffer and each putResult
                // advances out, so out receives w*h results back to back.
                getPixel(rowBuffer, channels, glType, packer);
                packer.putResult(out);
            }
            
            sOffset += sScansize;
        }

        data.reset();

        // The limit is cut just past the written pixels before reset moves the position back to
        // the mark, so out spans exactly the converted region.
        out.limit(out.position());
        out.reset();        
    }
    
    //--- Compression ---
    
    private static void getCompressedPixels(Buffer out, PixelPacker packer, int glFormat, int glType, Buffer data,
            int rowBytes, int x, int y, int w, int h) {

        // The decoder is looked up first, so an unsupported compressed format throws before the
        // null check on data.
        BlockDecoder blockDecoder = getBlockDecoder(glFormat);
        if (data == null) {
            throw new IllegalArgumentException("ITextureData.getDataBuffer() must not return null");
        }
        
        getCompressedPixels(out, packer, blockDecoder, data, rowBytes, x, y, w, h);
    }
    
    /**
     * inRowBytes is the byte stride of one row of blocks, since sOffset advances by it once per
     * block row. The region is covered by whole blocks, and pixels of edge blocks that fall
     * outside it are decoded but not written.
     */
    private static void getCompressedPixels(Buffer out, PixelPacker packer, BlockDecoder blockDecoder, Buffer in, int inRowBytes,
            int x, int y, int w, int h)
    {
        final long t0 = System.nanoTime();        
        in.mark();
        out.mark();
                
        final int blockSize = blockDecoder.getBlockSize();
        // Inclusive block range covering the region: x 5, w 6 and blockSize 4 give minCx 1 and
        // maxCx 10/4 = 2, blocks that span pixels 4 to 11.
        int minCx = x / blockSize;
        int minCy = y / blockSize;
        int maxCx = (x + w - 1) / blockSize;
        int maxCy = (y + h - 1) / blockSize;

        int sSampleSize = GLUtil.sizeOfBufferElem(in);
        int sScansize = inRowBytes / sSampleSize;
        // Skips minCy rows of blocks and minCx blocks of getCompressedBytes() each.
        int sOffset = sScansize * minCy + minCx * blockDecoder.getCompressedBytes() / sSampleSize;
        
        // Output elements per pixel, at least 1; a packer with a 4-byte result writing into an
        // IntBuffer gives 1.
        int dSamplesPerPixel = Math.max(1, packer.getResultBytes() / GLUtil.sizeOfBufferElem(out));
        int dScansize = dSamplesPerPixel * w;
        // The position of the first block's top-left pixel. It is negative when x or y is not
        // aligned to a block. Only pixels that pass the bounds check are written, so no negative
        // position is ever used.
        int dOffset = (minCy * blockSize - y) * dScansize + (minCx * blockSize - x) * dSamplesPerPixel;
        // dInc moves to the next block across. In the bounds-checked loop a block line has already
        // advanced off by dInc, so adding dBlockLineInc reaches the next output row.
        int dInc = blockSize * dSamplesPerPixel;
        int dBlockLineInc = dScansize - dInc;
        // After a row of blocks dOffset has moved by the block count times dInc, and dLineInc
        // brings the total to dScansize*dInc. With w 6, blockSize 4 and one element per pixel:
        // dScansize 6, dInc 4, two blocks, dLineInc 24-8 = 16, total 24, which is four output rows
        // down.
        int dLineInc = dScansize * dInc - (maxCx - minCx + 1) * dInc;
        
        int startRx = minCx * blockSize, startRy = minCy * blockSize;
        int rx, ry = startRy;
        for (int cy = minCy; cy <= maxCy; cy++) {
            // in is positioned once per row of blocks, so within a row each setInput call relies
            // on in having moved past the previous block.
            in.position(sOffset);
            rx = startRx;
            // A block row that starts above y or ends below y+h needs per-pixel checks; with y 5,
            // h 6 and blockSize 4, the rows at 4 and 8 both do.
            boolean needsBoundsCheckY = (ry < y || ry + blockSize > y + h);
            for (int cx = minCx; cx <= maxCx; cx++) {
                blockDecoder.setInput(in);
                
                int off = dOffset;
                boolean needsBoundsCheck = needsBoundsCheckY || rx < x || rx + blockSize > x + w;
                // Edge blocks still decode all blockSize*blockSize pixels so the decoder walks its
                // block in order, but only in-region pixels are written, each at an explicit
                // position.
                if (needsBoundsCheck) {
                    for (int dy = 0; dy < blockSize; dy++) {
                        for (int dx = 0; dx < blockSize; ++dx) {
                            blockDecoder.getPixel(packer);
                            
                            if (rx + dx >= x && rx + dx < x + w && ry + dy >= y && ry + dy < y + h) {
                                out.position(off);
                                packer.putResult(out);
                            }
                            off += dSamplesPerPixel;
                        }
                        off += dBlockLineInc;
                    }
                } else {
                    // Interior blocks write each block line as blockSize consecutive results
                    // starting at off, then step off down one output row.
                    for (int dy = 0; dy < blockSize; dy++) {
                        out.position(off);
                        for (int dx = 0; dx < blockSize; ++dx) {
                            blockDecoder.getPixel(packer);
                            packer.putResult(out);
                        }
                        off += dScansize;
                    }
                }
                dOffset += dInc;
                rx += blockSize;
            }
            
            sOffset += sScansize;
            dOffset += dLineInc;
            ry += blockSize;
        }
        
        // In either loop the final write is the region's bottom-right pixel, so the limit ends
        // after it, and the position returns to out's mark.
        out.limit(out.position());
        out.reset();
        in.reset();
        
        // Elapsed time and throughput in megapixels per second are logged through GLLog.v on each
        // call.
        long nanos = System.nanoTime() - t0;
        int pixelCount = w * h;
        GLLog.v(String.format("Decompressed %d pixels in %s (%.2fMP/s) using %s",
                pixelCount, StringUtil.formatTime(nanos, TimeUnit.NANOSECONDS),
                (pixelCount / 1e6) / (nanos / 1e9), blockDecoder));
    }
            
    //--- Pixel conversion ---
    
    /**
     * Reads the pixel data for the pixel at the buffer's current position and stores it in {@code packer}.
     * 
     * @param buffer The data buffer.
     * @param channels How many channels are present in the buffer. Must be in the range [1, 4].
     * @param dataType Specifies the numerical OpenGL type of the pixel data.
     * @see #getBlockDecoder(int)
     */
    protected static void getPixel(ByteBuffer buffer, int channels, int dataType, PixelPacker packer) {
        // Multi-byte values are read with ByteBuffer's typed getters, which follow this order.
        assert (buffer.order() == ByteOrder.LITTLE_ENDIAN);
        
        // One channel is copied into R, G and B with an opaque alpha. Two channels are treated as
        // luminance plus alpha, giving (L, L, L, A). Three channels get an opaque alpha.
        switch (channels) {
        case 1:
            switch (dataType) {
            case 5120: case 5121: { // GL_BYTE, GL_UNSIGNED_BYTE
                byte b1 = buffer.get();
                packer.pack4b(b1, b1, b1, DEFAULT_ALPHA_BYTE);
                return;
            }
            case 5122: case 5123: { // GL_SHORT, GL_UNSIGNED_SHORT
                short b1 = buffer.getShort();
                packer.pack4s(b1, b1, b1, DEFAULT_ALPHA_SHORT);
                return;
            }
            case 5124: case 5125: { // GL_INT, GL_UNSIGNED_INT
                int b1 = buffer.getInt();
                packer.pack4i(b1, b1, b1, DEFAULT_ALPHA_INT);
                return;
            }
            case 5126: { // GL_FLOAT
                float b1 = buffer.getFloat();
                packer.pack4f(b1, b1, b1, DEFAULT_ALPHA_FLOAT);
                return;
            }
            }
            break;
        case 2:
            switch (dataType) {
            case 5120: case 5121: {
                byte b1 = buffer.get();
                byte b2 = buffer.get();
                packer.pack4b(b1, b1, b1, b2);
                return;
            }
            case 5122: case 5123: {
                short b1 = buffer.getShort();
                short b2 = buffer.getShort();
                packer.pack4s(b1, b1, b1, b2);
                return;
            }
            case 5124: case 5125: {
                int b1 = buffer.getInt();
                int b2 = buffer.getInt();
                packer.pack4i(b1, b1, b1, b2);
                return;
            }
            case 5126: {
                float b1 = buffer.getFloat();
                float b2 = buffer.getFloat();
                packer.pack4f(b1, b1, b1, b2);
                return;
            }
            }
            break;
        case 3:
            switch (dataType) {
            case 5120: case 5121: {
                byte b1 = buffer.get();
                byte b2 = buffer.get();
                byte b3 = buffer.get();
                packer.pack4b(b1, b2, b3, DEFAULT_ALPHA_BYTE);
                return;
            }
            case 5122: case 5123: {
                short b1 = buffer.getShort();
                short b2 = buffer.getShort();
                short b3 = buffer.getShort();
                packer.pack4s(b1, b2, b3, DEFAULT_ALPHA_SHORT);
                return;
            }
            case 5124: case 5125: {
                int b1 = buffer.getInt();
                int b2 = buffer.getInt();
                int b3 = buffer.getInt();
                packer.pack4i(b1, b2, b3, DEFAULT_ALPHA_INT);
                return;
            }
            case 5126: {
                float b1 = buffer.getFloat();
                float b2 = buffer.getFloat();
                float b3 = buffer.getFloat();
                packer.pack4f(b1, b2, b3, DEFAULT_ALPHA_FLOAT);
                return;
            }
            // Non-REV packed types are byte-swapped after the little-endian read, while REV types
            // pass through as read, so the pack methods receive the two layouts in opposite byte
            // order.
            case 33635: // GL_UNSIGNED_SHORT_5_6_5
                packer.pack565(swapEndian(buffer.getShort()));
                return;
            case 33636: // GL_UNSIGNED_SHORT_5_6_5_REV
                packer.pack565(buffer.getShort());
                return;
            }
            break;
        case 4:
            switch (dataType) {
            case 5120: case 5121: {
                byte b1 = buffer.get();
                byte b2 = buffer.get();
                byte b3 = buffer.get();
                byte b4 = buffer.get();
                packer.pack4b(b1, b2, b3, b4);
                return;
            }
            case 5122: case 5123: {
                short b1 = buffer.getShort();
                short b2 = buffer.getShort();
                short b3 = buffer.getShort();
                short b4 = buffer.getShort();
                packer.pack4s(b1, b2, b3, b4);
                return;
            }
            case 5124: case 5125: {
                int b1 = buffer.getInt();
                int b2 = buffer.getInt();
                int b3 = buffer.getInt();
                int b4 = buffer.getInt();
                packer.pack4i(b1, b2, b3, b4);
                return;
            }
            case 5126: {
                float b1 = buffer.getFloat();
                float b2 = buffer.getFloat();
                float b3 = buffer.getFloat();
                float b4 = buffer.getFloat();
                packer.pack4f(b1, b2, b3, b4);
                return;
            }
            // Same rule as the 5_6_5 pair: the three non-REV types are swapped and the three REV
            // types are not.
            case 32819: // GL_UNSIGNED_SHORT_4_4_4_4
                packer.pack4444(swapEndian(buffer.getShort()));
                return;
            case 32820: // GL_UNSIGNED_SHORT_5_5_5_1
                packer.pack1555(swapEndian(buffer.getShort()));
                return;
            case 32821: // GL_UNSIGNED_INT_8_8_8_8
                packer.pack4x8(swapEndian(buffer.getInt()));
                return;
            case 33637: // GL_UNSIGNED_SHORT_4_4_4_4_REV
                packer.pack4444(buffer.getShort());
                return;
            case 33638: // GL_UNSIGNED_SHORT_1_5_5_5_REV
                packer.pack1555(buffer.getShort());
                return;
            case 33639: // GL_UNSIGNED_INT_8_8_8_8_REV
                packer.pack4x8(buffer.getInt());
                return;
            }
            break;
        }

        // Reached by any channel count outside 1 to 4 and by any type a channel count does not
        // list, such as a 5_6_5 type with four channels.
        throw new IllegalArgumentException("Unsupported channels/type combination: channels=" + channels + ", type="
                + dataType);
    }

    /**
     * Maps the four S3TC DXT internal formats to decoders; any other value throws, which is how
     * getCompressedPixels rejects unsupported compressed formats.
     */
    public static BlockDecoder getBlockDecoder(int format) {
        switch (format) {
        case 33776: return DXTBlockDecoder.getDXT1RGBDecoder(); // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
        case 33777: return DXTBlockDecoder.getDXT1RGBADecoder(); // GL_COMPRESSED_RGBA_S3TC_DXT1_EXT
        case 33778: return DXTBlockDecoder.getDXT3Decoder(); // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
        case 33779: return DXTBlockDecoder.getDXT5Decoder(); // GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
        default:
            throw new IllegalArgumentException("Unsupported texture format: " + format);
        }
    }
        
    protected static short swapEndian(short s) {
        // The short is sign-extended before the shift, so the high byte is masked to drop the
        // sign bits that would land in bits 8-15.
        return (short)((s << 8) | ((s >>> 8) & 0xFF));
    }
    /**
     * Reverses the four bytes, so 0x11223344 becomes 0x44332211. The unsigned shift stops the top
     * byte from spreading sign bits, and the masks isolate each middle byte.
     */
    protected static int swapEndian(int i) {
        return (i << 24) | ((i & 0xFF00) << 8) | ((i & 0xFF0000) >> 8) | (i >>> 24);
    }
    
}
