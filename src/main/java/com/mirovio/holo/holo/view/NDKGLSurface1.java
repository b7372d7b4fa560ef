/*
 * Renders the native face model in a SurfaceView-backed GL view inflated from XML, with a
 * translucent surface and rendering on demand. It shares the root EGL context in
 * HoloFaceLib.glContext with NDKGLSurface and takes its id from the same HoloFaceLib.lastViewId
 * counter. Surface1Renderer initializes the native view in onSurfaceCreated and sets glReady,
 * which gates both drawing and requestRender. Each frame steps the native view, may capture a
 * snapshot, retries updateModel on even results up to four times and, once per needUpdate, checks
 * that the bound glass model is valid. requestRender takes effect only after glReady and posts the
 * actual request to the UI thread.
 */
package com.mirovio.holo.holo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.helper.AppConstants;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that renders the native holo face model.
 */

public class NDKGLSurface1 extends GLSurfaceView {
	static ArrayList<NDKGLSurface1> instances = new ArrayList<NDKGLSurface1>();
	private static String logTag = "GL2JNIView";

	boolean needUpdate = true;

	Surface1Renderer renderer;

	int viewId = 0;

	boolean fromXml = false;

	boolean visible = true;

	
	/**
	 * Returned by getCurrentGlassesModel and checked for validity by the renderer when needUpdate
	 * is consumed.
	 */
	private GlassResourceManager glassesModel;
	/**
	 * Written on the GL thread in onSurfaceCreated and read by requestRender on other threads;
	 * volatile makes that write visible to them.
	 */
	private volatile boolean glReady;
	/**
	 * Set when the surface is created and cleared by each drawn frame.
	 */
	private boolean drawPending  = true;
	/**
	 * Counts retries after even step results; the renderer stops at 4, and setNeedUpdate does not
	 * reset it.
	 */
	private int frameCount = 0;
	/**
	 * Set by requestRender once a request is posted and cleared by the next drawn frame.
	 */
	private boolean requestPending = false;

	private Context context;
	
