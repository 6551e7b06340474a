package nl.zalrerio.gl.texture;

/**
 * A GL texture. Only named by TextureException so far.
 */
public class GLTexture {

}
