/*
 * Stand-in for the native engine libBrasaNex (tracking, rendering and geolocation in C++), which
 * cannot be had. It holds every native method that the Java code calls, and its camera sees no
 * target: init, load and tracker calls succeed, the GL ES version is 2, flash and focus modes are
 * accepted, no scene is active or tracked, taps hit nothing ({-1,-1}), swipes give "NULL",
 * tooltips and urls "NONE", the tapped object id is "" and texture ids are 0. Each call that hands
 * it data prints one line on System.out, so a run shows what reached it.
 */
#include <jni.h>
#include <stdio.h>

#define AR(name) Java_com_brasanex_ARNativeWrapper_##name
#define REC(name) Java_com_brasanex_RecognitionNativeWrapper_##name
#define GEO(name) Java_com_brasanex_GeoLocNativeWrapper_##name
#define ARR(name) Java_com_brasanex_openGL_ARRenderer_##name
#define RECR(name) Java_com_brasanex_openGL_RecognitionRenderer_##name
#define GEOR(name) Java_com_brasanex_openGL_GeoLocRenderer_##name
#define ARGS JNIEnv *env, jobject self

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Prints "BrasaNex <call> <first> <second>"; either string may be null. */
static void say2(JNIEnv *env, const char *call, jstring first, jstring second)
{
	char line[2048];
	const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
	const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
	snprintf(line, sizeof line, "BrasaNex %s %s%s%s", call, a ? a : "", b ? " " : "", b ? b : "");
	if (a) (*env)->ReleaseStringUTFChars(env, first, a);
	if (b) (*env)->ReleaseStringUTFChars(env, second, b);
	say(env, line);
}

static jintArray nothingHit(JNIEnv *env)
{
	jint none[2] = { -1, -1 };
	jintArray hit = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, hit, 0, 2, none);
	return hit;
}

static jstring text(JNIEnv *env, const char *value)
{
	return (*env)->NewStringUTF(env, value);
}

/* The camera calls of the three wrappers */
#define CAMERA_CALLS(W) \
JNIEXPORT void JNICALL W(initApplicationNative)(ARGS, jint width, jint height) {} \
JNIEXPORT void JNICALL W(deinitApplicationNative)(ARGS) {} \
JNIEXPORT void JNICALL W(startCamera)(ARGS) {} \
JNIEXPORT void JNICALL W(stopCamera)(ARGS) {} \
JNIEXPORT jboolean JNICALL W(setFocusMode)(ARGS, jint mode) { return JNI_TRUE; } \
JNIEXPORT void JNICALL W(setProjectionMatrix)(ARGS) {} \
JNIEXPORT jint JNICALL W(getOpenGlEsVersionNative)(ARGS) { return 2; } \
JNIEXPORT void JNICALL W(setActivityPortraitMode)(ARGS, jboolean portrait) {}

/* The tracker calls of the AR and recognition wrappers */
#define TRACKER_CALLS(W) \
JNIEXPORT void JNICALL W(addMetadata)(ARGS, jstring user, jstring key) { say2(env, "addMetadata", user, key); } \
JNIEXPORT jint JNICALL W(initCloudReco)(ARGS) { return 1; } \
JNIEXPORT jint JNICALL W(deinitCloudReco)(ARGS) { return 1; } \
JNIEXPORT jint JNICALL W(initTracker)(ARGS) { return 1; } \
JNIEXPORT void JNICALL W(deinitTracker)(ARGS) {} \
JNIEXPORT jint JNICALL W(loadTrackerData)(ARGS, jstring file) { say2(env, "loadTrackerData", file, NULL); return 1; } \
JNIEXPORT jint JNICALL W(destroyTrackerData)(ARGS) { return 1; } \
JNIEXPORT void JNICALL W(onQCARInitializedNative)(ARGS) {} \
JNIEXPORT jboolean JNICALL W(activateFlash)(ARGS, jboolean flash) { return JNI_TRUE; } \
JNIEXPORT void JNICALL W(setDatabaseKeys)(ARGS, jstring keys, jstring privatekeys) { say2(env, "setDatabaseKeys", keys, privatekeys); }

CAMERA_CALLS(AR)
CAMERA_CALLS(REC)
CAMERA_CALLS(GEO)
TRACKER_CALLS(AR)
TRACKER_CALLS(REC)

