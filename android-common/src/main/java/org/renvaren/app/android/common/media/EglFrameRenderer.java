/*
 * Renders still bitmaps as video frames onto a Surface that feeds an encoder. The constructor sets
 * up an EGL display, context and window surface on that Surface, makes them current, and then
 * builds a textured-quad shader program and one texture. For each frame the caller runs
 * drawBitmap, setPresentationTime and swapBuffers on the thread that built the renderer, because
 * eglMakeCurrent binds the context to that thread. The caller ends with release, which tears EGL
 * down and releases the Surface.
 */
package org.renvaren.app.android.common.media;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws bitmaps onto a video encoder's input surface through EGL/OpenGL ES 2, one frame per
 * swapBuffers, with the presentation time set before each swap.
 */
public class EglFrameRenderer
{
	/**
	 * A config attribute asking for a config whose surfaces a video encoder can record; the
	 * attribute list below sets it to 1.
	 */
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	/**
	 * Passes positions through unchanged and hands the texture coordinate on to the fragment
	 * stage.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";

	/**
	 * Each pixel takes the colour of the bitmap texture at the interpolated coordinate.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform sampler2D uTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
			"}\n";

	// x, y, u, v for a full-screen quad (bitmap rows run top down, GL texture v runs bottom up)
	private static final float[] QUAD = {
			-1f, -1f, 0f, 1f,
			 1f, -1f, 1f, 1f,
			-1f,  1f, 0f, 0f,
			 1f,  1f, 1f, 0f,
	};

	private final Surface mSurface;
	private final int mWidth;
	private final int mHeight;
	private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
	private int mProgram;
	private int mTextureId;
	/**
	 * The bitmap that is now in the texture, compared by identity so that reloading it can be
	 * skipped.
	 */
	private Bitmap mLastBitmap;
	/**
	 * A direct, native-ordered buffer, because GL reads the vertex data from outside the Java
	 * heap.
	 */
	private final FloatBuffer mQuad;

	public EglFrameRenderer(Surface surface, int width, int height)
	{
		mSurface = surface;
		mWidth = width;
		mHeight = height;
		// Each float takes four bytes, so the 16 floats take 64 bytes.
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD).position(0);
		// EGL has to come first, because the GL calls in initGl need the context that initEgl
		// makes current.
		initEgl();
		initGl();
	}

	private void initEgl()
	{
		mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mEglDisplay == EGL14.EGL_NO_DISPLAY)
		{
			throw new RuntimeException("Unable to get EGL display");
		}
		int[] version = new int[2];
		// The major and minor EGL versions are written into version[0] and version[1].
		if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1))
		{
			throw new RuntimeException("Unable to initialize EGL");
		}
		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Asks for at most one config with 8-bit RGBA, ES 2 rendering and the recordable flag;
		// finding no match counts as an error.
		if (!EGL14.eglChooseConfig(mEglDisplay, attribList, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0)
		{
			throw new RuntimeException("No suitable EGL config");
		}
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		checkEglError("eglCreateContext");
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		// The window surface wraps the given Surface, so each swap feeds a frame to it.
		mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mSurface, surfaceAttribs, 0);
		checkEglError("eglCreateWindowSurface");
		if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
		{
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	private void initGl()
	{
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mTextureId = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
		// Linear filtering smooths the stretch from the bitmap's size to the surface's size, and
		// clamping keeps edge texels from wrapping around.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	private static int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Draws the bitmap scaled to the whole surface. The texture is only reloaded when a different
	 * bitmap is passed.
	 */
	public void drawBitmap(Bitmap bitmap)
	{
		// The bitmap fills the whole viewport whatever its aspect ratio, so a 400x300 bitmap on a
		// 1280x720 surface is stretched rather than letterboxed.
		GLES20.glViewport(0, 0, mWidth, mHeight);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
		// This is an identity check: drawing new pixels into the same Bitmap object leaves the old
		// texture in place, so a different object has to be passed to reload it.
		if (bitmap != mLastBitmap)
		{
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			mLastBitmap = bitmap;
		}

		int positionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int texCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);

		mQuad.position(0);
		// The 16-byte stride is one vertex of four floats; positions are read from float 0 of each
		// vertex and texture coordinates from float 2.
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(positionHandle);
		mQuad.position(2);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(texCoordHandle);

		// The four strip vertices make two triangles that cover the surface.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
	}

	/**
	 * @param nanos presentation time of the next frame, in nanoseconds
	 */
	public void setPresentationTime(long nanos)
	{
		// The time is stamped on the frame that the next swap sends, so it has to be set before
		// swapBuffers.
		EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, nanos);
	}

	/**
	 * Sends the drawn frame to the surface (the encoder's input).
	 */
	public boolean swapBuffers()
	{
		// Returns false when EGL could not post the frame.
		return EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
	}

	public void release()
	{
		// The guard makes a second release skip the EGL calls. The context is unbound before the
		// surface and the context are destroyed.
		if (mEglDisplay != EGL14.EGL_NO_DISPLAY)
		{
			EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
			EGL14.eglDestroyContext(mEglDisplay, mEglContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(mEglDisplay);
		}
		mEglDisplay = EGL14.EGL_NO_DISPLAY;
		mEglContext = EGL14.EGL_NO_CONTEXT;
		mEglSurface = EGL14.EGL_NO_SURFACE;
		// The Surface is released here too, so the caller must not use it after release.
		mSurface.release();
		mLastBitmap = null;
	}

	private static void checkEglError(String msg)
	{
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS)
		{
			// The error code is shown in hex, so for example 12300 prints as "EGL error 0x300c".
			throw new RuntimeException(msg + ": EGL error 0x" + Integer.toHexString(error));
		}
	}
}
