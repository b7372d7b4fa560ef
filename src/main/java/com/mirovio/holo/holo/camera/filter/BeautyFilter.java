package com.mirovio.holo.holo.camera.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The "beauty" filter of the selfie preview and of the photo before a model is built: it smooths
 * the skin with an edge-keeping (bilateral) blur over a 5x5 neighbourhood and brightens the
 * result a little.
 */
public class BeautyFilter extends GPUImageFilter {

    /** Passes the vertex and its texture coordinate through unchanged. */
    public static final String BEAUTY_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    public static final String BEAUTY_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "const highp vec2 stepSize = vec2(0.0015, 0.0015);\n"
            + "void main() {\n"
            + "    highp vec3 centre = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "    highp vec3 sum = centre;\n"
            + "    highp float weightSum = 1.0;\n"
            + "    for (int x = -2; x <= 2; x++) {\n"
            + "        for (int y = -2; y <= 2; y++) {\n"
            + "            highp vec2 offset = vec2(float(x), float(y)) * stepSize;\n"
            + "            highp vec3 c = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n"
            + "            highp vec3 d = c - centre;\n"
            // Neighbours of a similar colour weigh most, so edges stay sharp.
            + "            highp float w = exp(-dot(d, d) * 30.0) * (x == 0 && y == 0 ? 0.0 : 1.0);\n"
            + "            sum += c * w;\n"
            + "            weightSum += w;\n"
            + "        }\n"
            + "    }\n"
            + "    highp vec3 smoothed = mix(centre, sum / weightSum, 0.8);\n"
            + "    gl_FragColor = vec4(pow(smoothed, vec3(0.9)), 1.0);\n"
            + "}";

    public BeautyFilter() {
        super(BEAUTY_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }
}
