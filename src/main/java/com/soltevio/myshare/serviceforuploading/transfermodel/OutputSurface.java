/*
 * Receives decoded frames and draws them into the current EGL surface. The constructor builds the
 * texture, the shader program and the SurfaceTexture, so it needs a current GL context; getSurface
 * is what the decoder renders to. For each frame, the caller releases a decoder buffer with render
 * set and then calls awaitNewImage. That call blocks until onFrameAvailable, on the listener
 * thread, flags a frame; drawImage follows. mFrameSyncObject and mFrameAvailable are the state
 * shared between the two threads.
 */
package com.soltevio.myshare.serviceforuploading.transfermodel;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The decoder's output: a SurfaceTexture on an external GLES texture, and a small renderer that
 * draws the latest frame over the whole current EGL surface (the encoder's InputSurface, which
 * must be current when this is made).
 */
class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
	/**
	 * Passes each corner through unchanged and maps its texture coordinate by the SurfaceTexture
	 * transform matrix.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uSTMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
			"}\n";
	/**
	 * An external OES sampler is needed to read a SurfaceTexture's texture.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";
	// x, y, u, v of a full-screen triangle strip
	private static final float[] QUAD = { -1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f,
			-1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f };

	private final Object mFrameSyncObject = new Object();
	/**
	 * Set by the listener thread and cleared by awaitNewImage, always under mFrameSyncObject.
	 */
	private boolean mFrameAvailable = false;
	private HandlerThread mListenerThread;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	private int mProgram;
	private int mTextureID;
	private FloatBuffer mQuad;
	private float[] mSTMatrix = new float[16];

	public OutputSurface() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mTextureID = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);

		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] != GLES20.GL_TRUE) {
			throw new RuntimeException("could not link program: " + GLES20.glGetProgramInfoLog(mProgram));
		}
		// 16 floats of 4 bytes make a 64-byte direct buffer in native byte order, the form
		// glVertexAttribPointer reads.
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD).position(0);

		mSurfaceTexture = new SurfaceTexture(mTextureID);
		// Frame events go to a thread of their own: the transcoding thread may have a looper and
		// is blocked in awaitNewImage while it waits for them.
		mListenerThread = new HandlerThread("OutputSurface");
		mListenerThread.start();
		mSurfaceTexture.setOnFrameAvailableListener(this, new Handler(mListenerThread.getLooper()));
		mSurface = new Surface(mSurfaceTexture);
	}

	public Surface getSurface() {
		return mSurface;
	}

	/**
	 * Waits for the frame the decoder released with render set, then latches it into the texture.
	 */
	public void awaitNewImage() {
		synchronized (mFrameSyncObject) {
			while (!mFrameAvailable) {
				try {
					// One wait of at most 2500 ms; if no frame has been flagged by then, the run
					// fails instead of hanging.
					mFrameSyncObject.wait(2500);
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie);
				}
				if (!mFrameAvailable) {
					throw new RuntimeException("frame wait timed out");
				}
			}
			// Cleared before latching, so the next frame's callback must set it again.
			mFrameAvailable = false;
		}
		// Latches the newest image into mTextureID; this needs the GL context current on this
		// thread.
		mSurfaceTexture.updateTexImage();
	}

	public void drawImage() {
		mSurfaceTexture.getTransformMatrix(mSTMatrix);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int textureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		mQuad.position(0);
		// A stride of 16 bytes is one x, y, u, v vertex; from offset 0 the attribute reads x and
		// y.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(position);
		// Starting at float 2, the same stride reads u and v.
		mQuad.position(2);
		GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(textureCoord);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uSTMatrix"), 1, false,
				mSTMatrix, 0);
		// Four vertices as a strip make two triangles covering clip space from -1 to 1 on both
		// axes.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		synchronized (mFrameSyncObject) {
			mFrameAvailable = true;
			// notifyAll wakes the waiter in awaitNewImage.
			mFrameSyncObject.notifyAll();
		}
	}

	public void release() {
		mSurface.release();
		mSurfaceTexture.release();
		mListenerThread.quit();
		// Deleting the program and texture needs the GL context still current, so release must be
		// called while it is.
		GLES20.glDeleteProgram(mProgram);
		GLES20.glDeleteTextures(1, new int[] { mTextureID }, 0);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A status of 0 means compilation failed; the info log goes into the exception.
		if (compiled[0] == 0) {
			throw new RuntimeException("could not compile shader: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
