/*
 * Renders a native face model in a texture-backed GL view and turns touch input into native
 * gesture calls, all keyed by a per-view id taken from HoloFaceLib.lastViewId. The constructors
 * set up the EGL context factory, config chooser, renderer and gesture detectors, and rendering
 * then runs only on demand. The renderer's onSurfaceCreated initializes the native view and sets
 * glReady, which gates onSurfaceChanged and onDrawFrame. Each frame steps the native view, may
 * capture a snapshot, retries model updates on even results and runs any pending completion
 * callback. Glass models are loaded on the GL thread through queueEvent, and all views share one
 * root EGL context held in HoloFaceLib.glContext.
 */
package com.mirovio.holo.holo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLTextureView that renders the native holo face model and forwards touch gestures to it.
 */

public class NDKGLSurface extends GLTextureView {
	/**
	 * Static registry of live views that resetAllViews walks; initView and onResume add a view
	 * only if it is absent, and destroyView removes it.
	 */
	public static ArrayList<NDKGLSurface> instances = new ArrayList<NDKGLSurface>();
	private static String logTag = "GL2JNIView";

	/**
	 * One-shot flag: the renderer consumes it on the first frame that leaves the retry branch and
	 * sends handler message 1755, and setNeedUpdate re-arms it.
	 */
	boolean needUpdate = true;

	SurfaceRenderer renderer;

	int viewId = 0;

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;
	/**
	 * Set only by the XML constructor; it makes onTouchEvent ignore touches, stops onDrawFrame
	 * from calling destroyUnUsedModel and is passed to HoloFaceLib.init.
	 */
	boolean fromXml = false;

	boolean visible = true;

	private Context context;
	/**
	 * initView copies this into the renderer, so for views built from XML the renderer has no
	 * handler.
	 */
	Handler handler;
	/**
	 * When positive, onSurfaceChanged sends this to the native view as its height instead of the
	 * computed one.
	 */
	public int viewHeightOverride = 0;
	/**
	 * Set at the end of onSurfaceCreated, after HoloFaceLib.init; until then onSurfaceChanged and
	 * onDrawFrame return without touching native code.
	 */
	private boolean glReady = false;
	/**
	 * Holds at most one callback: a later request before the next frame replaces it, and
	 * onDrawFrame clears it before running it on the GL thread.
	 */
	private CompleteCallback pendingCallback;
	
	/**
	 * Notified on the UI thread, through post, once the renderer has initialized the native view.
	 */
	public ReadyListener readyListener;
	public static interface ReadyListener {
		void onGlReady();
	}
	
	/**
	 * Each view takes the next value of the shared HoloFaceLib.lastViewId counter as its id, so ids
	 * start at 1 and are never reused, including across NDKGLSurface1.
	 */
	public NDKGLSurface(Context context, Handler handler) {
		super(context);
		this.context=context;

		// Must be assigned before initView, which copies it into the renderer.
		this.handler = handler;
		HoloFaceLib.lastViewId++;
		this.viewId = HoloFaceLib.lastViewId;

		initView(false, 1, 0);

		setRenderMode(RENDERMODE_WHEN_DIRTY);
		
		// Base folder from which setGlassModel builds the model and texture paths.
		modelDir = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getString(AppConstants.KEY_MODEL_DIR, null);
	}

	public NDKGLSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		
		HoloFaceLib.lastViewId++;
		this.viewId = HoloFaceLib.lastViewId;
		fromXml = true;
		initView(false, 1, 0);

		setRenderMode(RENDERMODE_WHEN_DIRTY);
		
