/*
 * Stand-in for the native program (libmonitoring.so, the Qt core of the app): each native method
 * that the Java side declares only logs its call with its arguments through android.util.Log,
 * under the tag "monitoring". startService returns at once, as when the native main has ended.
 */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "monitoring"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_ru_alrinor_cms_MainActivity_pauseAction(JNIEnv *env, jclass cls)
{
	logCall(env, "pauseAction()");
}

JNIEXPORT void JNICALL Java_ru_alrinor_cms_MainActivity_resumeAction(JNIEnv *env, jclass cls, jboolean startedByService)
{
	logCall(env, startedByService ? "resumeAction(true)" : "resumeAction(false)");
}

JNIEXPORT void JNICALL Java_ru_alrinor_cms_AndroidUSB_permissionResult(JNIEnv *env, jclass cls, jstring deviceName, jboolean isGranted)
{
	char text[4096];
	const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
	snprintf(text, sizeof text, "permissionResult(%s, %s)", name, isGranted ? "true" : "false");
	(*env)->ReleaseStringUTFChars(env, deviceName, name);
	logCall(env, text);
}

JNIEXPORT void JNICALL Java_ru_alrinor_cms_MainService_startService(JNIEnv *env, jclass cls, jstring library, jstring environment)
{
	char text[4096];
	const char *path = (*env)->GetStringUTFChars(env, library, NULL);
	const char *variables = (*env)->GetStringUTFChars(env, environment, NULL);
	snprintf(text, sizeof text, "startService(%s, %s)", path, variables);
	(*env)->ReleaseStringUTFChars(env, library, path);
	(*env)->ReleaseStringUTFChars(env, environment, variables);
	logCall(env, text);
}
