/*
 * Stand-in for the face-model renderer "native-lib" (HoloFaceLib's JNI methods), which can't be
 * had here. It builds no 3-D model and draws nothing; it keeps the plain state the app's code reads:
 * - a recording holds the frames added since startNewRecording; buildModelFromRecording makes the
 *   current face model from them and fails when there are none (no face was seen);
 * - the model's images are copies of the first MAX_IMAGES frames, the last frame is kept too, and
 *   getImageFromModel / getLastMat copy them into the Mat they are given (through the openpnp OpenCV
 *   Java natives, so camera NV21 frames come back as upright BGR like the other frames);
 * - saveCurrentModel writes a model file at the given path (a file named current.model inside it
 *   when the path is a folder); checkCurrentModel answers whether that file exists and loads it
 *   when no model is held; createGlass3dModel notes a glasses model file per id; setModel and
 *   isGlassModelValid answer whether that file exists;
 * - counts come from what was set; gestures and view calls answer success.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_IMAGES 5
#define MAX_GLASSES 64
#define COLOR_YUV2BGR_NV21 93
#define ROTATE_90_CLOCKWISE 0
#define CV_8UC1 0

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int recordingFrames;       /* frames added to the current recording */
static jlong recordingImages[MAX_IMAGES];
static int recordingImageCount;
static jlong lastFrame;           /* copy of the last frame added */

static int models;                /* face models held: 0 or 1 */
static jlong modelImages[MAX_IMAGES];
static int modelImageCount;
static int modelInGpu;

static struct {
    char *id;
    char *path;
} glasses[MAX_GLASSES];
static int glassCount;

/* --- openpnp OpenCV through its Java class's natives (Mats are passed as native addresses) --- */

static jclass matClass(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "org/opencv/core/Mat");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return cls;
}

static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static void matDelete(JNIEnv *env, jlong addr) {
    jclass cls;
    if (addr == 0 || (cls = matClass(env)) == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "n_delete", "(J)V"), addr);
    failed(env);
}

/* A new Mat holding a BGR copy of src (an NV21 camera frame is converted), or 0. */
static jlong matCopy(JNIEnv *env, jlong src) {
    jclass cls = matClass(env);
    jlong dst;
    if (src == 0 || cls == NULL)
        return 0;
    jboolean empty = (*env)->CallStaticBooleanMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "n_empty", "(J)Z"), src);
    jint type = (*env)->CallStaticIntMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "n_type", "(J)I"), src);
    jint rows = (*env)->CallStaticIntMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "n_rows", "(J)I"), src);
    if (failed(env) || empty)
        return 0;
    if (type == CV_8UC1 && rows % 3 == 0) {
        /* The app hands camera frames over as 1-channel NV21 (1.5 x height rows). */
        jclass imgproc = (*env)->FindClass(env, "org/opencv/imgproc/Imgproc");
        if (failed(env))
            return 0;
        dst = (*env)->CallStaticLongMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "n_Mat", "()J"));
        if (failed(env))
            return 0;
        (*env)->CallStaticVoidMethod(env, imgproc,
                (*env)->GetStaticMethodID(env, imgproc, "cvtColor_1", "(JJI)V"), src, dst, COLOR_YUV2BGR_NV21);
        /* A phone's camera sensor lies sideways: the frame is turned upright, as the app shows it. */
        jclass core = (*env)->FindClass(env, "org/opencv/core/Core");
        jlong upright = failed(env) ? 0
                : (*env)->CallStaticLongMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "n_Mat", "()J"));
        if (failed(env) || upright == 0) {
            matDelete(env, dst);
            return 0;
        }
        (*env)->CallStaticVoidMethod(env, core,
                (*env)->GetStaticMethodID(env, core, "rotate_0", "(JJI)V"), dst, upright, ROTATE_90_CLOCKWISE);
        matDelete(env, dst);
        dst = upright;
    } else {
        dst = (*env)->CallStaticLongMethod(env, cls,
                (*env)->GetStaticMethodID(env, cls, "n_clone", "(J)J"), src);
    }
    if (failed(env)) {
        matDelete(env, dst);
        return 0;
    }
    return dst;
}

static void matCopyTo(JNIEnv *env, jlong src, jlong dst) {
    jclass cls;
    if (src == 0 || dst == 0 || (cls = matClass(env)) == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "n_copyTo", "(JJ)V"), src, dst);
    failed(env);
}

/* --- files --- */

