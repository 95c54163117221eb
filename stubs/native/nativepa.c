/*
 * Stand-in for the host's event library: the host's name of each event type is the simple name of
 * the Java class that mirrors it.
 */
#include <jni.h>

static jstring typeName(JNIEnv *env, jclass event)
{
    jclass classClass = (*env)->GetObjectClass(env, event);
    jmethodID getSimpleName = (*env)->GetMethodID(env, classClass, "getSimpleName", "()Ljava/lang/String;");
    return (*env)->CallObjectMethod(env, event, getSimpleName);
}

JNIEXPORT jstring JNICALL Java_com_mathworks_jmi_diagnostic_IssuedWarningEvent_getEventType(JNIEnv *env, jclass c)
{
    return typeName(env, c);
}

JNIEXPORT jstring JNICALL Java_com_mathworks_jmi_mldisplay_VariableDisplayEvent_getEventType(JNIEnv *env, jclass c)
{
    return typeName(env, c);
}

JNIEXPORT jstring JNICALL Java_com_mathworks_jmi_typocorrection_TypoSuggestionEvent_getEventType(JNIEnv *env, jclass c)
{
    return typeName(env, c);
}
