/*
 * Stand-in for GPUImage's GPUImageFilter (a GL renderer that can't run here): a filter is never
 * drawn, since no GL runs here, so its shaders are not kept.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }
}
