package stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL2ES1;

/**
 * Stand-in for the OpenGL driver, the one host of this library; no native library is loaded.
 * A GL2ES1 proxy that answers only the calls the project makes: buffer objects (gen, bind, data,
 * delete), the four texture-image calls that read from the bound pixel-unpack buffer at a byte
 * offset, and what GLInfo reads (the compressed formats and extensions given when it is made).
 * It keeps the bytes each texture call took, and throws UnsupportedOperationException on any
 * other call. Test classpath only.
 */
public class StubGL implements InvocationHandler {

	/** One texture-image call: its name, its arguments and the bytes it took. */
	public static class TexCall {
		public final String method;
		public final Object[] args;
		public final byte[] bytes;
		
		TexCall(String method, Object[] args, byte[] bytes) {
			this.method = method;
			this.args = args;
			this.bytes = bytes;
		}
	}
	
	public final GL2ES1 gl;
	public final List<TexCall> texCalls = new ArrayList<TexCall>();
	/** The data of each live buffer object, by name. */
	public final Map<Integer, byte[]> buffers = new HashMap<Integer, byte[]>();
	private final int[] compressedFormats;
	private final List<String> extensions;
	private int nextBuffer = 1, unpackBuffer;
	
	public StubGL(int[] compressedFormats, String... extensions) {
		this.compressedFormats = compressedFormats;
		this.extensions = Arrays.asList(extensions);
		gl = (GL2ES1)Proxy.newProxyInstance(GL2ES1.class.getClassLoader(), new Class<?>[] {GL2ES1.class}, this);
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] a) {
		String name = method.getName();
		Class<?>[] types = method.getParameterTypes();
		if (method.getDeclaringClass() == Object.class) {
			return (name.equals("equals") ? proxy == a[0] : name.equals("hashCode") ? hashCode() : "StubGL");
		} else if (name.equals("glGenBuffers") && types[1] == int[].class) {
			for (int n = 0; n < (Integer)a[0]; n++) {
				((int[])a[1])[(Integer)a[2] + n] = nextBuffer;
				buffers.put(nextBuffer++, new byte[0]);
			}
		} else if (name.equals("glDeleteBuffers") && types[1] == int[].class) {
			for (int n = 0; n < (Integer)a[0]; n++) {
				buffers.remove(((int[])a[1])[(Integer)a[2] + n]);
			}
		} else if (name.equals("glBindBuffer") && (Integer)a[0] == 35052) { // GL_PIXEL_UNPACK_BUFFER
			unpackBuffer = (Integer)a[1];
		} else if (name.equals("glBufferData") && (Integer)a[0] == 35052) {
			byte[] data = new byte[(int)(long)(Long)a[1]];
			ByteBuffer src = toBytes((Buffer)a[2]);
			src.get(data, 0, Math.min(data.length, src.remaining()));
			buffers.put(unpackBuffer, data);
		} else if (name.startsWith("glCompressedTex") && types[types.length - 1] == long.class) {
			// The argument before the offset is the imageSize.
			texCall(name, a, (Integer)a[a.length - 2]);
		} else if (name.matches("glTex(Sub)?Image2D") && types[types.length - 1] == long.class) {
			// The stand-in does not work out the image size: it takes the rest of the buffer.
			texCall(name, a, -1);
		} else if (name.equals("glGetIntegerv") && types[1] == int[].class) {
			int[] out = (int[])a[1];
			int off = (Integer)a[2];
			if ((Integer)a[0] == 34466) { // GL_NUM_COMPRESSED_TEXTURE_FORMATS
				out[off] = compressedFormats.length;
			} else if ((Integer)a[0] == 34467) { // GL_COMPRESSED_TEXTURE_FORMATS
				System.arraycopy(compressedFormats, 0, out, off, compressedFormats.length);
			} else {
				// Any other query throws here, where a GL would return a value.
				throw new UnsupportedOperationException(name + " " + a[0]);
			}
		} else if (name.equals("isExtensionAvailable")) {
			return extensions.contains(a[0]);
		} else {
			throw new UnsupportedOperationException(method.toString());
		}
		return null;
	}
	
	private void texCall(String name, Object[] a, int size) {
		byte[] data = buffers.get(unpackBuffer);
		if (unpackBuffer == 0 || data == null) {
			throw new IllegalStateException(name + ": no pixel unpack buffer bound");
		}
		int offset = (int)(long)(Long)a[a.length - 1];
		// Offset and size are not checked against the buffer; out-of-range values throw from
		// copyOfRange here, unlike a GL, which raises an error instead.
		texCalls.add(new TexCall(name, a, Arrays.copyOfRange(data, offset, size < 0 ? data.length : offset + size)));
	}
	
	private static ByteBuffer toBytes(Buffer b) {
		if (b instanceof ByteBuffer) {
			return ((ByteBuffer)b).duplicate();
		}
		// An IntBuffer is read in native order, as a GL reads it.
		ByteBuffer bytes = ByteBuffer.allocate(b.remaining() * 4).order(ByteOrder.nativeOrder());
		bytes.asIntBuffer().put(((IntBuffer)b).duplicate());
		return bytes;
	}
	
}