static int fileExists(const char *path) {
    struct stat st;
    return path != NULL && path[0] != '\0' && stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* The model file of a path: the path itself, or current.model inside it when it is a folder. */
static char *modelFile(const char *path) {
    struct stat st;
    size_t n = strlen(path);
    char *file = malloc(n + 16);
    strcpy(file, path);
    if (stat(path, &st) == 0 && S_ISDIR(st.st_mode))
        strcat(file, "/current.model");
    return file;
}

static const char *glassPath(const char *id) {
    for (int i = 0; i < glassCount; i++)
        if (strcmp(glasses[i].id, id) == 0)
            return glasses[i].path;
    return id; /* not noted by createGlass3dModel: the id is taken as the file's path */
}

static void clearImages(JNIEnv *env, jlong *images, int *count) {
    for (int i = 0; i < *count; i++)
        matDelete(env, images[i]);
    *count = 0;
}

static void clearModel(JNIEnv *env) {
    clearImages(env, modelImages, &modelImageCount);
    models = 0;
    modelInGpu = 0;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_mirovio_holo_holo_HoloFaceLib_##name

/* --- recording and model --- */

FN(void, startNewRecording)(JNIEnv *env, jclass cls, jboolean flipped, jint bgRed) {
    pthread_mutex_lock(&lock);
    clearImages(env, recordingImages, &recordingImageCount);
    recordingFrames = 0;
    pthread_mutex_unlock(&lock);
}

FN(void, addRecordingFrame)(JNIEnv *env, jclass cls, jlong src, jboolean enableUpdate, jboolean lastFrameFlag) {
    if (src == 0)
        return;
    jlong copy = matCopy(env, src);
    pthread_mutex_lock(&lock);
    recordingFrames++;
    if (copy != 0) {
        matDelete(env, lastFrame);
        lastFrame = copy;
        if (recordingImageCount < MAX_IMAGES)
            recordingImages[recordingImageCount++] = matCopy(env, copy);
    }
    pthread_mutex_unlock(&lock);
}

FN(jboolean, buildModelFromRecording)(JNIEnv *env, jclass cls) {
    jboolean built = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (recordingFrames > 0) {
        clearModel(env);
        for (int i = 0; i < recordingImageCount; i++)
            modelImages[i] = matCopy(env, recordingImages[i]);
        modelImageCount = recordingImageCount > 0 ? recordingImageCount : 1;
        models = 1;
        built = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return built;
}

FN(void, getLastMat)(JNIEnv *env, jclass cls, jlong result) {
    pthread_mutex_lock(&lock);
    matCopyTo(env, lastFrame, result);
    pthread_mutex_unlock(&lock);
}

FN(void, getImageFromModel)(JNIEnv *env, jclass cls, jlong result, jint which) {
    pthread_mutex_lock(&lock);
    if (which >= 0 && which < modelImageCount)
        matCopyTo(env, modelImages[which], result);
    pthread_mutex_unlock(&lock);
}

FN(jint, numberOfModels)(JNIEnv *env, jclass cls) {
    return models;
}

FN(jint, numberOfModelImages)(JNIEnv *env, jclass cls) {
    return models ? modelImageCount : 0;
}

FN(jint, indexOfFrontalImage)(JNIEnv *env, jclass cls) {
    return models && modelImageCount > 0 ? 0 : -1;
}

/* One record "name,latitude,longitude,altitude" per model image, records joined by ';'; the
 * views are taken 15 degrees apart around the frontal one. */
FN(jstring, getLastModelPreviewDescription)(JNIEnv *env, jclass cls, jobjectArray names) {
    jsize n = names == NULL ? 0 : (*env)->GetArrayLength(env, names);
    size_t cap = 1, len = 0;
    char *text = malloc(cap);
    text[0] = '\0';
    for (jsize i = 0; i < n; i++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, names, i);
        const char *chars = name == NULL ? "" : (*env)->GetStringUTFChars(env, name, NULL);
        char record[64];
        int rn = snprintf(record, sizeof record, ",0,%d,0", (int) i * 15);
        cap += strlen(chars) + rn + 1;
        text = realloc(text, cap);
        len += sprintf(text + len, "%s%s%s", i > 0 ? ";" : "", chars, record);
        if (name != NULL) {
            (*env)->ReleaseStringUTFChars(env, name, chars);
            (*env)->DeleteLocalRef(env, name);
        }
    }
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

FN(void, beautyModel)(JNIEnv *env, jclass cls) {
}

FN(void, saveCurrentModel)(JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char *file = modelFile(chars);
    pthread_mutex_lock(&lock);
    if (models) {
        FILE *f = fopen(file, "w");
        if (f != NULL) {
            fprintf(f, "holo face model\nimages=%d\n", modelImageCount);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&lock);
    free(file);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

FN(jboolean, checkCurrentModel)(JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL)
        return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char *file = modelFile(chars);
    int exists = fileExists(file);
    pthread_mutex_lock(&lock);
    if (exists && !models) {
        FILE *f = fopen(file, "r");
        int images = 1;
        if (f != NULL) {
            if (fscanf(f, "holo face model\nimages=%d", &images) != 1 || images < 1)
                images = 1;
            fclose(f);
        }
        models = 1;
        modelImageCount = images > MAX_IMAGES ? MAX_IMAGES : images;
        for (int i = 0; i < modelImageCount; i++)
            modelImages[i] = 0; /* the pixels of a saved model aren't kept */
    }
    pthread_mutex_unlock(&lock);
    free(file);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return exists ? JNI_TRUE : JNI_FALSE;
}

FN(void, clearModels)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    clearModel(env);
    pthread_mutex_unlock(&lock);
}

FN(jboolean, GPUModelCreated)(JNIEnv *env, jclass cls) {
    return modelInGpu ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, putModelIntoGPU)(JNIEnv *env, jclass cls) {
    modelInGpu = models;
    return modelInGpu ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, destroyUnUsedModel)(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

/* --- glasses models --- */

FN(void, createGlass3dModel)(JNIEnv *env, jclass cls, jstring id, jstring modelPath, jstring texturePath) {
    if (id == NULL || modelPath == NULL)
        return;
    const char *idChars = (*env)->GetStringUTFChars(env, id, NULL);
    const char *pathChars = (*env)->GetStringUTFChars(env, modelPath, NULL);
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < glassCount && strcmp(glasses[i].id, idChars) != 0)
        i++;
    if (i < MAX_GLASSES) {
        if (i == glassCount) {
            glasses[i].id = strdup(idChars);
            glassCount++;
        } else {
            free(glasses[i].path);
        }
        glasses[i].path = strdup(pathChars);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, id, idChars);
    (*env)->ReleaseStringUTFChars(env, modelPath, pathChars);
}

FN(void, freeModel)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < glassCount; i++) {
        free(glasses[i].id);
        free(glasses[i].path);
    }
    glassCount = 0;
    pthread_mutex_unlock(&lock);
}

static jboolean glassValid(JNIEnv *env, jstring id) {
    if (id == NULL)
        return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    pthread_mutex_lock(&lock);
    int valid = fileExists(glassPath(chars));
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, id, chars);
    return valid ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, isGlassModelValid)(JNIEnv *env, jclass cls, jstring id) {
    return glassValid(env, id);
}

