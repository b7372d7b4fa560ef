// Placeholder for the shader bialter.frag: copied to disk at start, read only by the native-lib stand-in.
