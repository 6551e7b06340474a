/*
 * Loads ITextureData through AbstractDataLoader. For each request, the file name's extension picks
 * a format handler and a stream is opened from the file system under the path prefix. The stream,
 * allocator and GLInfo are bundled into a TextureLoadEnv for a TextureLoadTask, which runs the
 * handler and closes the stream when finished. The allocator, prefix, GLInfo and handler map are
 * read when a task is created, so setters and registrations affect only tasks created afterwards.
 */
package nl.zalrerio.gl.tex.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import nl.zalrerio.common.StringUtil;
import nl.zalrerio.filesystem.IFileSystem;
import nl.zalrerio.game.resmgr.AbstractDataLoader;
import nl.zalrerio.game.resmgr.DataLoadException;
import nl.zalrerio.gl.DefaultGLBufferAllocator;
import nl.zalrerio.gl.GLBufferAllocator;
import nl.zalrerio.gl.GLInfo;
import nl.zalrerio.gl.GLManager;
import nl.zalrerio.gl.tex.ITextureData;

public class TextureDataLoader extends AbstractDataLoader<TextureLoadParam, ITextureData> {

	//Parameters
	private final IFileSystem fs;
	/**
	 * Keyed by lowercase file extension; the null key holds the fallback handler.
	 */
	private final Map<String, TextureFormatHandler> textureFormatHandlers;
	
	private String pathPrefix;
	private GLBufferAllocator alloc;
	private GLInfo glInfo;
	
	public TextureDataLoader(ExecutorService es, IFileSystem fs) {
		super(es, getCapacity(es));
		
		this.fs = fs;
		
		textureFormatHandlers = new HashMap<String, TextureFormatHandler>();
		pathPrefix = "";
		alloc = new DefaultGLBufferAllocator();
		glInfo = new GLInfo();
	}
	
	/**
	 * Caps concurrent loads at the pool's maximum size and at one below the processor count, but
	 * never below 1. A pool of 8 on 4 processors gives 3, and an executor that is not a
	 * ThreadPoolExecutor gives 1.
	 */
	private static int getCapacity(ExecutorService es) {
		int cap = 1;
		if (es instanceof ThreadPoolExecutor) {
			cap = ((ThreadPoolExecutor)es).getMaximumPoolSize();
		}
		int processors = Runtime.getRuntime().availableProcessors();
		cap = Math.min(cap, Math.max(1, processors - 1)); //At least 1, but leave one processor free if possible
		return cap;
	}
	
	@Override
	protected LoadTask newLoadTask(TextureLoadParam key) throws DataLoadException {
		try {
			// The stream is opened when the task is created, not when it runs; the task closes it
			// in onFinished.
			InputStream in = newInputStream(key.getFilename());
			TextureLoadEnv env = newTextureLoadEnv(in, alloc, glInfo);
			TextureFormatHandler handler = getHandler(key.getFilename());
			return new TextureLoadTask(key, env, handler);
		} catch (IOException ioe) {
			throw new DataLoadException(key, ioe);
		}
	}
	
	/**
	 * Replaces the GLInfo created in the constructor; only tasks created afterwards see it.
	 */
	public void initGL(GLManager glm) {
		glInfo = glm.getGLInfo();
	}
	
	/**
	 * The handler is also installed for its own file types, unless another handler already has
	 * them.
	 */
	protected void registerDefaultTextureFormatHandler(TextureFormatHandler h) {
		textureFormatHandlers.put(null, h);
		registerTextureFormatHandler(h, false);
	}
	
	protected void registerTextureFormatHandler(TextureFormatHandler h, boolean overwrite) {
		for (String fileType : h.getSupportedFileTypes()) {
			// Without overwrite, the first handler registered for a type keeps it.
			if(!overwrite && textureFormatHandlers.containsKey(fileType)) {
				continue;
			}
			
			textureFormatHandlers.put(fileType, h);
		}		
	}
	
	protected TextureLoadEnv newTextureLoadEnv(InputStream in, GLBufferAllocator alloc, GLInfo glInfo) {
		return new TextureLoadEnv(in, alloc, glInfo);
	}
	
	protected final InputStream newInputStream(String filename) throws IOException {
		return newInputStream(fs, pathPrefix, filename);
	}
	
	protected InputStream newInputStream(IFileSystem fs, String prefix, String filename) throws IOException {
		// Prefix and name are joined with no separator in between.
		return fs.newInputStream(prefix + filename);
	}
	
	protected TextureFormatHandler getHandler(String filename) {
		// Lowercased, so a handler must register lowercase types to be found; an unmatched
		// extension falls back to the default handler.
		String fext = StringUtil.getExtension(filename).toLowerCase();
		TextureFormatHandler tfh = textureFormatHandlers.get(fext);
		return (tfh != null ? tfh : textureFormatHandlers.get(null));
	}
	
	protected GLInfo getGLInfo() {
		return glInfo;
	}
	
	public void setGLBufferAllocator(GLBufferAllocator alloc) {
		this.alloc = alloc;
	}
	
	public void setPathPrefix(String prefix) {
		pathPrefix = prefix;
	}
		
	//Inner Classes
	protected class TextureLoadTask extends LoadTask {
		
		private final TextureLoadEnv env;
		private final TextureFormatHandler handler;
		
		public TextureLoadTask(TextureLoadParam key, TextureLoadEnv env, TextureFormatHandler handler) {
			super(key);
			
			this.env = env;
			this.handler = handler;
		}
		
		@Override
		protected void onFinished(ITextureData result, Exception exception) {
			//Close input stream
			try {
				// Closed whether loading succeeded or failed, and a failure to close is ignored so
				// the result still reaches super.onFinished.
				env.getInputStream().close();
			} catch (IOException e) {
				//Ignore
			}
			
			super.onFinished(result, exception);
		}

		@Override
		protected ITextureData doLoad(TextureLoadParam key) throws DataLoadException {			
			return handler.readTextureData(env, key);
		}
		
	}
	
}
