// icu_wrap: Utils' charset detection, over ICU4C's charset detector.
#include <jni.h>
#include <string>
#include <vector>

#include <unicode/ucsdet.h>

// Holds the bytes for as long as the detector reads them.
struct Detector {
    std::vector<char> bytes;
    UErrorCode status;
    UCharsetDetector *detector;

    Detector(JNIEnv *env, jbyteArray src) : bytes(env->GetArrayLength(src)), status(U_ZERO_ERROR) {
        env->GetByteArrayRegion(src, 0, bytes.size(), (jbyte *) bytes.data());
        detector = ucsdet_open(&status);
        ucsdet_setText(detector, bytes.data(), bytes.size(), &status);
    }

    ~Detector() { ucsdet_close(detector); }
};

extern "C" {

JNIEXPORT jboolean JNICALL
Java_com_ixrevo_ID3Fixer_Utils_hasICU(JNIEnv *, jclass) {
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_com_ixrevo_ID3Fixer_Utils_detectCharset(JNIEnv *env, jclass, jbyteArray src) {
    Detector d(env, src);
    const UCharsetMatch *match = ucsdet_detect(d.detector, &d.status);
    const char *name = match != NULL && U_SUCCESS(d.status) ? ucsdet_getName(match, &d.status) : NULL;
    return env->NewStringUTF(name != NULL && U_SUCCESS(d.status) ? name : "");
}

// Every match as "<confidence>_<name>".
JNIEXPORT jobjectArray JNICALL
Java_com_ixrevo_ID3Fixer_Utils_detectPossibleCharsets(JNIEnv *env, jclass, jbyteArray src) {
    Detector d(env, src);
    int32_t count = 0;
    const UCharsetMatch **matches = ucsdet_detectAll(d.detector, &count, &d.status);
    if (U_FAILURE(d.status)) count = 0;
    jobjectArray result = env->NewObjectArray(count, env->FindClass("java/lang/String"), NULL);
    for (int32_t i = 0; i < count; i++) {
        std::string entry = std::to_string(ucsdet_getConfidence(matches[i], &d.status)) + "_"
                + ucsdet_getName(matches[i], &d.status);
        jstring name = env->NewStringUTF(entry.c_str());
        env->SetObjectArrayElement(result, i, name);
        env->DeleteLocalRef(name);
    }
    return result;
}

}