		modelDir = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getString(AppConstants.KEY_MODEL_DIR, null);
	}

	private void initView(boolean hasTransparency, int depthSize, int stencilSize) {

		// Guarded so a view is listed only once, since onResume adds it the same way.
		if (!instances.contains(this))
			instances.add(this);

		// Pick an EGLConfig with RGB8 color, 16-bit depth, no stencil,
		// supporting OpenGL ES 2.0 or later backwards-compatible versions.

		setEGLContextFactory(new SurfaceContextFactory());

		setEGLConfigChooser(new SurfaceConfigChooser());

		// The renderer keeps a back reference to this view and reads its viewId, flags and retry
		// counter on each frame.
		renderer = new SurfaceRenderer();
		renderer.surface = this;

		renderer.handler = handler;

		// Set the Renderer for drawing on the view
		setRenderer(renderer);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Every pointer's position, truncated to whole pixels, is sent together with the
				// view size and the pointer count.
				int points = e.getPointerCount();
				int[] x = new int[points];
				int[] y = new int[points];

				for (int i = 0; i < x.length; i++) {
					x[i] = (int) e.getX(i);
					y[i] = (int) e.getY(i);
				}

				HoloFaceLib.gestureDown(x, y, getWidth(), getHeight(), e.getPointerCount(), viewId);

				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap reports only the primary pointer, with a pointer count of 1.
				HoloFaceLib.gestureUp((int) e.getX(), (int) e.getY(), getWidth(), getHeight(), 1, viewId);

				return true;
			}

			@Override
			public boolean onScroll(final MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				int lastTiltDirection = 0; // 0: none, 1: mostly x, 2: mostly y

				// Ignore this move if scaling
				if (!scaling) {
					// Direction is set only when the vertical step exceeds 2 pixels: distanceX 1
					// and distanceY 5 give 2, distanceX 6 and distanceY 3 give 1, and distanceY
					// 1.5 gives 0 whatever X is.
					if (Math.abs(distanceY) > 2) {
						if (Math.abs(distanceY) > Math.abs(distanceX)) // all y
						{
							lastTiltDirection = 2;
						}
						else {
							lastTiltDirection = 1;
						}
					}

					// Uses the pointer count of the gesture's first down event, and a redraw is
					// requested only when gestureMove returns true.
					if (HoloFaceLib.gestureMove((int) e2.getX(), (int) e2.getY(), getWidth(), getHeight(), e1.getPointerCount(),
							viewId, lastTiltDirection))
						requestRedraw();

					return true;
				}
				// Returning false while scaling lets onTouchEvent fall through to the scale
				// detector for this event.
				return false;
			}

		});

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			// Running zoom factor: onScaleBegin seeds it with the first factor and each onScale
			// multiplies in the next one, so 1.0 followed by 1.1 and 1.2 gives 1.32.
			float distance = 1;

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				distance = distance * detector.getScaleFactor();
				scaling = true;
				// The cumulative factor, not the per-event one, goes to native code, and scaling
				// stays true so onScroll ignores moves until onScaleEnd.
				HoloFaceLib.gestureScale(distance, getID());
				requestRedraw();
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				distance = detector.getScaleFactor();
				scaling = true;
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				scaling = false;
			}
		});
	}

	String modelDir = null;

	/**
	 * Reads the framebuffer from the bottom row up into b, then builds a w by h ARGB bitmap from
	 * the first h rows of b.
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
				// Alpha and green stay in place while the low byte and the third byte swap, e.g.
				// 0x80112233 becomes 0x80332211, giving the ARGB int layout that Bitmap expects.
				int pix = b[i * w + j];
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				int pix1 = (pix & 0xff00ff00) | pr | pb;
				// GL rows start at the bottom, so source row i lands at row h - 1 - i of the
				// top-down bitmap.
				bt[(h - k - 1) * w + j] = pix1;
			}
		}

		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}

	private static void checkEglError(String prompt, EGL10 egl) {
		int error;
		// Loops because EGL can hold several errors, logging each one until eglGetError reports
		// success.
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Logger.error(logTag, String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	/**
	 * Resets the native state of each registered view by its id; views already removed by
	 * destroyView are not reached.
	 */
	public static void resetAllViews() {
		for (int i = 0; i < instances.size(); i++) {
			HoloFaceLib.resetView(instances.get(i).viewId);
		}
	}

	@Override
	public void requestRender() {
		super.requestRender();
		// Marks a redraw as pending; onDrawFrame clears the flag once a frame runs.
		redrawNeeded = true;
	}
	
	public void requestRender(final CompleteCallback completeCallback) {
		// The callback is stored before the frame is requested, so the next drawn frame finds it.
		this.pendingCallback = completeCallback;
		requestRender();
	}

	public interface SnapshotListener {
		public void onSnapshot(Bitmap snapshot);
	}

	public void requestSnapshot(SnapshotListener snapshot) {
		// The flag and listener are picked up by the next onDrawFrame; with no renderer only a
		// plain frame is requested.
		if (renderer != null) {
			renderer.snapshotCallback = snapshot;
			renderer.snapshotRequested = true;
		}

		requestRender();
	}

	/**
	 * Takes a snapshot with the next frame, like requestSnapshot(SnapshotListener), and then runs
	 * the callback on the GL thread.
	 */
	public void requestSnapshot(CompleteCallback completeCallback) {
		this.pendingCallback = completeCallback;
		requestSnapshot((SnapshotListener) null);
	}

	/**
	 * Asks native code to refresh this view's model and returns true in every case.
	 */
	public boolean updateModel(boolean forceCalculateLoc) {

		HoloFaceLib.updateModel(viewId);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-registers a view that destroyView removed, so that resetAllViews covers it again.
		if (!instances.contains(this))
			instances.add(this);
	}

	public void requestRedraw() {
		requestRender();
	}

	public boolean updateModelNow() {
		return updateModel(true);
	}

	/**
	 * Raised by the scale listener from onScaleBegin until onScaleEnd; onScroll ignores moves
	 * while it is true.
	 */
	boolean scaling = false;

	public void destroyView() {
		// Removed first so that resetAllViews no longer reaches a view whose native state is being
		// destroyed.
		if (NDKGLSurface.instances.contains(this))
			NDKGLSurface.instances.remove(this);

		HoloFaceLib.destroyView(viewId);
	}

	public int getID() {
		return viewId;
	}

	/**
	 * An inactive view drops its glass model, so that binding the same model again reloads it.
	 */
	public void setActive(boolean active) {
		visible = active;
		if (!active)
			setGlassModel(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean eventResolved = false;

		// Views built from XML consume no touches and always return false.
		if (!fromXml) {
			// Multi-pointer moves skip the gesture detector; the scale detector only sees unhandled events
			if (!(e.getPointerCount() != 1 && e.getAction() == MotionEvent.ACTION_MOVE) && gestureDetector.onTouchEvent(e))
				eventResolved = true;
			else if (scaleDetector.onTouchEvent(e))
				eventResolved = true;
		}

		return eventResolved;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// A visibility change only queues a frame and leaves native state as it is.
		requestRedraw();
	}

	/**
	 * Model currently bound to this view; setGlassModel compares it by identity, and the renderer
	 * checks its validity after frames that leave the retry branch.
	 */
	private GlassResourceManager glassModel = null; 
	/**
	 * Counts even step results retried with updateModel; the renderer stops retrying at 5, and
	 * both setGlassModel and setNeedUpdate reset it to 0.
	 */
	private int retryCount = 0;

	public synchronized void setGlassModel(GlassResourceManager resource ) {
		// Identity check: binding the same object again does nothing, so a reload needs a
		// different object or a null in between, as setActive(false) provides.
		if(resource != this.glassModel) {
			this.glassModel = resource;
			retryCount = 0;
			
			// The native model calls run on the GL thread through queueEvent, not on the caller's
			// thread.
			queueEvent(new Runnable() {
					@Override
					public void run() {
						if (resource != null && resource.tryStart()) {
							String glass3DTextureFile = resource.getFileName();
							String glass3DZipFile = resource.getZipFileName();

							int idx1 = glass3DZipFile.lastIndexOf(".");
							String fileName1 = glass3DZipFile;
							if (idx1 > 0) fileName1 = glass3DZipFile.substring(0, idx1);
							// With zip name frame.zip, fileName1 is frame and the fallback path is
							// modelDir/frame/frame.zip; a name whose only dot is at index 0 is
							// kept whole.
							final String glass3DModelDir = modelDir + "/" + fileName1 + "/" + glass3DZipFile;

							// Prefer the first file found in the model folder
							String sampleModel3DFolderPath = modelDir + "/" + fileName1;
							File modelFolder = new File(sampleModel3DFolderPath);
							String sampleModel3DPath = null;
							if (modelFolder.exists() && modelFolder.isDirectory()) {
								File[] modelFiles = modelFolder.listFiles();
								if (modelFiles != null && modelFiles.length > 0) {
									// listFiles gives no particular order, so when the folder
									// holds several files the one chosen is whichever the listing
									// returns first.
									sampleModel3DPath = modelFiles[0].getAbsolutePath();
								}
							}
							if (sampleModel3DPath == null) {
								sampleModel3DPath = glass3DModelDir;
							}

							int idx2 = glass3DTextureFile.lastIndexOf(".");
							String fileName2 = glass3DTextureFile;
							if (idx2 > 0) fileName2 = glass3DTextureFile.substring(0, idx2);
							// Only the base name of the texture file is kept, so tex.jpg leads to
							// modelDir/tex/texture.png.
							final String glass3DTextureDir = modelDir + "/" + fileName2 + "/texture.png";

							// The previous native model is freed before the new one is created and
							// bound to this view by its glass id.
							HoloFaceLib.freeModel();
							HoloFaceLib.createGlass3dModel(resource.getGlassId(), sampleModel3DPath, glass3DTextureDir);
							HoloFaceLib.setModel(viewId, resource.getGlassId());
						}
						else {
							// Locks on the view, as the synchronized setGlassModel does, and
							// clears glassModel only if no newer model was bound in the meantime.
							synchronized (NDKGLSurface.this) {
								if (glassModel == resource)
									glassModel = null;
							}
							// An empty id unbinds any model from this native view.
							HoloFaceLib.setModel(viewId, "");
						}
						
						// A frame is requested on both paths so the change shows.
						requestRedraw();
					}

				});
		}
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
		this.retryCount = 0;
	}

	private class SurfaceContextFactory implements GLTextureView.EGLContextFactory {
		/**
		 * 0x3098 is the EGL_CONTEXT_CLIENT_VERSION attribute key, and paired with 2 it asks for an
		 * OpenGL ES 2.0 context.
		 */
		private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			Logger.warning(logTag, "creating OpenGL ES 2.0 context");
			checkEglError("Before eglCreateContext", egl);
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

			// All views share the first created context
			if (HoloFaceLib.glContext == null)
				HoloFaceLib.glContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
			// Each view gets its own context that shares objects with the root one; the root
			// context itself is never handed to a view.
			EGLContext context = egl.eglCreateContext(display, config, HoloFaceLib.glContext, attrib_list);
			checkEglError("After eglCreateContext", egl);
			return context;
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			// Only the view's own context is destroyed, while the shared root in
			// HoloFaceLib.glContext stays.
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Requests one config with 8-bit RGB, 16-bit depth and 4x multisampling; unlike
	 * Surface1ConfigChooser, it has no fallback and returns null when nothing matches.
	 */
	class SurfaceConfigChooser implements GLSurfaceView.EGLConfigChooser, GLTextureView.EGLConfigChooser {

		public SurfaceConfigChooser() {
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// 4: EGL_OPENGL_ES2_BIT
			int[] attribs = new int[] { EGL10.EGL_LEVEL, 0, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
					EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4,
					EGL10.EGL_NONE };

			EGLConfig[] configs = new EGLConfig[1];
			int[] configCounts = new int[1];
			egl.eglChooseConfig(display, attribs, configs, 1, configCounts);

			if (configCounts[0] == 0) {

				return null;
			}
			else {
				EGLConfig config = configs[0];
				return config;
			}
		}
	}

	private class SurfaceRenderer implements GLTextureView.Renderer {
		public NDKGLSurface surface;
		Boolean surfaceReady = false;
		public boolean snapshotRequested = false;
		public Bitmap snapshotBitmap = null;

		int viewWidth = 0, viewHeight = 0;
		SnapshotListener snapshotCallback = null;

		public Handler handler = null;
		
		@Override
		public void onSurfaceChanged(GL10 paramGL10, int width, int height) {
			if (!glReady)
				return;

			String dir_lic = context.getSharedPreferences(AppConstants.PREFS_NAME, 0).getString(AppConstants.KEY_LICENSE_DIR, null);

			HoloFaceLib.resize(width, height, surface.viewId);
			// Without an override the native height is the surface height minus 137 dp converted
			// by HoloUtils.dpToPx; if that yields 411 pixels, a 2000-pixel surface gives 1589.
			if (viewHeightOverride > 0) {
				HoloFaceLib.setViewHeight(surface.viewId, viewHeightOverride);
			} else {
				int heightModifier = HoloUtils.dpToPx(context, 137f);
				HoloFaceLib.setViewHeight(surface.viewId, height-heightModifier);
			}

			viewWidth = width;
			viewHeight = height;

			surfaceReady = true;

			// The viewport always covers the whole surface.
			paramGL10.glViewport(0, 0, width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 paramGL10, EGLConfig paramEGLConfig) {			
			// The license folder from preferences goes to HoloFaceLib.init together with this
			// view's id and XML flag.
			String dir_lic = context.getSharedPreferences(AppConstants.PREFS_NAME, 0).getString(AppConstants.KEY_LICENSE_DIR, null);
			int theID = surface.viewId;

			if (surface.fromXml)
				surface.fromXml = true;

			HoloFaceLib.init(dir_lic, theID, (surface.fromXml == true));

			// Posted so that the listener runs on the UI thread rather than the GL thread.
			surface.post(new Runnable() {
				@Override
				public void run() {
					if (surface.readyListener != null) {
						surface.readyListener.onGlReady();
					}
				}
			});
			
			// Set last, so no other renderer callback touches native code before init returns.
			glReady = true;
		}

		@Override
		public void onSurfaceDestroyed() {
		}

		@Override
		public boolean onDrawFrame(GL10 paramGL10) {
			// Before native init a frame does nothing else, not even pending callbacks, and
			// returns false.
			if (!glReady)
				return false;

			redrawNeeded = false;
			
			if (!surface.fromXml) {
				// Unused native models are pruned only by views not built from XML.
				HoloFaceLib.destroyUnUsedModel();
			}

			// The request flag is copied and cleared before stepping, so a request that arrives
			// during this frame is kept for the next one.
			boolean takeSnapshot = snapshotRequested;
			if (takeSnapshot) {
				snapshotRequested = false;
				// beginSnapshot before step and endSnapshot after it bracket the frame being
				// captured.
				HoloFaceLib.beginSnapshot(surface.viewId);
			}

			int result = HoloFaceLib.step(surface.viewId);

			if (takeSnapshot) {
				snapshotBitmap = NDKGLSurface.captureBitmap(0, 0, viewWidth, viewHeight, paramGL10);
				// endSnapshot yields the crop as x, y, width and height; any other shape leaves
				// the full frame uncropped, and one more frame is requested either way.
				int[] snapshot_pos = HoloFaceLib.endSnapshot(surface.viewId);
				if (surface != null)
					surface.requestRender();

				if (snapshot_pos != null && snapshot_pos.length == 4) {
					snapshotBitmap = Bitmap.createBitmap(snapshotBitmap, snapshot_pos[0], snapshot_pos[1], snapshot_pos[2], snapshot_pos[3]);
					
					// Scale the snapshot down to at most 720 pixels wide
					float ratio;			
					// A 1080-pixel-wide crop gives a ratio of about 0.667 and becomes 720 wide
					// with its height scaled alike; crops 720 or narrower are kept as they are.
					if ((ratio = 720f / (float)snapshotBitmap.getWidth()) < 1.0) {
						snapshotBitmap = Bitmap.createScaledBitmap( 
								snapshotBitmap,
								(int) ((float) snapshotBitmap.getWidth() * ratio),
								(int) ((float) snapshotBitmap.getHeight() * ratio),
								false);
					}
				}

				// The listener runs on the GL thread and is cleared so each request is delivered
				// once; requestSnapshot(CompleteCallback) passes null and relies on
				// pendingCallback instead.
				if (snapshotCallback != null)
					snapshotCallback.onSnapshot(snapshotBitmap);

				snapshotCallback = null;
			}

			if (result == 1)
				Logger.verbose("TAG", "draw is successful");

			// An even result, zero included, triggers another updateModel and frame up to 5 times;
			// surface is this same view, so the counter checked and the one incremented match, and
			// five results of 0 give five retries before the sixth falls through.
			if (result % 2 == 0 && surface.retryCount < 5) {
				HoloFaceLib.updateModel(surface.viewId);

				if (surface != null)
					surface.requestRender();
				
				retryCount++;
			}
			else {
				// needUpdate is one-shot, so handler message 1755 goes out only on the first frame
				// that leaves the retry branch.
				if (surface.needUpdate) {
					surface.needUpdate = false;
					if (handler != null) {
						handler.sendEmptyMessage(1755);
					}
				}

				// Copied to a final local so the posted check reports on the model tested here
				// even if glassModel changes; validity is read on the GL thread and the status
				// update runs on the UI thread.
				final GlassResourceManager currentModel = glassModel;
				if(currentModel != null && currentModel.getGlassId().length()>0) {					
					final boolean valid = HoloFaceLib.isGlassModelValid(currentModel.getGlassId());
					surface.post(new Runnable() {
						@Override
						public void run() {
							if(!valid)
								currentModel.updateStatus(1);
						}
					});							
				}

			}

			// Runs at the end of the first frame drawn after the request, on the GL thread, and is
			// cleared first so it runs once.
			CompleteCallback callback = pendingCallback;
			if (callback != null) {
				pendingCallback = null;
				callback.onComplete();
			}
			
			return true;
		}
	}

	/**
	 * Raised by requestRender and cleared at the start of each drawn frame.
	 */
	private boolean redrawNeeded = false;

}