	public NDKGLSurface1(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		HoloFaceLib.lastViewId++;
		this.viewId = HoloFaceLib.lastViewId;
		fromXml = true;
		// Passing true switches the surface holder to a translucent pixel format.
		initView(true, 1, 0);
		// Leaves the surface in the default z-order rather than the media-overlay layer.
		setZOrderMediaOverlay(false);

		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	private void initView(boolean hasTransparency, int depthSize, int stencilSize) {

		if(hasTransparency)
			getHolder().setFormat(PixelFormat.TRANSLUCENT);

		// Pick an EGLConfig with RGB8 color, 16-bit depth, no stencil,
		// supporting OpenGL ES 2.0 or later backwards-compatible versions.

		setEGLContextFactory(new Surface1ContextFactory());

		setEGLConfigChooser(new Surface1ConfigChooser());

		renderer = new Surface1Renderer();
		renderer.surface = this;

		// Set the Renderer for drawing on the GLSurfaceView
		setRenderer(renderer);
	}

	/**
	 * Same capture as NDKGLSurface.captureBitmap: rows read bottom-up are flipped, and red and
	 * blue are swapped into an ARGB bitmap.
	 */
	public static Bitmap captureBitmap(int x, int y, int w, int h, GL10 gl) {
		int b[] = new int[(y + h) * w];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, 0, w, y + h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		// Swap red and blue and flip the rows vertically
		int i, k;
		for (i = 0, k = 0; i < h; i++, k++) {
			for (int j = 0; j < w; j++) {
				int pix = b[i * w + j];
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				int pix1 = (pix & 0xff00ff00) | pr | pb;
				bt[(h - k - 1) * w + j] = pix1;
			}
		}

		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}

	private static void checkEglError(String prompt, EGL10 egl) {
		int error;
		// Drains every queued EGL error, logging each one.
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Logger.error(logTag, String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	public void requestRedraw() {
		requestRender();
	}

	public GlassResourceManager getCurrentGlassesModel() {
		return this.glassesModel;
	}
	public int getID() {
		return viewId;
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		requestRedraw();
	}

	private class Surface1ContextFactory implements EGLContextFactory {
		private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			Logger.warning(logTag, "creating OpenGL ES 2.0 context");
			checkEglError("Before eglCreateContext", egl);
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

			// All views share the first created context
			if (HoloFaceLib.glContext == null)
				HoloFaceLib.glContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
			// Each view gets its own context sharing objects with the root, and views of both
			// classes share that one root.
			EGLContext context = egl.eglCreateContext(display, config, HoloFaceLib.glContext, attrib_list);
			checkEglError("After eglCreateContext", egl);
			return context;
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			// Leaves the shared root context alive.
			egl.eglDestroyContext(display, context);
		}
	}

	class Surface1ConfigChooser implements EGLConfigChooser {

		public Surface1ConfigChooser() {
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// 4: EGL_OPENGL_ES2_BIT
			int[] attribs = new int[] { EGL10.EGL_LEVEL, 0, 
					                    EGL10.EGL_RENDERABLE_TYPE, 4, 
					                    EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
					                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
										EGL10.EGL_DEPTH_SIZE, 16, 
										EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4, 
										EGL10.EGL_NONE };
			// A single config is requested, and the first attempt asks for 4x multisampling.
			EGLConfig[] configs = new EGLConfig[1];
			int[] configCounts = new int[1];

			egl.eglChooseConfig(display, attribs, configs, 1, configCounts);

			if (configCounts[0] == 0) {
				// No multisampled config available; retry without multisampling
				int[] fallbackAttribs = new int[] { EGL10.EGL_LEVEL, 0,
						EGL10.EGL_RENDERABLE_TYPE, 4,
						EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
						EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
						EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_NONE };
				egl.eglChooseConfig(display, fallbackAttribs, configs, 1, configCounts);

				// Returns null only when the plain config also finds no match.
				return configCounts[0] == 0 ? null : configs[0];
			}
			else {
				EGLConfig config = configs[0];
				return config;
			}
		}
	}

	private class Surface1Renderer implements Renderer {
		public NDKGLSurface1 surface;
		Boolean surfaceReady = false;
		public boolean snapshotRequested = false;
		public Bitmap snapshotBitmap = null;

		int viewWidth = 0, viewHeight = 0;
		Surface1SnapshotListener snapshotCallback = null;

		public Handler handler = null;
		int frameIndex=0;
		
		@Override
		public void onSurfaceChanged(GL10 paramGL10, int width, int height) {

			String dir_lic = context.getSharedPreferences(AppConstants.PREFS_NAME, 0).getString(AppConstants.KEY_LICENSE_DIR, null);
			// Unlike NDKGLSurface, there is no native view-height adjustment and no glReady check
			// here; only the size and the viewport are set.
			HoloFaceLib.resize(width, height, surface.viewId);

			viewWidth = width;
			viewHeight = height;

			surfaceReady = true;

			paramGL10.glViewport(0, 0, width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 paramGL10, EGLConfig paramEGLConfig) {
			String dir_lic = context.getSharedPreferences(AppConstants.PREFS_NAME, 0).getString(AppConstants.KEY_LICENSE_DIR, null);
			int theID = surface.viewId;

			if (surface.fromXml)
				surface.fromXml = true;

			// Initializes the native view with the license folder, the id and the XML flag;
			// glReady and drawPending are set only afterwards.
			HoloFaceLib.init(dir_lic, theID, (surface.fromXml == true));

			glReady = true;
			drawPending  = true;
		}

		@Override
		public void onDrawFrame(GL10 paramGL10) {
			if( glReady==false )
				return;
			
			drawPending  = false;
			requestPending = false;
			
			if (!surface.fromXml) {
				// Unused native models are pruned only by views not built from XML.
				HoloFaceLib.destroyUnUsedModel();
			}

			// snapshotRequested stays true through the step and is cleared at the end of the
			// frame, so beginSnapshot and endSnapshot pair up.
			if (snapshotRequested)
				HoloFaceLib.beginSnapshot(surface.viewId);

			int result = HoloFaceLib.step(surface.viewId);

			if (snapshotRequested) {
				snapshotBitmap = NDKGLSurface1.captureBitmap(0, 0, viewWidth, viewHeight, paramGL10);
				int[] pos = HoloFaceLib.endSnapshot(surface.viewId);
				
				if (surface != null)
					surface.requestRedraw();

				// A four-element result crops to x, y, width and height, and the rescale that
				// follows keeps the cropped size.
				if (pos != null && pos.length == 4 ) {
					snapshotBitmap = Bitmap.createBitmap(snapshotBitmap, pos[0], pos[1], pos[2], pos[3]);
					snapshotBitmap = Bitmap.createScaledBitmap(snapshotBitmap, snapshotBitmap.getWidth(), snapshotBitmap.getHeight(), false);

				}

				if (snapshotCallback != null)
					snapshotCallback.onSnapshot(snapshotBitmap);

				snapshotCallback = null;
			}

			// Even results, zero included, retry updateModel with another frame while fewer than
			// four retries have run; results 0, 2, 4 and 6 use all four, and later even results
			// take the else branch.
			if (result % 2 == 0 && surface.frameCount < 4) {
				HoloFaceLib.updateModel(surface.viewId);

				if (surface != null)
					surface.requestRedraw();
				
				surface.frameCount++;
			}
			else if (surface.needUpdate) {
				// Consuming needUpdate queues one more frame and checks the bound model once,
				// reading native state on the GL thread and posting any status change to the UI
				// thread.
				NDKGLSurface1.this.requestRender();
				surface.needUpdate = false;
				
				// Validate model
				if(glassesModel != null && glassesModel.getGlassId().length()>0) {					
					final boolean valid = HoloFaceLib.isGlassModelValid(glassesModel.getGlassId());
					surface.post(new Runnable() {
						@Override
						public void run() {
							if(!valid)									
								glassesModel.updateStatus(1);
						}
					});							
				}
			}

			snapshotRequested =  false;
		}
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	
	@Override
	public void requestRender() {
		// Requests made before onSurfaceCreated finishes are dropped; later ones are posted to the
		// UI thread, so the renderer can call this from the GL thread.
		if (glReady) {
			post(new Runnable() {
				@Override
				public void run() {
					NDKGLSurface1.super.requestRender();
				}
			});

			requestPending = true;
		}
	}

	public static interface Surface1SnapshotListener {
		public void onSnapshot(Bitmap snapshot);
	}
}
