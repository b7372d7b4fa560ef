// Placeholder for the shader head.vert: copied to disk at start, read only by the native-lib stand-in.
