/*
 * Stand-in for libphilibgolf, the sensor maker's native library behind com.plugin.NativeLib, which
 * can't be had here. It does what com.plugin.Main listens for: every call but startPlugin and
 * loadRawData (which expect no answer) is answered with an app-private broadcast sent through
 * NativeLib.context:
 *   SEND_TO_BLe  "Content" = "<UUID>|<name>|<uuid>|" for the sensor's GATT UUIDs,
 *                            "<CMD>|CONNECT|" / "<CMD>|DISCONNECT|"
 *   SEND_TO_DEV  "Command" = bytes to write to the sensor, "Length" = their count
 *   SEND_TO_APP  "Content" = a "<TAG>|...|</TAG>" message (library version, Bluetooth states)
 * Built by the Maven build with gcc against the JDK's JNI headers; loaded through
 * java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LIB_VERSION "1.0.0"

static void broadcast(JNIEnv *env, const char *action, const char *content, const unsigned char *cmd, int len)
{
	jclass nativeLib = (*env)->FindClass(env, "com/plugin/NativeLib");
	jfieldID ctxField = (*env)->GetStaticFieldID(env, nativeLib, "context", "Landroid/content/Context;");
	jobject context = (*env)->GetStaticObjectField(env, nativeLib, ctxField);
	if (context == NULL)
		return;

	jclass intentClass = (*env)->FindClass(env, "android/content/Intent");
	jmethodID init = (*env)->GetMethodID(env, intentClass, "<init>", "(Ljava/lang/String;)V");
	jobject intent = (*env)->NewObject(env, intentClass, init, (*env)->NewStringUTF(env, action));
	jmethodID putString = (*env)->GetMethodID(env, intentClass, "putExtra",
			"(Ljava/lang/String;Ljava/lang/String;)Landroid/content/Intent;");
	(*env)->CallObjectMethod(env, intent, putString, (*env)->NewStringUTF(env, "Content"),
			(*env)->NewStringUTF(env, content));
	if (cmd != NULL) {
		jbyteArray bytes = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) cmd);
		jmethodID putBytes = (*env)->GetMethodID(env, intentClass, "putExtra",
				"(Ljava/lang/String;[B)Landroid/content/Intent;");
		jmethodID putInt = (*env)->GetMethodID(env, intentClass, "putExtra",
				"(Ljava/lang/String;I)Landroid/content/Intent;");
		(*env)->CallObjectMethod(env, intent, putBytes, (*env)->NewStringUTF(env, "Command"), bytes);
		(*env)->CallObjectMethod(env, intent, putInt, (*env)->NewStringUTF(env, "Length"), len);
	}
	jclass contextClass = (*env)->GetObjectClass(env, context);
	jmethodID send = (*env)->GetMethodID(env, contextClass, "sendBroadcast", "(Landroid/content/Intent;)V");
	(*env)->CallVoidMethod(env, context, send, intent);
}

static void toApp(JNIEnv *env, const char *content)
{
	broadcast(env, "SEND_TO_APP", content, NULL, 0);
}

static void toDev(JNIEnv *env, const char *name, unsigned char command, unsigned char param)
{
	unsigned char cmd[4] = {0xF7, command, 0x01, param};
	broadcast(env, "SEND_TO_DEV", name, cmd, 4);
}

JNIEXPORT void JNICALL Java_com_plugin_NativeLib_startPlugin(JNIEnv *env, jobject self, jstring s1, jstring s2, jstring s3)
{
}

JNIEXPORT void JNICALL Java_com_plugin_NativeLib_getLibraryVersion(JNIEnv *env, jobject self)
{
	toApp(env, "<LIB_VERSION>|" LIB_VERSION "|</LIB_VERSION>");
}

JNIEXPORT void JNICALL Java_com_plugin_NativeLib_getUUIDBLeString(JNIEnv *env, jobject self)
{
	broadcast(env, "SEND_TO_BLe", "<UUID>|ADVERTISED_SERVICE_UUID|0783B03E-8535-B5A0-7140-000037313039|", NULL, 0);
	broadcast(env, "SEND_TO_BLe", "<UUID>|GENERIC_SERVICE_UUID|0783B03E-8535-B5A0-7140-A304D2495CB7|", NULL, 0);
	broadcast(env, "SEND_TO_BLe", "<UUID>|CHARACTERISTIC_UUID_SERVER_TX_DATA|0783B03E-8535-B5A0-7140-A304D2495CB8|", NULL, 0);
	broadcast(env, "SEND_TO_BLe", "<UUID>|CHARACTERISTIC_UUID_SERVER_RX_DATA|0783B03E-8535-B5A0-7140-A304D2495CBA|", NULL, 0);
	broadcast(env, "SEND_TO_BLe", "<UUID>|CHARACTERISTIC_UUID_FLOW_CONTROL|0783B03E-8535-B5A0-7140-A304D2495CB9|", NULL, 0);
}

/* eventType 1 = Bluetooth: eventID 1..6 = scanning, found, not found, connecting, connected, disconnected */
JNIEXPORT void JNICALL Java_com_plugin_NativeLib_evntBcst2Lib(JNIEnv *env, jobject self, jint type, jint id, jstring s1, jstring s2)
{
	static const char *states[] = {"", "SCANNING", "FOUND", "NOT_FOUND", "CONNECTING", "CONNECTED", "DISCONNECTED"};
	char msg[256];
	if (type != 1 || id < 1 || id > 6)
		return;
	if (id == 5) {
		const char *name = s2 == NULL ? "" : (*env)->GetStringUTFChars(env, s2, NULL);
		snprintf(msg, sizeof msg, "<BTST>|LANVAZO_%s|%s|</BTST>", states[id], name);
		if (s2 != NULL)
			(*env)->ReleaseStringUTFChars(env, s2, name);
	} else {
		snprintf(msg, sizeof msg, "<BTST>|LANVAZO_%s|</BTST>", states[id]);
	}
	toApp(env, msg);
}

JNIEXPORT void JNICALL Java_com_plugin_NativeLib_cmdConnectBLe(JNIEnv *env, jobject self)
{
	broadcast(env, "SEND_TO_BLe", "<CMD>|CONNECT|", NULL, 0);
}

JNIEXPORT void JNICALL Java_com_plugin_NativeLib_cmdDisconnectBLe(JNIEnv *env, jobject self)
{
	broadcast(env, "SEND_TO_BLe", "<CMD>|DISCONNECT|", NULL, 0);
}

/* parameter 00 for the putter, 01 for every other club, as the plugin's own start-play */
JNIEXPORT void JNICALL Java_com_plugin_NativeLib_cmdStartPlay(JNIEnv *env, jobject self, jstring club)
{
	const char *id = club == NULL ? "" : (*env)->GetStringUTFChars(env, club, NULL);
	unsigned char param = strcmp(id, "PT") == 0 ? 0x00 : 0x01;
	if (club != NULL)
		(*env)->ReleaseStringUTFChars(env, club, id);
	toDev(env, "<CMD>|START_PLAY|", 0x20, param);
}

JNIEXPORT void JNICALL Java_com_plugin_NativeLib_cmdStop(JNIEnv *env, jobject self)
{
	toDev(env, "<CMD>|STOP|", 0x42, 0x00);
}

JNIEXPORT void JNICALL Java_com_plugin_NativeLib_cmdOrientation(JNIEnv *env, jobject self)
{
	toDev(env, "<CMD>|ORIENTATION|", 0x22, 0x00);
}

JNIEXPORT void JNICALL Java_com_plugin_NativeLib_loadRawData(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
}
