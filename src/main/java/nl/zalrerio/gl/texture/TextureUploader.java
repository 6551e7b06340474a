/*
 * Uploads texture pixels to GL through a small, recycled pool of pixel buffer objects.
 * uploadPixelsAsync takes a free PBO or creates one, copies the pixels into it and returns a task
 * whose texImage2D or texSubImage2D later issues the GL call sourced from that PBO. Each task is
 * tracked by a weak TaskRef that also holds its PBO, so the PBO returns to the pool through the
 * task's dispose() or, once the task is garbage-collected, when updateGL drains the reference
 * queue.
 */
package nl.zalrerio.gl.texture;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.opengl.GL2ES1;

import nl.zalrerio.gl.GLLog;
import nl.zalrerio.gl.GLManager;
import nl.zalrerio.gl.GLResourceCache;
import nl.zalrerio.gl.PBO;
import nl.zalrerio.gl.tex.ITextureData;

/**
 * Uploads texture data to OpenGL through pixel buffer objects ({@link PBO}s).
 * A limited number of PBOs is kept around and recycled between upload tasks.
 */
public class TextureUploader {

	/**
	 * Limits both how many free PBOs updateGL keeps and the active-task count below which a new
	 * PBO may be created.
	 */
	private static final int MAX_PBO_COUNT = 2;
	/**
	 * When false, givePBO disposes each returned PBO instead of pooling it.
	 */
	private static boolean RECYCLE_PBOS = true;
	
	private final GLResourceCache glResCache;
	private final List<PBO> freePBOs;
	private final List<TaskRef> activeTasks;
	/**
	 * TaskRefs arrive here once their task is garbage-collected, letting updateGL recover the PBO
	 * they still hold.
	 */
	private final ReferenceQueue<TextureUploadTask> taskGarbage;
	
	public TextureUploader(GLResourceCache glr) {
		glResCache = glr;		
		freePBOs = new LinkedList<PBO>();
		activeTasks = new LinkedList<TaskRef>();
		taskGarbage = new ReferenceQueue<TextureUploadTask>();		
	}

	/**
	 * Initializes this class' GL resources. Must be called from the GL thread.
	 */
	public void initGL(GLManager glm) {
	}
		
	/**
	 * Frees/cleans up OpenGL resources handled by this class. Should be called
	 * every frame.
	 */
	public void updateGL(GLManager glm) {
		// Dropping collected or disposed tasks frees room under MAX_PBO_COUNT; a collected task's
		// PBO is recovered by the queue drain below.
		if (!activeTasks.isEmpty()) {
			Iterator<TaskRef> itr = activeTasks.iterator();
			while (itr.hasNext()) {
				TaskRef ref = itr.next();
				TextureUploadTask task = ref.get();
				if (task == null || task.isDisposed()) {
					itr.remove();
				}
			}			
		}
		
		{
			Reference<? extends TextureUploadTask> taskref;			
			while ((taskref = taskGarbage.poll()) != null) {
				if (taskref instanceof TaskRef) {
					// takePBO yields null if dispose() already took the PBO, so no PBO is pooled
					// by both paths.
					PBO pbo = ((TaskRef)taskref).takePBO();
					if (pbo != null) {
						givePBO(pbo);
					}
				}
			}
		}
		
		int pboCount = 0;
		if (!freePBOs.isEmpty()) {
			Iterator<PBO> itr = freePBOs.iterator();
			while (itr.hasNext()) {
				PBO pbo = itr.next();
				// Keeps the first MAX_PBO_COUNT live PBOs; e.g. with three live free PBOs and a
				// limit of 2, the third is disposed, as is any already-disposed one.
				if (pbo.isDisposed() || pboCount >= MAX_PBO_COUNT) {
					pbo.dispose();
					itr.remove();
				} else {
					pboCount++;
				}
			}
		}
	}
	
	/**
	 * Creates a texture upload task and copies the pixel data into its PBO.
	 * Returns <tt>null</tt> if no PBO is currently available.
	 */	
	public TextureUploadTask uploadPixelsAsync(GLManager glm, ITextureData data) {
		GL2ES1 gl = glm.getGL();

		PBO pbo = null;
		// Pops free PBOs until a live one turns up; with none left, creates one only while fewer
		// than MAX_PBO_COUNT tasks are active, else returns null.
		do {
			if (freePBOs.isEmpty()) {
				if (activeTasks.size() < MAX_PBO_COUNT) {
					pbo = glResCache.createPBO(gl);
				}
				if (pbo != null && !pbo.isDisposed()) {
					//Take the newly created PBO and use it
				} else {
					return null;
				}
			} else {
				pbo = freePBOs.remove(0);
			}
		} while (pbo == null || pbo.isDisposed());
		
		
		TextureUploadTask ut = new TextureUploadTask(pbo);
		TaskRef ref = new TaskRef(ut, taskGarbage, pbo);
		// The task keeps its TaskRef so dispose() takes the PBO from the same holder the queue
		// drain uses.
		ut.ref = ref;
		activeTasks.add(ref);			
		
		ut.setPixels(glm, data);
		return ut;
	}
	
