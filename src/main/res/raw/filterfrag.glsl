// Placeholder for the shader filter.frag: copied to disk at start, read only by the native-lib stand-in.
