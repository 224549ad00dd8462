// taglib_wrap: the native side of NativeID3Parser, over TagLib.
#include <jni.h>
#include <string>

#include <taglib/commentsframe.h>
#include <taglib/id3v1tag.h>
#include <taglib/id3v2tag.h>
#include <taglib/mpegfile.h>
#include <taglib/textidentificationframe.h>

using namespace TagLib;

// Tag constants of NativeID3Parser.
enum { TagTitle, TagArtist, TagAlbum, TagComment, TagGenre, TagYear, TagTrack };

struct Callback {
    JNIEnv *env;
    jobject thiz;
    jmethodID method;

    void send(int tag, const std::string &bytes, bool utf8) {
        if (bytes.empty()) return;
        jbyteArray array = env->NewByteArray(bytes.size());
        env->SetByteArrayRegion(array, 0, bytes.size(), (const jbyte *) bytes.data());
        env->CallVoidMethod(thiz, method, tag, array, (jboolean) utf8);
        env->DeleteLocalRef(array);
    }

    // Text held as ISO-8859-1 goes as its raw bytes, to be decoded with the chosen charset.
    void sendText(int tag, const String &text, bool latin1) {
        send(tag, text.to8Bit(!latin1), !latin1);
    }

    void sendNumber(int tag, unsigned int number) {
        if (number > 0) send(tag, std::to_string(number), true);
    }
};

static bool isLatin1(ID3v2::Tag *tag, const char *id) {
    const ID3v2::FrameList &frames = tag->frameListMap()[id];
    if (frames.isEmpty()) return true;
    if (ID3v2::TextIdentificationFrame *text = dynamic_cast<ID3v2::TextIdentificationFrame *>(frames.front()))
        return text->textEncoding() == String::Latin1;
    if (ID3v2::CommentsFrame *comment = dynamic_cast<ID3v2::CommentsFrame *>(frames.front()))
        return comment->textEncoding() == String::Latin1;
    return true;
}

static String utf8String(JNIEnv *env, jbyteArray array) {
    if (array == NULL) return String();
    jsize length = env->GetArrayLength(array);
    std::string bytes(length, '\0');
    env->GetByteArrayRegion(array, 0, length, (jbyte *) &bytes[0]);
    return String(bytes, String::UTF8);
}

extern "C" {

JNIEXPORT jboolean JNICALL
Java_com_ixrevo_ID3Fixer_NativeID3Parser_hasNativeParser(JNIEnv *, jclass) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_ixrevo_ID3Fixer_NativeID3Parser_parseFile(JNIEnv *env, jobject thiz, jstring path) {
    const char *fileName = env->GetStringUTFChars(path, NULL);
    MPEG::File file(fileName, false);
    env->ReleaseStringUTFChars(path, fileName);
    if (!file.isValid()) return JNI_FALSE;

    Callback callback = { env, thiz,
        env->GetMethodID(env->GetObjectClass(thiz), "tagCallback", "(I[BZ)V") };
    if (file.hasID3v2Tag()) {
        ID3v2::Tag *tag = file.ID3v2Tag();
        callback.sendText(TagTitle, tag->title(), isLatin1(tag, "TIT2"));
        callback.sendText(TagArtist, tag->artist(), isLatin1(tag, "TPE1"));
        callback.sendText(TagAlbum, tag->album(), isLatin1(tag, "TALB"));
        callback.sendText(TagComment, tag->comment(), isLatin1(tag, "COMM"));
        callback.sendText(TagGenre, tag->genre(), isLatin1(tag, "TCON"));
        callback.sendNumber(TagYear, tag->year());
        callback.sendNumber(TagTrack, tag->track());
    } else if (file.hasID3v1Tag()) {
        ID3v1::Tag *tag = file.ID3v1Tag();
        callback.sendText(TagTitle, tag->title(), true);
        callback.sendText(TagArtist, tag->artist(), true);
        callback.sendText(TagAlbum, tag->album(), true);
        callback.sendText(TagComment, tag->comment(), true);
        callback.sendText(TagGenre, tag->genre(), true);
        callback.sendNumber(TagYear, tag->year());
        callback.sendNumber(TagTrack, tag->track());
    }
    return JNI_TRUE;
}

// Writes the fields as a Unicode ID3v2 tag and drops the ID3v1 tag, which can't hold them.
JNIEXPORT jboolean JNICALL
Java_com_ixrevo_ID3Fixer_NativeID3Parser_saveFile(JNIEnv *env, jclass, jstring path,
        jbyteArray title, jbyteArray artist, jbyteArray album, jbyteArray comment,
        jbyteArray genre, jint year, jint track) {
    const char *fileName = env->GetStringUTFChars(path, NULL);
    MPEG::File file(fileName, false);
    env->ReleaseStringUTFChars(path, fileName);
    if (!file.isValid()) return JNI_FALSE;

    ID3v2::Tag *tag = file.ID3v2Tag(true);
    const char *ids[] = { "TIT2", "TPE1", "TALB", "COMM", "TCON", "TDRC", "TYER", "TRCK" };
    for (const char *id : ids) tag->removeFrames(id);
    tag->setTitle(utf8String(env, title));
    tag->setArtist(utf8String(env, artist));
    tag->setAlbum(utf8String(env, album));
    tag->setComment(utf8String(env, comment));
    tag->setGenre(utf8String(env, genre));
    tag->setYear(year > 0 ? year : 0);
    tag->setTrack(track > 0 ? track : 0);
    // Even text that ISO-8859-1 could hold is written as UTF-8, so that no charset garbles it.
    for (const char *id : ids) {
        const ID3v2::FrameList &frames = tag->frameListMap()[id];
        for (ID3v2::FrameList::ConstIterator it = frames.begin(); it != frames.end(); ++it) {
            if (ID3v2::TextIdentificationFrame *text = dynamic_cast<ID3v2::TextIdentificationFrame *>(*it))
                text->setTextEncoding(String::UTF8);
            else if (ID3v2::CommentsFrame *comment = dynamic_cast<ID3v2::CommentsFrame *>(*it))
                comment->setTextEncoding(String::UTF8);
        }
    }
    return file.save(MPEG::File::ID3v2, File::StripOthers, ID3v2::v4, File::DoNotDuplicate)
            ? JNI_TRUE : JNI_FALSE;
}

}
