// Placeholder for the shader background.frag: copied to disk at start, read only by the native-lib stand-in.
