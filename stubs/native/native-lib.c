/* Stand-in for the face-model renderer "native-lib" (HoloFaceLib's JNI methods). */
#include <jni.h>