FN(jboolean, setModel)(JNIEnv *env, jclass cls, jint port, jstring id) {
    return glassValid(env, id);
}

/* --- set-up, views and gestures: nothing is drawn, so they answer success --- */

FN(void, setupManagerInstance)(JNIEnv *env, jclass cls, jstring shapeAndValuePath, jstring imgSrcPath,
        jstring imgDestPath, jint useGpu, jstring outputVideoFileName, jstring glassPath, jint isRetinalModel,
        jint mask) {
}

FN(void, setOrientation)(JNIEnv *env, jclass cls, jint orientation) {
}

FN(void, initBeauty)(JNIEnv *env, jclass cls) {
}

FN(jboolean, init)(JNIEnv *env, jclass cls, jstring faceModelPath, jint viewCount, jboolean useGPU) {
    return JNI_TRUE;
}

FN(jboolean, updateModel)(JNIEnv *env, jclass cls, jint port) {
    return JNI_TRUE;
}

FN(void, updateAllModel)(JNIEnv *env, jclass cls) {
}

FN(void, setClip)(JNIEnv *env, jclass cls, jint port, jint value) {
}

FN(jboolean, setCurrentTextureIndex)(JNIEnv *env, jclass cls, jint port, jint tex) {
    return JNI_TRUE;
}

/* 1: the frame was drawn. */
FN(jint, step)(JNIEnv *env, jclass cls, jint port) {
    return 1;
}

FN(void, beginSnapshot)(JNIEnv *env, jclass cls, jint port) {
}

/* No crop rectangle: the caller keeps the whole captured frame. */
FN(jintArray, endSnapshot)(JNIEnv *env, jclass cls, jint port) {
    return NULL;
}

FN(void, setPIPImage)(JNIEnv *env, jclass cls, jlong img, jlong mask, jint port) {
}

FN(void, startEditPIP)(JNIEnv *env, jclass cls, jint photoIndex) {
}

FN(void, finishEditingPIP)(JNIEnv *env, jclass cls, jboolean succ, jint photoIndex) {
}

FN(jboolean, gestureDown)(JNIEnv *env, jclass cls, jintArray xs, jintArray ys, jint fingerCount, jint fx,
        jint fy, jint port) {
    return JNI_TRUE;
}

FN(jboolean, gestureMove)(JNIEnv *env, jclass cls, jint pointerCount, jint dx, jint dy, jint sx, jint sy,
        jint fingerCount, jint port) {
    return JNI_TRUE;
}

FN(jboolean, gestureScale)(JNIEnv *env, jclass cls, jfloat scale, jint port) {
    return JNI_TRUE;
}

FN(jboolean, gestureUp)(JNIEnv *env, jclass cls, jint fingerCount, jint dx, jint dy, jint sx, jint sy,
        jint port) {
    return JNI_TRUE;
}

FN(void, resetView)(JNIEnv *env, jclass cls, jint port) {
}

FN(void, resize)(JNIEnv *env, jclass cls, jint port, jint width, jint height) {
}

FN(void, destroyView)(JNIEnv *env, jclass cls, jint port) {
}

FN(jboolean, setViewHeight)(JNIEnv *env, jclass cls, jint port, jint height) {
    return JNI_TRUE;
}
