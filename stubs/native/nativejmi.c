/*
 * Stand-in for the host's native side of com.mathworks.jmi.NativeMatlab: each native method that
 * the library reaches calls the static method of host.Host that does its work. An exception that
 * the Java side throws stays pending, so it reaches the caller of the native method.
 */
#include <jni.h>

#define NM(name) JNICALL Java_com_mathworks_jmi_NativeMatlab_##name
#define HOST(kind, name, sig, ...) \
    (*env)->CallStatic##kind##Method(env, host(env), \
        (*env)->GetStaticMethodID(env, host(env), name, sig), ##__VA_ARGS__)

static jclass host(JNIEnv *env)
{
    return (*env)->FindClass(env, "host/Host");
}

JNIEXPORT void NM(NativeWaitForDistributorMessages)(JNIEnv *env, jclass c)
{
    HOST(Void, "waitForDistributorMessages", "()V");
}

JNIEXPORT jlong NM(NativeRetrieveMCRID)(JNIEnv *env, jclass c)
{
    return HOST(Long, "mcrId", "()J");
}

JNIEXPORT void NM(PostMatlabMessage)(JNIEnv *env, jobject self, jobject msg, jlong id)
{
    HOST(Void, "postMessage", "(Ljava/lang/Object;)V", msg);
}

JNIEXPORT jobject NM(SendMatlabMessage)(JNIEnv *env, jobject self, jobject msg)
{
    return HOST(Object, "sendMessage", "(Ljava/lang/Object;)Ljava/lang/Object;", msg);
}

JNIEXPORT jboolean NM(NativeIsMatlabThread)(JNIEnv *env, jclass c)
{
    return HOST(Boolean, "isHostThread", "()Z");
}

JNIEXPORT void NM(RestoreMatlabWindows)(JNIEnv *env, jclass c)
{
    HOST(Void, "setWindowsEnabled", "(Z)V", JNI_TRUE);
}

JNIEXPORT void NM(DisableMatlabWindows)(JNIEnv *env, jclass c)
{
    HOST(Void, "setWindowsEnabled", "(Z)V", JNI_FALSE);
}

JNIEXPORT void NM(NativeLabCmdWinSetup)(JNIEnv *env, jclass c, jobject out, jobject err)
{
    HOST(Void, "setCommandWindowWriters", "(Ljava/io/Writer;Ljava/io/Writer;)V", out, err);
}

JNIEXPORT void NM(NativeLabCmdWinRemove)(JNIEnv *env, jclass c)
{
    HOST(Void, "setCommandWindowWriters", "(Ljava/io/Writer;Ljava/io/Writer;)V", NULL, NULL);
}

JNIEXPORT jboolean NM(ProcessExposeEvents)(JNIEnv *env, jclass c)
{
    return HOST(Boolean, "processSystemEvents", "()Z");
}

JNIEXPORT jboolean NM(ProcessPendingEvents)(JNIEnv *env, jclass c)
{
    return HOST(Boolean, "processPendingEvents", "()Z");
}

JNIEXPORT jboolean NM(ProcessSynchronousSystemEvents)(JNIEnv *env, jclass c)
{
    return HOST(Boolean, "processSystemEvents", "()Z");
}

JNIEXPORT jboolean NM(UseJava)(JNIEnv *env, jclass c, jint subsystem)
{
    return HOST(Boolean, "useJava", "(I)Z", subsystem);
}

JNIEXPORT jboolean NM(DesktopRequestedAtStartup)(JNIEnv *env, jclass c)
{
    return HOST(Boolean, "desktopRequested", "()Z");
}

JNIEXPORT jint NM(PlatformIndex)(JNIEnv *env, jclass c, jlong checksum)
{
    return HOST(Int, "platformIndex", "()I");
}

JNIEXPORT jstring NM(GetMatlabVersion_1)(JNIEnv *env, jclass c)
{
    return HOST(Object, "version", "()Ljava/lang/String;");
}

JNIEXPORT void NM(NativeDisplayAboutBox)(JNIEnv *env, jclass c, jlong id)
{
    HOST(Void, "aboutBox", "(J)V", id);
}

JNIEXPORT jboolean NM(PostUserEventToMatlab)(JNIEnv *env, jclass c, jint type, jlong handle)
{
    return HOST(Boolean, "postUserEvent", "(IJ)Z", type, handle);
}

JNIEXPORT void NM(NativeReleaseDeletedDirFromPath)(JNIEnv *env, jclass c, jstring dir)
{
    HOST(Void, "releaseDir", "(Ljava/lang/String;)V", dir);
}

JNIEXPORT void NM(NativeHideSplashScreen)(JNIEnv *env, jclass c)
{
    HOST(Void, "hideSplashScreen", "()V");
}

JNIEXPORT void NM(NativeTic)(JNIEnv *env, jclass c)
{
    HOST(Void, "tic", "()V");
}

JNIEXPORT void NM(NativeToc)(JNIEnv *env, jclass c, jstring label)
{
    HOST(Void, "toc", "(Ljava/lang/String;)V", label);
}

JNIEXPORT void NM(PostMatlabRunnable)(JNIEnv *env, jobject self, jlong id, jboolean ui)
{
    HOST(Void, "postRunnable", "(Z)V", ui);
}
