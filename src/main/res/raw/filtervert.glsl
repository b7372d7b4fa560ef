// Placeholder for the shader filter.vert: copied to disk at start, read only by the native-lib stand-in.
