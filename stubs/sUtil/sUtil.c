/*
 * Stand-in for the native library sUtil that DRMLicensing loads. It keeps the state of one
 * licence check: the answer the DRM gave (NA), the grace run it may take (AG, DA), and hands the
 * status of this launch to DRMLicensing.NT_DTA when the check ends (TAA): 0 allowed, 1 not.
 * The string functions hide nothing here: they decode nothing and give empty strings.
 */
#include <jni.h>

static int answered, licensed, graceAllowed, graceUsed, firstLaunch, lastCode;

JNIEXPORT void JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_I(JNIEnv *env, jobject thiz) {
	answered = licensed = graceAllowed = graceUsed = 0;
}

JNIEXPORT void JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_STAA(JNIEnv *env, jclass cls, jint code) {
	lastCode = code;
}

JNIEXPORT void JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_STFA(JNIEnv *env, jobject thiz, jboolean first) {
	firstLaunch = first;
}

JNIEXPORT jint JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_GBHV(JNIEnv *env, jclass cls) {
	return 1;
}

JNIEXPORT void JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_AIA(JNIEnv *env, jclass cls) {
	answered = 1;
}

JNIEXPORT jboolean JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_NA(JNIEnv *env, jclass cls, jint code) {
	licensed = code == 1;
	return licensed;
}

JNIEXPORT void JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_AG(JNIEnv *env, jclass cls, jint grc, jint mgrc) {
	graceAllowed = grc < mgrc;
}

JNIEXPORT void JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_DA(JNIEnv *env, jobject thiz) {
	graceUsed = graceAllowed;
}

JNIEXPORT void JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_TAA(JNIEnv *env, jobject thiz) {
	jint status = answered && (licensed || graceUsed) ? 0 : 1;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID done = (*env)->GetMethodID(env, cls, "NT_DTA", "(I)V");
	(*env)->CallVoidMethod(env, thiz, done, status);
}

JNIEXPORT jstring JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_DGIK(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_pelvelio_LicensingLibrary_DRMLicensing_DGIV(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "");
}
