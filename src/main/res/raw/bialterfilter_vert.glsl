// Placeholder for the shader bialter.vert: copied to disk at start, read only by the native-lib stand-in.
