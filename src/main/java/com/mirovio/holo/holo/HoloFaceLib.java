/*
 * Exposes a native library as static methods: face recording and model building, glasses model
 * creation and selection, per-port rendering steps and snapshots, picture-in-picture editing,
 * touch gestures, and view sizing. The library is loaded in the static initializer, which runs on
 * the first use of the class. If loading fails there, the class cannot be initialized and no
 * method in it can be called.
 */
package com.mirovio.holo.holo;

import javax.microedition.khronos.egl.EGLContext;

public class HoloFaceLib {

    /**
     * Starts a new recording with a flip flag and an int value, both passed straight to native
     * code.
     */
    public native static void startNewRecording(boolean flipped, int bgRed);

    public native static void addRecordingFrame(long srcImageAddr, boolean enableUpdate, boolean lastFrame);

    public native static boolean buildModelFromRecording();

    public native static void getLastMat(long pResult);

    public native static String getLastModelPreviewDescription(String[] similarNames);

    public native static void beautyModel();

    public native static void saveCurrentModel(String modelPath);

    /**
     * Passes eight configuration values to the native side in one call; three of the flags are
     * passed as ints, not booleans.
     */
    public native static void setupManagerInstance(String shapeAndValuePath, String imgSrcPath,
                                                   String imgDestPath, int useGpu, String outputVideoFileName, String glassPath, int isRetinalModel, int mask);

    public native static boolean isGlassModelValid(String glassId);

    public native static void createGlass3dModel(String glassId, String modelPath,
                                                 String texturePath);

    public native static void freeModel();

    public native static void setOrientation(int orientation);

    public native static void initBeauty();  //初始化美颜

    public native static void clearModels();

    /**
     * Takes a model path, a view count and a GPU flag, and returns the native side's success flag.
     */
    public native static boolean init(String faceModelPath, int viewCount, boolean useGPU);

    public native static boolean destroyUnUsedModel();

    public native static boolean GPUModelCreated();

    public native static boolean putModelIntoGPU();

    /**
     * Most per-view calls take a port or portIndex int that selects the view on the native side.
     */
    public native static boolean updateModel(int port);

    public native static void updateAllModel();

    public native static void setClip(int port, int value);

    public native static boolean checkCurrentModel(String path);

    public native static boolean setModel(int port, String glassId);

    public native static int indexOfFrontalImage();

    public native static boolean setCurrentTextureIndex(int port, int tex);

    public native static int numberOfModels();

    public native static int numberOfModelImages();

    public native static void getImageFromModel(long resultAddr, int whichOne);

    /**
     * Returns the int result of the native step for the given port.
     */
    public native static int step(int port);

    /** Marks the next step of the port as one whose frame is captured. */
    public native static void beginSnapshot(int port);

    /** Ends the capture; returns the crop as x, y, width, height, or null for the whole frame. */
    public native static int[] endSnapshot(int port);

    public native static void setPIPImage(long img, long mask, int portIndex);

    public native static void startEditPIP(int photoIndex);

    public native static void finishEditingPIP(boolean succ, int photoIndex);

    /**
     * The x and y arrays are passed with a separate finger count, and the native side returns a
     * boolean result.
     */
    public native static boolean gestureDown(int[] xArr, int[] yArr, int fingerCount, int fx, int fy, int portIndex);

    public native static boolean gestureMove(int pointerCount, int dx, int dy, int sx, int sy, int fingerCount, int portIndex);

    public native static boolean gestureScale(float scale, int portIndex);

    public native static boolean gestureUp(int fingerCount, int dx, int dy, int sx, int sy, int portIndex);

    public native static void resetView(int portIndex);

    public native static void resize(int portIndex, int newWidth, int newHeight);

    public native static void destroyView(int portIndex);

    /**
     * A public mutable static that any caller can change; the static block resets it to 0.
     */
    public static int lastViewId;

    public native static boolean setViewHeight(int portIndex, int newHeight);

    /**
     * A static EGL context that starts as null and is assigned only by code outside this class.
     */
    public static EGLContext glContext;

    static {
        // The library is loaded before lastViewId is set, so lastViewId reads 0 only after a
        // successful load.
        System.loadLibrary("native-lib");
        lastViewId = 0;
    }
}
