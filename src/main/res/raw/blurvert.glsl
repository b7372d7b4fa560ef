// Placeholder for the shader blur.vert: copied to disk at start, read only by the native-lib stand-in.
