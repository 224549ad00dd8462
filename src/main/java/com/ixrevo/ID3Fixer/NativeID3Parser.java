/*
 * Collects ID3 tag values through tagCallback, keyed by the Tag constants, both as raw bytes and
 * as text, and decodes non-UTF-8 values with the charset given to the constructor. getTag and
 * getTagRaw read the values back, and hasUnknownEncoding tells whether any value needed that
 * charset. The native methods come from the taglib_wrap library loaded in the static block, and
 * hasNativeParserWrap checks the load result before calling into it.
 */
package com.ixrevo.ID3Fixer;

import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;

// Wrapper for the native ID3 parser
public class NativeID3Parser {
	private final static String TAG = "ID3Fixer";
	
	/**
	 * Keys for both maps, and the values getTag and getTagRaw take.
	 */
	public static final int TagTitle = 0x00;
	public static final int TagArtist = 0x01;
	public static final int TagAlbum = 0x02;
	public static final int TagComment = 0x03;
	public static final int TagGenre = 0x04;
	public static final int TagYear = 0x05;
	public static final int TagTrack = 0x06;

	private SparseArray<String> mMetadataMap;
	private SparseArray<byte[]> mMetadataRawMap;
	private Charset mCharset;
	private CharsetDecoder mDecoder;
	private boolean mHasNonUtf8Data = false;
	public static boolean mNativeParserLoaded = false;

	public NativeID3Parser(String currentCharset) {
		Log.d(TAG,"current charset: "+currentCharset);
		try {
			// forName throws for unknown or illegal names and for null; UTF-8 is then used.
			mCharset = Charset.forName(currentCharset);
			mDecoder = mCharset.newDecoder();
		} catch (Exception e) {
			Log.d(TAG, "unsupported charset: "+currentCharset+", fallback to utf-8");
			mCharset = Charset.forName("UTF-8");
			mDecoder = mCharset.newDecoder();
		}
		mMetadataMap = new SparseArray<String>();
		mMetadataRawMap = new SparseArray<byte[]>();
	}

	public String getTag(int tagType) {
		// Returns an empty string when a tag never arrived or decoded to nothing.
		return mMetadataMap.get(tagType, "");
	}

	public byte[] getTagRaw(int tagType) {
		return mMetadataRawMap.get(tagType, null);
	}

	public void tagCallback(int tag, byte[] value, boolean utf8) {
		String stringValue = "";
		// Empty values leave no raw entry, so getTagRaw returns null for them.
		if (value.length > 0) {
			mMetadataRawMap.put(tag, value);
		}
		if (utf8) {
			// Decoded with the platform default charset, which is UTF-8 on Android; this branch
			// does not trim, unlike the other one.
			stringValue = new String(value);
		} else {
			mHasNonUtf8Data = true;
			try {
				// A fresh decoder keeps the REPORT action, so bad bytes throw and stringValue
				// stays "" rather than holding replacement characters; decode(ByteBuffer) resets
				// the decoder first, so it can be reused across calls.
				stringValue = mDecoder.decode(ByteBuffer.wrap(value)).toString().trim();
			} catch (MalformedInputException me) {
				Log.w(TAG, "Error when decoding string, error: " + me);
			} catch (CharacterCodingException ce) {
				Log.w(TAG, "Error when decoding string, error: " + ce);
			} catch (Exception e) {
				Log.w(TAG, "Error when decoding string, error: " + e);
			}
		}
		Log.d(TAG,"tag: "+tag+", value length: "+value.length+", utf8: "+utf8+", string: "+stringValue);
		// A later value for the same tag replaces an earlier one only when it is non-empty.
		if (stringValue.length() > 0) {
			mMetadataMap.put(tag, stringValue);
		}
	}
	
	public boolean hasUnknownEncoding() {
		return mHasNonUtf8Data;
	}

	public static boolean hasNativeParserWrap() {
		// A native method whose library did not load would throw UnsatisfiedLinkError, so the load
		// flag is checked first.
		return !mNativeParserLoaded ? false : hasNativeParser();
	}

	// library load part
	public static native boolean hasNativeParser();
	public static native boolean saveFile(String fileNamePath,
			byte[] title, byte[] artist, byte[] album, byte[] comment,
			byte[] genre, int year, int track);
	public native boolean parseFile(String fileNamePath);
    static {
		try {
			System.loadLibrary ( "taglib_wrap" );
			mNativeParserLoaded = true;
		} catch (Exception ex) {
            Log.w(TAG, "Failed to load native parser");
            mNativeParserLoaded = false;
        } catch (UnsatisfiedLinkError ulex) {
            Log.w(TAG, "Failed to load native parser");
            mNativeParserLoaded = false;
        }
    }
}
