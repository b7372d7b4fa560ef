// Placeholder for the shader shadow.vert: copied to disk at start, read only by the native-lib stand-in.
