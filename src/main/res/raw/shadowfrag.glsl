// Placeholder for the shader shadow.frag: copied to disk at start, read only by the native-lib stand-in.
