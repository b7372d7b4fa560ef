// Placeholder for the shader background.vert: copied to disk at start, read only by the native-lib stand-in.
