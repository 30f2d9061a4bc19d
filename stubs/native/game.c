/*
 * Stand-in for the game's native library libgame.so (engine, renderer and game state), which is
 * not part of this source. It implements JniProxy's natives only: it keeps what it is given, has no
 * server time (0), no stamina to recover (0) and no world-boss time ("").
 */
#include <jni.h>
#include <string.h>

static char sd_path[4096];
static jint version_code;

JNIEXPORT void JNICALL Java_com_ixravia_battle_JniProxy_setSdPath(JNIEnv *env, jclass cls, jstring path) {
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	strncpy(sd_path, s, sizeof(sd_path) - 1);
	(*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT void JNICALL Java_com_ixravia_battle_JniProxy_setAndroidVersionCode(JNIEnv *env, jclass cls, jint code) {
	version_code = code;
}

JNIEXPORT void JNICALL Java_com_ixravia_battle_JniProxy_gameExit(JNIEnv *env, jclass cls) {
}

JNIEXPORT jlong JNICALL Java_com_ixravia_battle_JniProxy_getServerTime(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixravia_battle_JniProxy_getStaminaRecover(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_ixravia_battle_JniProxy_getWorldBossTime(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_ixravia_battle_JniProxy_finish(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_ixravia_battle_JniProxy_sdkInit(JNIEnv *env, jclass cls) {
}
