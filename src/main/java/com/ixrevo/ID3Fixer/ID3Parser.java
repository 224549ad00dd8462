package com.ixrevo.ID3Fixer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;

/**
 * The tag of one file, read through the native parser and decoded with the given charset. Absent
 * text fields are "" and an absent track is 0.
 */
public class ID3Parser {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public String title = "";
	public String artist = "";
	public String album = "";
	public String comment = "";
	public String genre = "";
	public String year = "";
	public int track = 0;
	public boolean canWriteTag = false;
	// There is one tag writer, the native one.
	public boolean canWriteID3v2 = false;

	private String mPath;
	private NativeID3Parser mParser;

	public ID3Parser(String path, String charset) {
		mPath = path;
		mParser = new NativeID3Parser(charset);
		if (NativeID3Parser.hasNativeParserWrap() && mParser.parseFile(path)) {
			title = mParser.getTag(NativeID3Parser.TagTitle);
			artist = mParser.getTag(NativeID3Parser.TagArtist);
			album = mParser.getTag(NativeID3Parser.TagAlbum);
			comment = mParser.getTag(NativeID3Parser.TagComment);
			genre = mParser.getTag(NativeID3Parser.TagGenre);
			year = mParser.getTag(NativeID3Parser.TagYear);
			try {
				track = Integer.parseInt(mParser.getTag(NativeID3Parser.TagTrack));
			} catch (NumberFormatException e) {
			}
			canWriteTag = new File(path).canWrite();
		}
		canWriteID3v2 = canWriteTag;
	}

	public boolean WriteTag() {
		int year_value = 0;
		try {
			year_value = Integer.parseInt(year.trim());
		} catch (NumberFormatException e) {
		}
		return NativeID3Parser.saveFile(mPath, title.getBytes(UTF8), artist.getBytes(UTF8),
				album.getBytes(UTF8), comment.getBytes(UTF8), genre.getBytes(UTF8), year_value, track);
	}

	public boolean WriteID3v2() {
		return WriteTag();
	}

	public boolean IsUnknownEncoding() {
		return mParser.hasUnknownEncoding();
	}

	public byte[] GetTitleRawBytes() {
		return getRawBytes(NativeID3Parser.TagTitle);
	}

	public byte[] GetArtistRawBytes() {
		return getRawBytes(NativeID3Parser.TagArtist);
	}

	public byte[] GetAlbumRawBytes() {
		return getRawBytes(NativeID3Parser.TagAlbum);
	}

	/**
	 * The best charset for the raw title, artist and album together; "" when there is none.
	 */
	public String DetectEncoding() {
		byte[] bytes = getMajorRawBytes();
		return bytes.length > 0 && Utils.hasICUWrap() ? Utils.detectCharset(bytes) : "";
	}

	/**
	 * Every "<score>_<name>" for the raw title, artist and album together, best first; null when
	 * there is nothing to detect.
	 */
	public String[] DetectPossibleEncodings() {
		byte[] bytes = getMajorRawBytes();
		return bytes.length > 0 && Utils.hasICUWrap() ? Utils.detectPossibleCharsetsSorted(bytes) : null;
	}

	private byte[] getRawBytes(int tag) {
		byte[] bytes = mParser.getTagRaw(tag);
		return bytes != null ? bytes : new byte[0];
	}

	private byte[] getMajorRawBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int tag : new int[] {NativeID3Parser.TagTitle, NativeID3Parser.TagArtist, NativeID3Parser.TagAlbum}) {
			byte[] raw = getRawBytes(tag);
			bytes.write(raw, 0, raw.length);
		}
		return bytes.toByteArray();
	}
}
