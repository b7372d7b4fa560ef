/*
 * Stand-in for GPUImage's GPUImageFilter (a GL renderer that can't run here): a filter is never
 * drawn, since no GL runs here.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    private final String vertexShader;
    private final String fragmentShader;

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }
}
