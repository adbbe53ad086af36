/* Stand-in for the app's native Vulkan frame processor (librs_migration_jni): no GPU here, so every call reports failure the way VulkanImageProcessor checks. */
#include <jni.h>

#define FN(name) JNICALL Java_com_wellania_timelapse_processor_VulkanImageProcessor_##name

JNIEXPORT jlong FN(initVulkanProcessor)(JNIEnv *env, jobject self, jobject assetManager) {
    return 0;
}

JNIEXPORT jboolean FN(configureInputAndOutputHardware)(JNIEnv *env, jobject self, jlong handle, jobject inputBuffer, jint numOfImages) {
    return JNI_FALSE;
}

JNIEXPORT jboolean FN(peak)(JNIEnv *env, jobject self, jlong handle, jint index) {
    return JNI_FALSE;
}

JNIEXPORT jobject FN(getOutputHardwareBuffer)(JNIEnv *env, jobject self, jlong handle, jint index) {
    return NULL;
}
