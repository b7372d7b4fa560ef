// Placeholder for the shader glasses.frag: copied to disk at start, read only by the native-lib stand-in.
