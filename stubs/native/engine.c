/*
 * Stand-in for the game's native engine (libspark2.so): it exports the natives that the Java side
 * calls back into, and logs each call it receives, with its arguments, through android.util.Log.
 */
#include <jni.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    if (info == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "Engine: %s\n", message);
        return;
    }
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, message));
}

static void engine_log_string(JNIEnv *env, const char *format, jstring value, int number)
{
    char message[4096];
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(message, sizeof message, format, text ? text : "(null)", number);
    if (text) {
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    engine_log(env, message);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    engine_log(env, "engine stand-in loaded");
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_org_calranor_geea_spark2_HasOfferJava_onInitFinish(JNIEnv *env, jclass cls)
{
    engine_log(env, "HasOfferJava.onInitFinish()");
}

JNIEXPORT void JNICALL Java_org_calranor_geea_spark2_HasOfferJava_onGoogleAdvertisingIdReceived(JNIEnv *env, jclass cls, jstring googleAdId)
{
    engine_log_string(env, "HasOfferJava.onGoogleAdvertisingIdReceived(%s)", googleAdId, 0);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_communication_serverPN_MsdkGcmReceiver_PushNotificationCallback(JNIEnv *env, jclass cls, jstring jsonstring, jint iPushId)
{
    engine_log_string(env, "MsdkGcmReceiver.PushNotificationCallback(%s, %d)", jsonstring, iPushId);
}
