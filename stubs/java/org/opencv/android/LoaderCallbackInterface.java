/*
 * Stand-in for OpenCV's Android LoaderCallbackInterface (not in the openpnp OpenCV build used here):
 * the answer of loading the OpenCV natives.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
