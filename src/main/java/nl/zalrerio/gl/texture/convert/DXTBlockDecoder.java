/*
 * Decodes one DXT1, DXT3 or DXT5 block at a time into 16 ARGB ints that getPixel hands, one per
 * call, to a PixelPacker. setInput decodes the alpha part first for versions 3 and 5 into
 * tempAlpha, then the colour part, which merges that alpha into each pixel. The colour and DXT5
 * alpha steps share the temp palette, so alpha must be fully resolved before colours are built.
 */
package nl.zalrerio.gl.texture.convert;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import nl.zalrerio.gl.GLUtil;

public class DXTBlockDecoder extends BlockDecoder {
	
	private static final int BLOCK_SIZE = 4;
	
	private final int dxtVersion;
	private final boolean hasAlpha;
	private final ByteBuffer tempBuffer;
	private final int temp[] = new int[8];
	private final int tempAlpha[] = new int[16];
	private final IntBuffer pixelBuffer;
	private byte div5LUT[];
	private byte div7LUT[];
	
	protected DXTBlockDecoder(int version, boolean hasAlpha) {
		super(BLOCK_SIZE, getCompressedBytes(version));
		
		this.dxtVersion = version;
		this.hasAlpha = hasAlpha;
		
		tempBuffer = ByteBuffer.allocate(getCompressedBytes());
		tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
		pixelBuffer = IntBuffer.allocate(BLOCK_SIZE * BLOCK_SIZE);
		
		// The tables replace division in DXT5 alpha interpolation; the largest indexes reached,
		// 1274 and 1784, stay below 1280 and 1792.
		if (version == 3 || version == 5) {
			div5LUT = new byte[256*5];
			for (int n = 0; n < div5LUT.length; n++) {
				div5LUT[n] = (byte)(n / 5);
			}
			
			div7LUT = new byte[256*7];
			for (int n = 0; n < div7LUT.length; n++) {
				div7LUT[n] = (byte)(n / 7);
			}
		}
	}
	
	public static DXTBlockDecoder getDXT1RGBDecoder() {
		return new DXTBlockDecoder(1, false);
	}
	
	public static DXTBlockDecoder getDXT1RGBADecoder() {
		return new DXTBlockDecoder(1, true);
	}
	
	public static DXTBlockDecoder getDXT3Decoder() {
		return new DXTBlockDecoder(3, true);
	}
	
	public static DXTBlockDecoder getDXT5Decoder() {
		return new DXTBlockDecoder(5, true);
	}
	
	//Functions
	@Override
	public String toString() {
		return String.format("DXT%dDecoder", dxtVersion);
	}
	
	private static int getCompressedBytes(int version) {
		if (version == 1) return 8;
		if (version == 3 || version == 5) return 16;
		throw new IllegalArgumentException("Unsupported version: "+version);
	}
	
	@Override
	public void getPixel(PixelPacker packer) {
		// Each call consumes the next of the 16 decoded pixels; a 17th call before the next
		// setInput throws BufferUnderflowException.
		packer.pack4x8(pixelBuffer.get());
	}
	
	@Override
	public void setInput(Buffer in) {
		ByteBuffer b;
		// A ByteBuffer is read from its current position in its own byte order; other buffers are
		// first copied into the little-endian tempBuffer.
		if (in instanceof ByteBuffer) {
			b = (ByteBuffer)in;
		} else {
			b = tempBuffer;
			b.rewind();
			GLUtil.fillBuffer(in, b);
			b.rewind();
		}
		
		pixelBuffer.rewind();
		
		switch (dxtVersion) {
		case 1:
			decodeColorBlock(b, pixelBuffer);
			break;
		case 2: //Premultiplied DXT3
		case 3:
			decodeAlphaBlockDXT3(b, tempAlpha);
			decodeColorBlock(b, pixelBuffer);
			break;
		case 4: //Premultiplied DXT5
		case 5:
			decodeAlphaBlockDXT5(b, tempAlpha);
			decodeColorBlock(b, pixelBuffer);
			break;
		default:
		}
		
		pixelBuffer.rewind();
	}
	