/* ARNativeWrapper */
JNIEXPORT jstring JNICALL AR(checkSceneUrl)(ARGS, jint idx) { return text(env, "NONE"); }
JNIEXPORT jstring JNICALL AR(checkSceneObjectUrl)(ARGS, jint idx) { return text(env, "NONE"); }
JNIEXPORT jstring JNICALL AR(checkSceneObjectVideo)(ARGS, jint idx) { return text(env, "NONE"); }
JNIEXPORT jboolean JNICALL AR(isActive)(ARGS, jint idx) { return JNI_FALSE; }
JNIEXPORT jintArray JNICALL AR(isDoubleTapOnScreenInsideTarget)(ARGS, jfloat x, jfloat z) { return nothingHit(env); }
JNIEXPORT jintArray JNICALL AR(isTapOnScreenInsideTarget)(ARGS, jfloat x, jfloat z) { return nothingHit(env); }
JNIEXPORT jstring JNICALL AR(getTooltip)(ARGS, jint idx, jint obj) { return text(env, "NONE"); }
JNIEXPORT jstring JNICALL AR(getAudioTooltip)(ARGS, jint idx, jint obj) { return text(env, "NONE"); }
JNIEXPORT jstring JNICALL AR(swipeLeft)(ARGS, jint idx) { return text(env, "NULL"); }
JNIEXPORT jstring JNICALL AR(swipeRight)(ARGS, jint idx) { return text(env, "NULL"); }
JNIEXPORT jstring JNICALL AR(getTappedObjectId)(ARGS) { return text(env, ""); }
JNIEXPORT void JNICALL AR(setAssetFileName)(ARGS, jstring file) { say2(env, "setAssetFileName", file, NULL); }
JNIEXPORT void JNICALL AR(goTo3D)(ARGS) {}
JNIEXPORT void JNICALL AR(goToAR)(ARGS) {}
JNIEXPORT void JNICALL AR(sendAssetTexture)(ARGS, jint asset, jint w, jint h, jintArray texture) {}

/* GeoLocNativeWrapper */
JNIEXPORT void JNICALL GEO(setAssetFileName)(ARGS, jstring file) { say2(env, "setAssetFileName", file, NULL); }
JNIEXPORT void JNICALL GEO(setRotationVector)(ARGS, jfloat x, jfloat y, jfloat z, jfloat w, jboolean replace) {}

JNIEXPORT void JNICALL GEO(setLocation)(ARGS, jdouble lat, jdouble lng, jdouble alt)
{
	char line[128];
	snprintf(line, sizeof line, "BrasaNex setLocation %f %f %f", lat, lng, alt);
	say(env, line);
}

JNIEXPORT void JNICALL GEO(addRouteSegment)(ARGS, jint id1, jint id2, jdouble latitude1, jdouble longitude1,
	jdouble latitude2, jdouble longitude2, jstring name, jstring action)
{
	char line[160];
	snprintf(line, sizeof line, "addRouteSegment %d/%d %f %f -> %f %f", id1, id2, latitude1, longitude1, latitude2, longitude2);
	say2(env, line, name, action);
}

JNIEXPORT void JNICALL GEO(addLocation)(ARGS, jdouble latitude, jdouble longitude, jdouble alt,
	jstring name, jstring description, jstring action, jstring imageUrl, jstring actionImageUrl,
	jfloat roll, jfloat pitch, jfloat distanceCoef, jfloat minimumVisibilityDistance,
	jfloat maximumVisibilityDistance, jfloat minimumPointedDistance, jfloat maximumPointedDistance)
{
	char line[128];
	snprintf(line, sizeof line, "addLocation %f %f", latitude, longitude);
	say2(env, line, name, imageUrl);
}

/* Renderers: nothing to draw without a camera frame. */
JNIEXPORT void JNICALL ARR(initRendering)(ARGS) {}
JNIEXPORT void JNICALL ARR(updateRendering)(ARGS, jint width, jint height, jint rot) {}
JNIEXPORT void JNICALL ARR(renderFrame)(ARGS, jlong time) {}
JNIEXPORT jint JNICALL ARR(getVideoTextureID)(ARGS, jint scene) { return 0; }
JNIEXPORT jboolean JNICALL ARR(isTracking)(ARGS, jint scene) { return JNI_FALSE; }
JNIEXPORT void JNICALL ARR(reloadAllGLTexture)(ARGS) {}
JNIEXPORT void JNICALL ARR(setStatus)(ARGS, jint scene, jint status) {}
JNIEXPORT void JNICALL ARR(setVideoDimensions)(ARGS, jint scene, jfloat w, jfloat h, jfloatArray matrix) {}
JNIEXPORT void JNICALL RECR(initRendering)(ARGS) {}
JNIEXPORT void JNICALL RECR(updateRendering)(ARGS, jint width, jint height) {}
JNIEXPORT void JNICALL RECR(renderFrame)(ARGS, jlong time) {}
JNIEXPORT void JNICALL GEOR(initRendering)(ARGS) {}
JNIEXPORT void JNICALL GEOR(updateRendering)(ARGS, jint width, jint height, jint rot) {}
JNIEXPORT void JNICALL GEOR(renderFrame)(ARGS, jlong time) {}
JNIEXPORT void JNICALL GEOR(reloadAllGLTexture)(ARGS) {}
