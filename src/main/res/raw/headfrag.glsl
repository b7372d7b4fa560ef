// Placeholder for the shader head.frag: copied to disk at start, read only by the native-lib stand-in.
