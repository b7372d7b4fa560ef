// Placeholder for the shader glasses.vert: copied to disk at start, read only by the native-lib stand-in.
