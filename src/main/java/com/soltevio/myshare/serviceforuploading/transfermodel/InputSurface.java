/*
 * Sets up EGL on the given Surface in the constructor and tears it all down in release. Between
 * the two, the caller makes it current, draws, sets the time and swaps, in that order, for each
 * frame. Setup failures throw RuntimeException rather than returning an error.
 */
package com.soltevio.myshare.serviceforuploading.transfermodel;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL14 window surface on the encoder's input Surface. TransCoder makes it current, draws a
 * decoded frame into it, stamps the frame time and swaps it to the encoder.
 */
class InputSurface {
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private EGLDisplay mEGLDisplay;
	private EGLContext mEGLContext;
	private EGLSurface mEGLSurface;
	private Surface mSurface;

	public InputSurface(Surface surface) {
		mSurface = surface;
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The major and minor version land in version[0] and version[1]; only success is checked.
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		// RGB888, GLES 2 and recordable, so the encoder takes the frames.
		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Asks for at most one matching config and fails when the count is 0.
		if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, 1, numConfigs, 0)
				|| numConfigs[0] == 0) {
			throw new RuntimeException("unable to find a recordable ES2 EGL config");
		}
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
				contextAttribs, 0);
		// eglCreateContext reports failure through eglGetError, which checkEglError turns into an
		// exception.
		checkEglError("eglCreateContext");
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mSurface,
				surfaceAttribs, 0);
		checkEglError("eglCreateWindowSurface");
	}

	public void makeCurrent() {
		// Binds the context to the calling thread, so the GL calls of OutputSurface and of drawing
		// must run on that thread.
		if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	public void swapBuffers() {
		EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
	}

	/**
	 * nsecs is the frame time the encoder gets.
	 */
	public void setPresentationTime(long nsecs) {
		// Must be set before swapBuffers for the frame it should stamp.
		EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, nsecs);
	}

	public void release() {
		// Unbinds first, so the surface and context are not current when they are destroyed.
		EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
				EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
		EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
		EGL14.eglReleaseThread();
		EGL14.eglTerminate(mEGLDisplay);
		// Also releases the Surface given to the constructor.
		mSurface.release();
	}

	private static void checkEglError(String op) {
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
		}
	}
}