	protected void decodeColorBlock(ByteBuffer in, IntBuffer out) {
		// Two RGB565 endpoints, compared below as unsigned values, then 32 bits of 2-bit indexes
		// with pixel 0 in the lowest bits.
		int c0 = in.getShort() & 0xFFFF;
		int c1 = in.getShort() & 0xFFFF;
		int lut = in.getInt();
			
		temp[0] = unpackRGB565(c0);
		temp[1] = unpackRGB565(c1);
		
		if (dxtVersion == 1) {
			// c0 > c1 gives four colours with two-thirds blends. Otherwise there are three
			// colours, and index 3 is transparent black (0) when hasAlpha and opaque black when not.
			if (c0 > c1) {
				temp[2] = 0xFF000000 | blendRGB21(temp[0], temp[1]);
				temp[3] = 0xFF000000 | blendRGB21(temp[1], temp[0]);
			} else {
				temp[2] = 0xFF000000 | blendRGB(temp[0], temp[1]);
				temp[3] = hasAlpha ? 0 : 0xFF000000;
			}
			
			for (int n = 0, shift = 0; n < 16; n++, shift += 2) {
				out.put(temp[(lut >> shift) & 0x3]);
			}
		} else {
			// DXT3 and DXT5 always use four-colour mode; each pixel takes its alpha byte from
			// tempAlpha and its RGB from the palette.
			temp[2] = 0xFF000000 | blendRGB21(temp[0], temp[1]);
			temp[3] = 0xFF000000 | blendRGB21(temp[1], temp[0]);

			for (int n = 0, shift = 0; n < 16; n++, shift += 2) {
				out.put((tempAlpha[n] & 0xFF000000) | (temp[(lut >> shift) & 0x3] & 0x00FFFFFF));
			}
		}
	}
	
	protected void decodeAlphaBlockDXT3(ByteBuffer in, int out[]) {
		for (int n = 0; n < 16; n += 2) {
			// Each byte holds two 4-bit alphas, low nibble first; masking after the shift drops
			// sign extension, and replication maps a nibble 0xA to 0xAA.
			int a, b = in.get();

			a = (b & 0xF);
			out[n  ] = (a << 28) | (a << 24);

			b = (b >> 4) & 0xF;
			out[n+1] = (b << 28) | (b << 24);
		}
	}	
	private final void decodeAlphaBlockDXT5(ByteBuffer in, int out[]) {
		int a = in.get() & 0xFF;
		int b = in.get() & 0xFF;
		// The 48 index bits hold 3 bits per pixel; sign extension of the short only sets bits
		// above 47, which the shifts below never read.
		long lut = (in.getInt() & 0xFFffFFffL) | ((long)in.getShort() << 32);

		temp[0] = (a << 24);
		temp[1] = (b << 24);
		if (a != b) {
			if (a > b) {
				//LUT Order: {a,b,6 interpolated values} (with a>b)
				int c = (a << 3) - a, d = (b - a);
				for (int n = 2; n < 8; n++) {
					c += d;
					temp[n] = (div7LUT[c] << 24);
				}
			} else {
				//LUT Order: {a,b,4 interpolated values,0,255} (with a<b)
				int c = (a << 2) + a, d = (b - a);
				for (int n = 2; n < 6; n++) {
					c += d;
					temp[n] = (div5LUT[c] << 24);
				}
				temp[6] = 0;
				temp[7] = 0xFF000000;
			}
		} else {
			// Equal endpoints use the six-value layout, with every interpolated entry equal to the
			// endpoint.
			temp[2] = temp[3] = temp[4] = temp[5] = temp[1];
			temp[6] = 0;
			temp[7] = 0xFF000000;
		}
		
		for (int n = 0, shift = 0; n < 16; n++, shift += 3) {
			out[n] = temp[(int)(lut >> shift) & 0x7];
		}
	}
	
	//Utility functions
  private static int blendRGB21(int c0, int c1) {
    // Each channel is blended in place as (2*c0 + c1)/3; the mask drops bits the division leaves
    // below the channel, e.g. red 0xFF and 0x00 give 0xAA.
    int r = (((c0 & 0x00FF0000) << 1) + (c1 & 0x00FF0000)) / 3;
    int g = (((c0 & 0x0000FF00) << 1) + (c1 & 0x0000FF00)) / 3;
    int b = (((c0 & 0x000000FF) << 1) + (c1 & 0x000000FF)) / 3;
    
    return (r & 0x00FF0000) | (g & 0x0000FF00) | (b & 0x000000FF);
  }
  
  private static int blendRGB(int c0, int c1) {
    // Per-channel average, e.g. 0xFF and 0x00 give 0x7F.
    int r = ((c0 & 0x00FF0000) + (c1 & 0x00FF0000)) >> 1;
    int g = ((c0 & 0x0000FF00) + (c1 & 0x0000FF00)) >> 1;
    int b = ((c0 & 0x000000FF) + (c1 & 0x000000FF)) >> 1;
    
    return (r & 0x00FF0000) | (g & 0x0000FF00) | (b & 0x000000FF);
  }
    
  private static int unpackRGB565(int rgb565) {
  	int r = (rgb565 >> 11) & 0x1F;
   	// Five bits widen to eight by repeating their top bits, so 0x1F gives 0xFF and 0x10 gives
   	// 0x84; green repeats its top two bits.
   	r = (r << 3) | (r >> 2);
   	
   	int g = (rgb565 >> 5) & 0x3F;
   	g = (g << 2) | (g >> 4);

  	int b = rgb565 & 0x1F;
		b = (b << 3) | (b >> 2);
		
  	return 0xFF000000 | (r << 16) | (g << 8) | b;
  }
	
}
