package nl.zalrerio.gl.texture;

/**
 * Encapsulates (some of) the state of a GLTexture. This class does NOT call any
 * GL functions. Its state is only changed when calling one of its own methods.
 */
public class TextureState {
	
	// === Auto-updating properties ===========================================
	private int mipmapLevels;
	private int internalFormat;
	private int format;
	private int type;
	private int width, height;
	
	// === Cached properties ==================================================
	
	/** The VRAM this texture occupies. Value is -1 when the size is currently unknown. */
	private int vramUsed;
	
	public TextureState() {
		reset0();
	}
	
		
	//Functions
	public void reset() {
		reset0();
	}
	/**
	 * Private so that the constructor never runs a subclass override of the public reset().
	 */
	private void reset0() {
		// One level means a fresh state counts only the base image.
		mipmapLevels = 1;
		type = 0;
		format = 0;
		internalFormat = 0;
		height = width = 0;		
		// Zero rather than -1, because an empty 0x0 texture is known to occupy no memory.
		vramUsed = 0;		
	}
	
	/**
	 * Marks the cached size as stale; the next getVideoMemoryUsage() call recomputes it.
	 */
	private void invalidate() {
		vramUsed = -1;
	}
	
	//Getters
	public int getMipmapLevels() {
		return mipmapLevels;
	}		
	
	/**
	 * @return The texture's internal format, or 0 if unknown/not initialized
	 * @see GL2ES1#GL_RGBA
	 */
	public int getInternalFormat() {
		return internalFormat;
	}
	
	/**
	 * @return The texture's format, or 0 if unknown/not initialized
	 * @see GL2ES1#GL_RGBA
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * @return The texture's type, or 0 if unknown/not initialized
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return The <tt>width</tt> bound to this object, or <tt>0</tt> if not initialized.
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * @return The <tt>height</tt> bound to this object, or <tt>0</tt> if not initialized.
	 */
	public int getHeight() {
		return height;
	}	

	/**
	 * @return The amount of VRAM occupied by this texture, including its mipmap levels.
	 */
	public int getVideoMemoryUsage() {
		// Computed lazily from format, size and mipmap count, then cached until texImage2D() or
		// setMipmapLevels() changes one of them.
		if (vramUsed < 0) {
			vramUsed = GLTexUtil.getVideoMemoryUsage(internalFormat, width, height, mipmapLevels);
 		}
		return vramUsed;
	}
	
	
	//Other GL Methods
	public void texImage2D(int mipmapLevels, int internalFormat, int format, int type, int w, int h) {
		// Note: This does NOT actually create the texture or copy/uploads the pixel data
		this.mipmapLevels = mipmapLevels;
		this.internalFormat = internalFormat;
		this.format = format;
		this.type = type;
		this.width = w;
		this.height = h;
		// Every field set here affects the memory footprint, so the cached size is dropped.
		invalidate();
	}	
	
	public void setMipmapLevels(int levels) {
		this.mipmapLevels = levels;
		invalidate();
	}
	
}