	private void givePBO(PBO pbo) {
		if (!pbo.isDisposed()) {
			if (RECYCLE_PBOS && !freePBOs.contains(pbo)) {
				freePBOs.add(pbo);
			} else {
				pbo.dispose();
			}
		}
	}	
	
	//--------------------------------------------------------------
	public class TextureUploadTask {
		
		private PBO pbo;
		private ITextureData tdata;
		private TaskRef ref;
		
		public TextureUploadTask(PBO pbo) {
			this.pbo = pbo; 
		}
		
		public void dispose() {
			if (pbo != null) {
				// Taking through ref clears it there, so updateGL finds nothing when the reference
				// is later enqueued; a second dispose() does nothing because pbo is then null.
				givePBO(ref.takePBO());
			}
			pbo = null;
			tdata = null;
			ref = null;
			
			// Final cleanup done in updateGL()
		}
		
		public boolean isDisposed() {
			return pbo == null || pbo.isDisposed();
		}
		
		/**
		 * Copies only level 0 of tdata into the PBO; the PBO is unbound even if the copy throws.
		 */
		public void setPixels(GLManager glm, ITextureData tdata) {
			this.tdata = tdata;
			
			GL2ES1 gl = glm.getGL();
			pbo.bindUpload(gl);
			try {
				Buffer buffer = tdata.getDataBuffer(0);
				int bytes = tdata.getDataBytes(0);
				pbo.setData(gl, buffer, bytes);
			} finally {
				pbo.unbind(gl);
			}		
		}
		
		/**
		 * The 0L data argument is read as an offset into the PBO bound by bindUpload, not as
		 * client memory; the state records one mipmap level since only level 0 is uploaded, and
		 * null tdata resets it to zeros.
		 */
		public void texImage2D(GLManager glm, TextureState state) {
			if (tdata == null) {
				GLLog.w("TextureUploader.texImage2D(): tdata is null");
				state.texImage2D(0, 0, 0, 0, 0, 0);
			} else {				
				GL2ES1 gl = glm.getGL();
				int ifmt = tdata.getInternalFormat();
				int fmt = tdata.getFormat();
				int type = tdata.getType();
				int bytes = tdata.getDataBytes(0);
				int w = tdata.getWidth(), h = tdata.getHeight();
				
				pbo.bindUpload(gl);
				try {
					if (tdata.isCompressed()) {
						gl.glCompressedTexImage2D(GL2ES1.GL_TEXTURE_2D, 0, ifmt, w, h, 0, bytes, 0L);
					} else {
						gl.glTexImage2D(GL2ES1.GL_TEXTURE_2D, 0, ifmt, w, h, 0, fmt, type, 0L);
					}
				} finally {
					pbo.unbind(gl);
				}
				
				state.texImage2D(1, ifmt, fmt, type, w, h);
			}
		}
		
		/**
		 * Writes the region x, y, w, h of level 0 from the start of the PBO; the state is left
		 * unchanged.
		 */
		public void texSubImage2D(GLManager glm, TextureState state, int x, int y, int w, int h) {
			if (tdata == null) {
				GLLog.w("TextureUploader.texSubImage2D(): tdata is null");
			} else {
				int fmt = tdata.getFormat();
				int type = tdata.getType();
				int bytes = tdata.getDataBytes(0);
				
				GL2ES1 gl = glm.getGL();				
				pbo.bindUpload(gl);
				try {
					if (tdata.isCompressed()) {
						gl.glCompressedTexSubImage2D(GL2ES1.GL_TEXTURE_2D, 0, x, y, w, h, fmt, bytes, 0L);
					} else {
						gl.glTexSubImage2D(GL2ES1.GL_TEXTURE_2D, 0, x, y, w, h, fmt, type, 0L);
					}
				} finally {
					pbo.unbind(gl);
				}
			}			
		}
		
	}

	/**
	 * Holds the PBO strongly, apart from its weak referent, so the PBO outlives the task and can
	 * be recovered from the queue.
	 */
	private static class TaskRef extends WeakReference<TextureUploadTask> {
		
		private PBO pbo;
		
		public TaskRef(TextureUploadTask referent, ReferenceQueue<? super TextureUploadTask> q, PBO pbo) {
			super(referent, q);
			this.pbo = pbo;
		}
		
		public PBO takePBO() {
			PBO result = pbo;
			pbo = null;
			return result;
		}
		
	}
	
}
