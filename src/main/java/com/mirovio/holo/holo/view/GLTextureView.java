package com.mirovio.holo.holo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.mirovio.holo.holo.Logger;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that draws with OpenGL ES on its own thread, as GLSurfaceView does. The thread
 * starts with setRenderer and ends when the view leaves its window. Once the view's SurfaceTexture
 * is available it makes an EGL window surface on it, then draws when asked (render mode 0) or
 * all the time (render mode 1). Queued events run on that thread whether or not EGL is up. When
 * EGL gives no display, config, context or surface, the thread draws nothing until the next
 * SurfaceTexture.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
	private static final String TAG = "GLTextureView";

	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	private static final int EGL_OPENGL_ES2_BIT = 4;

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		/** Returns false when nothing was drawn, so the buffers are not swapped. */
		boolean onDrawFrame(GL10 gl);

		void onSurfaceDestroyed();
	}

	public interface EGLContextFactory {
		EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);

		void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
	}

	public interface EGLConfigChooser {
		/** May return null, in which case an RGB888 ES 2 config with a 16-bit depth is taken. */
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
	}

	/** Guards every field below that both the UI thread and the GL thread use. */
	private final Object lock = new Object();
	private final ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();
	private Renderer renderer;
	private EGLContextFactory contextFactory;
	private EGLConfigChooser configChooser;
	private GLThread glThread;
	private int renderMode = RENDERMODE_CONTINUOUSLY;
	private boolean renderRequested = true;
	private SurfaceTexture surfaceTexture;
	private int surfaceWidth, surfaceHeight;
	private boolean sizeChanged;
	private boolean eglFailed;

	public GLTextureView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public GLTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setEGLContextFactory(EGLContextFactory factory) {
		contextFactory = factory;
	}

	public void setEGLConfigChooser(EGLConfigChooser chooser) {
		configChooser = chooser;
	}

	/** Starts the GL thread; call once, after the factory and the chooser are set. */
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
		glThread = new GLThread();
		glThread.start();
	}

	public void setRenderMode(int mode) {
		synchronized (lock) {
			renderMode = mode;
			lock.notifyAll();
		}
	}

	public void requestRender() {
		synchronized (lock) {
			renderRequested = true;
			lock.notifyAll();
		}
	}

	/** Draws a fresh frame, as GLSurfaceView does when it resumes. */
	public void onResume() {
		requestRender();
	}

	/** Runs the runnable on the GL thread. */
	public void queueEvent(Runnable r) {
		synchronized (lock) {
			eventQueue.add(r);
			lock.notifyAll();
		}
	}

	/**
	 * TextureView refuses background drawables from API 24 on, so the colour is not passed on;
	 * a colour that is not fully opaque makes the texture blend with what lies behind it.
	 */
	@Override
	public void setBackgroundColor(int color) {
		setOpaque(Color.alpha(color) == 0xff);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (renderer != null && glThread == null) {
			glThread = new GLThread();
			glThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (glThread != null) {
			glThread.requestExitAndWait();
			glThread = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		synchronized (lock) {
			surfaceTexture = surface;
			surfaceWidth = width;
			surfaceHeight = height;
			sizeChanged = true;
			eglFailed = false;
			lock.notifyAll();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		synchronized (lock) {
			surfaceWidth = width;
			surfaceHeight = height;
			sizeChanged = true;
			lock.notifyAll();
		}
	}

	/** Waits until the GL thread no longer draws into the texture, which is released on return. */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (lock) {
			surfaceTexture = null;
			lock.notifyAll();
			GLThread thread = glThread;
			while (thread != null && thread != Thread.currentThread() && !thread.exited
					&& thread.eglTexture == surface) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private class GLThread extends Thread {
		// Under lock:
		private boolean shouldExit;
		private boolean exited;
		private SurfaceTexture eglTexture;

		// GL thread only:
		private EGL10 egl;
		private EGLDisplay display;
		private EGLConfig config;
		private EGLContext context;
		private EGLSurface eglSurface;
		private GL10 gl;
		private boolean rendererCreated;

		GLThread() {
			super("GLTextureView");
		}

		@Override
		public void run() {
			try {
				loop();
			} catch (InterruptedException e) {
				// asked to end
			} finally {
				releaseEgl();
				synchronized (lock) {
					exited = true;
					lock.notifyAll();
				}
			}
		}

		private void loop() throws InterruptedException {
			while (true) {
				Runnable event = null;
				SurfaceTexture texture = null;
				boolean lost = false, create = false, resize = false;
				int width = 0, height = 0;
				synchronized (lock) {
					while (true) {
						if (shouldExit) {
							return;
						}
						if (!eventQueue.isEmpty()) {
							event = eventQueue.remove(0);
							break;
						}
						if (eglTexture != null && eglTexture != surfaceTexture) {
							lost = true;
							break;
						}
						if (surfaceTexture != null && !eglFailed) {
							if (eglTexture == null) {
								create = true;
								texture = surfaceTexture;
								break;
							}
							if (sizeChanged || renderRequested || renderMode == RENDERMODE_CONTINUOUSLY) {
								resize = sizeChanged;
								sizeChanged = false;
								renderRequested = false;
								width = surfaceWidth;
								height = surfaceHeight;
								break;
							}
						}
						lock.wait();
					}
				}

				if (event != null) {
					event.run();
				} else if (lost) {
					releaseEgl();
				} else if (create) {
					if (startEgl(texture)) {
						rendererCreated = true;
						renderer.onSurfaceCreated(gl, config);
					} else {
						synchronized (lock) {
							eglFailed = true;
						}
					}
				} else {
					if (resize) {
						renderer.onSurfaceChanged(gl, width, height);
					}
					if (renderer.onDrawFrame(gl) && !egl.eglSwapBuffers(display, eglSurface)) {
						Logger.warning(TAG, String.format("eglSwapBuffers failed: 0x%x", egl.eglGetError()));
						releaseEgl();
						synchronized (lock) {
							eglFailed = true;
						}
					}
				}
			}
		}

		private boolean startEgl(SurfaceTexture texture) {
			try {
				egl = (EGL10) EGLContext.getEGL();
				display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				if (display == null || display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
					display = null;
					throw new IllegalStateException("no EGL display");
				}
				config = configChooser.chooseConfig(egl, display);
				if (config == null) {
					config = chooseDefaultConfig();
				}
				if (config == null) {
					throw new IllegalStateException("no EGL config");
				}
				context = contextFactory.createContext(egl, display, config);
				if (context == null || context == EGL10.EGL_NO_CONTEXT) {
					context = null;
					throw new IllegalStateException("no EGL context");
				}
				eglSurface = egl.eglCreateWindowSurface(display, config, texture, null);
				if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
					eglSurface = null;
					throw new IllegalStateException("no EGL window surface");
				}
				if (!egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
					throw new IllegalStateException("eglMakeCurrent failed");
				}
				gl = (GL10) context.getGL();
				synchronized (lock) {
					eglTexture = texture;
				}
				return true;
			} catch (Throwable e) {
				Logger.warning(TAG, "OpenGL ES is not available, nothing is drawn: " + e);
				releaseEgl();
				return false;
			}
		}

		private EGLConfig chooseDefaultConfig() {
			int[] attribs = { EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_RED_SIZE, 8,
					EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
				return null;
			}
			return configs[0];
		}

		private void releaseEgl() {
			try {
				if (rendererCreated) {
					rendererCreated = false;
					renderer.onSurfaceDestroyed();
				}
				if (display != null) {
					egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					if (eglSurface != null) {
						egl.eglDestroySurface(display, eglSurface);
					}
					if (context != null) {
						contextFactory.destroyContext(egl, display, context);
					}
					egl.eglTerminate(display);
				}
			} catch (Throwable e) {
				Logger.warning(TAG, "EGL release failed: " + e);
			} finally {
				display = null;
				context = null;
				eglSurface = null;
				gl = null;
				synchronized (lock) {
					eglTexture = null;
					lock.notifyAll();
				}
			}
		}

		/** Ends the thread and waits for it, unless called on the thread itself. */
		void requestExitAndWait() {
			synchronized (lock) {
				shouldExit = true;
				lock.notifyAll();
				while (!exited && this != Thread.currentThread()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}
}
