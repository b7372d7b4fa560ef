// Placeholder for the shader blur.frag: copied to disk at start, read only by the native-lib stand-in.
