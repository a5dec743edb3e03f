/*
 * Stand-in for libscrcap, the phone's framebuffer (a device that cannot be had here).
 * It reports a screen whose size the run sets in the system property "scrcap.screen" as
 * WIDTHxHEIGHTxBITS, for example 480x800x32; with none set, getFramebufferInfo returns -1.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_welvovik_android_screencapservicefree2_ScreenCapture_##name

struct screen {
	int width, height, bits;
};

JNIEXPORT jlong JNICALL FN(getFramebufferInfo)(JNIEnv *env, jclass cls)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, get,
			(*env)->NewStringUTF(env, "scrcap.screen"));
	struct screen found, *handle;
	const char *text;
	int parsed;

	if (value == NULL)
		return -1;
	text = (*env)->GetStringUTFChars(env, value, NULL);
	parsed = sscanf(text, "%dx%dx%d", &found.width, &found.height, &found.bits);
	(*env)->ReleaseStringUTFChars(env, value, text);
	if (parsed != 3 || (handle = malloc(sizeof *handle)) == NULL)
		return -1;
	*handle = found;
	return (jlong)(intptr_t)handle;
}

JNIEXPORT jint JNICALL FN(getWidth)(JNIEnv *env, jclass cls, jlong handle)
{
	return ((struct screen *)(intptr_t)handle)->width;
}

JNIEXPORT jint JNICALL FN(getHeight)(JNIEnv *env, jclass cls, jlong handle)
{
	return ((struct screen *)(intptr_t)handle)->height;
}

JNIEXPORT jint JNICALL FN(getBitsPerPixel)(JNIEnv *env, jclass cls, jlong handle)
{
	return ((struct screen *)(intptr_t)handle)->bits;
}

JNIEXPORT jint JNICALL FN(ReleaseObj)(JNIEnv *env, jclass cls, jlong handle)
{
	free((void *)(intptr_t)handle);
	return 0;
}
