/*
 * Generates one GL buffer name per call and wraps it in a PBO.
 */
package nl.zalrerio.gl;

import javax.media.opengl.GL2ES1;

/**
 * Creates GL resources.
 */
public class GLResourceCache {

	//Functions
	public PBO createPBO(GL2ES1 gl) {
		int[] ids = new int[1];
		gl.glGenBuffers(1, ids, 0);
		return new PBO(gl, ids[0]);
	}
	
}
