/*
 * Loads a KTX file through a loader on a two-thread pool, prints its size, format and up to eight
 * ARGB pixels of the first row, then uploads it with TextureUploader and prints the first texture
 * call StubGL recorded along with the resulting TextureState. One GLManager, built from StubGL's
 * GL, is handed to both the loader and the uploader through initGL before either is used.
 */
package example;

import java.io.FileInputStream;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.zalrerio.common.Dim;
import nl.zalrerio.filesystem.IFileSystem;
import nl.zalrerio.gl.GLBufferAllocator;
import nl.zalrerio.gl.GLManager;
import nl.zalrerio.gl.GLResourceCache;
import nl.zalrerio.gl.tex.ITextureData;
import nl.zalrerio.gl.tex.MipmapData;
import nl.zalrerio.gl.tex.NIOTextureData;
import nl.zalrerio.gl.tex.loader.AbstractKTXFormatHandler;
import nl.zalrerio.gl.tex.loader.TextureDataLoader;
import nl.zalrerio.gl.tex.loader.TextureLoadParam;
import nl.zalrerio.gl.texture.TextureState;
import nl.zalrerio.gl.texture.TextureUploader;
import nl.zalrerio.gl.texture.TextureUploader.TextureUploadTask;
import stub.StubGL;

/**
 * Loads a KTX file (args: file width height; default: the 8x8 DXT1 sample beside this folder),
 * prints its first pixels, then uploads it into the GL stand-in and prints the texture state.
 */
public class KTXExample {

	/** A loader as a caller of the library writes one: KTX files, also for unknown extensions. */
	public static class KTXLoader extends TextureDataLoader {
		public KTXLoader(ExecutorService es, IFileSystem fs) {
			super(es, fs);
			registerDefaultTextureFormatHandler(new AbstractKTXFormatHandler() {
				@Override
				protected NIOTextureData newTextureData(int w, int h, int glInternalFormat, int glFormat, int glType,
						GLBufferAllocator alloc, Collection<MipmapData> mipmaps) {
					// A glFormat of 0, as KTX stores for compressed data, makes NIOTextureData use
					// the internal format as its format.
					return new NIOTextureData(w, h, glInternalFormat, glFormat, glType, alloc, mipmaps);
				}
			});
		}
	}
	
	public static void main(String[] args) throws Exception {
		String file = (args.length > 0 ? args[0] : "example/sample.ktx");
		// The size is used only when both width and height follow the file name; with just a
		// width, 8x8 is kept.
		Dim size = (args.length > 2 ? new Dim(Integer.parseInt(args[1]), Integer.parseInt(args[2])) : new Dim(8, 8));
		
		// The GL stand-in lists the four S3TC formats and GL_EXT_bgra.
		StubGL stub = new StubGL(new int[] {33776, 33777, 33778, 33779}, "GL_EXT_bgra");
		// GLManager reads the listed compressed formats and GL_EXT_bgra at construction, so the
		// S3TC formats count as supported and decompressed ARGB uploads use GL_BGRA.
		GLManager glm = new GLManager(stub.gl);
		
		ExecutorService es = Executors.newFixedThreadPool(2);
		try {
			KTXLoader loader = new KTXLoader(es, path -> new FileInputStream(path));
			loader.initGL(glm);
			// get() blocks until the load ends; a failed load comes out as an ExecutionException
			// wrapping its cause.
			ITextureData tdata = loader.load(new TextureLoadParam(file, size)).get();
			int w = tdata.getWidth(), h = tdata.getHeight();
			System.out.printf("Loaded %s: %dx%d, format %d, compressed %b%n", file, w, h, tdata.getFormat(),
					tdata.isCompressed());
			
			IntBuffer argb = IntBuffer.allocate(w * h);
			tdata.getPixelsARGB8(argb, 0, 0, w, h);
			System.out.print("First row (ARGB):");
			for (int x = 0; x < w && x < 8; x++) {
				System.out.printf(" %08X", argb.get(x));
			}
			System.out.println();
			
			TextureUploader uploader = new TextureUploader(new GLResourceCache());
			uploader.initGL(glm);
			TextureUploadTask task = uploader.uploadPixelsAsync(glm, tdata);
			TextureState state = new TextureState();
			task.texImage2D(glm, state);
			task.dispose();
			uploader.updateGL(glm);
			
			System.out.printf("Uploaded with %s (%d bytes): %dx%d, internal format %d, format %d, %d level(s), VRAM %d bytes%n",
					stub.texCalls.get(0).method, stub.texCalls.get(0).bytes.length, state.getWidth(), state.getHeight(),
					state.getInternalFormat(), state.getFormat(), state.getMipmapLevels(), state.getVideoMemoryUsage());
		} finally {
			// The pool's threads are not daemons, so the pool is shut down even when loading
			// fails, letting the JVM exit.
			es.shutdown();
		}
	}
	
}
