/* Stand-in for the game's native side: the natives of FacebookAdSupport, each printing what it got. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *name, jstring str) {
    const char *s = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    printf("native %s(%s)\n", name, s ? s : "");
    fflush(stdout);
    if (s) (*env)->ReleaseStringUTFChars(env, str, s);
}

#define EVENT(name) JNIEXPORT void JNICALL Java_com_nhncorp_SKWARA_FacebookAdSupport_##name(JNIEnv *env, jclass c) { say(env, #name, NULL); }

JNIEXPORT void JNICALL Java_com_nhncorp_SKWARA_FacebookAdSupport_Test(JNIEnv *env, jclass c, jstring str) { say(env, "Test", str); }
JNIEXPORT void JNICALL Java_com_nhncorp_SKWARA_FacebookAdSupport_facebookAdOnError(JNIEnv *env, jclass c, jstring msg) { say(env, "facebookAdOnError", msg); }
EVENT(facebookAdOnLoaded)
EVENT(facebookAdOnClicked)
EVENT(facebookAdOnLoggingImpression)
EVENT(facebookAdOnRewardedVideoCompleted)
EVENT(facebookAdOnRewardedVideoClosed)
