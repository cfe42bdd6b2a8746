/* Stand-in for the game's native library libcocos2dcpp: no engine and no game. Each native
 * method that the Java side calls logs the values it received through android.util.Log. */
#include <jni.h>
#include <stdio.h>

static void logInfo(JNIEnv *env, const char *format, jint number, jstring first, jstring second, jstring third) {
	jstring strings[3] = {first, second, third};
	const char *chars[3] = {"", "", ""};
	for (int i = 0; i < 3; i++)
		if (strings[i] != NULL)
			chars[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
	int size = snprintf(NULL, 0, format, number, chars[0], chars[1], chars[2]) + 1;
	char message[size];
	snprintf(message, size, format, number, chars[0], chars[1], chars[2]);
	for (int i = 0; i < 3; i++)
		if (strings[i] != NULL)
			(*env)->ReleaseStringUTFChars(env, strings[i], chars[i]);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_touchage_TouchageJniHelper_nativeCallBuyGold(JNIEnv *env, jclass cls, jint result, jstring pId, jstring purchaseData, jstring dataSignature) {
	logInfo(env, "nativeCallBuyGold(%d, %s, %s, %s)", result, pId, purchaseData, dataSignature);
}

JNIEXPORT void JNICALL Java_com_touchage_TouchageJniHelper_nativeGetFreeGoldSucc(JNIEnv *env, jclass cls, jint num, jstring info) {
	logInfo(env, "nativeGetFreeGoldSucc(%d, \"%s\")", num, info, NULL, NULL);
}
