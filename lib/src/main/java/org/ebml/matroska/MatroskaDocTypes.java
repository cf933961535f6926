/*
 * Collects the EBML element ids as long constants, each written with its length-marker bits kept,
 * which is the form MatroskaFile.readId returns, so ids are compared with ==. A four-byte id such
 * as the EBML header and a one-byte id such as TrackEntry are compared the same way.
 * Tracks.getInstance builds a new master element carrying the Tracks id.
 */
package org.ebml.matroska;

import org.ebml.MasterElement;

/**
 * The Matroska/WebM element ids this package reads and writes.
 */
public final class MatroskaDocTypes {
	public static final long EBML = 0x1A45DFA3L;
	public static final long DOC_TYPE = 0x4282;
	public static final long SEGMENT = 0x18538067L;
	public static final long INFO = 0x1549A966L;
	public static final long TIMECODE_SCALE = 0x2AD7B1;
	public static final long DURATION = 0x4489;
	public static final long TITLE = 0x7BA9;
	public static final long TRACKS = 0x1654AE6BL;
	public static final long TRACK_ENTRY = 0xAE;
	public static final long TRACK_NUMBER = 0xD7;
	public static final long TRACK_UID = 0x73C5;
	public static final long TRACK_TYPE = 0x83;
	public static final long CODEC_ID = 0x86;
	public static final long NAME = 0x536E;
	public static final long LANGUAGE = 0x22B59C;
	public static final long AUDIO = 0xE1;
	public static final long SAMPLING_FREQUENCY = 0xB5;
	public static final long CHANNELS = 0x9F;
	public static final long CLUSTER = 0x1F43B675L;
	public static final long TIMECODE = 0xE7;
	public static final long SIMPLE_BLOCK = 0xA3;
	public static final long BLOCK_GROUP = 0xA0;
	public static final long BLOCK = 0xA1;
	public static final long REFERENCE_BLOCK = 0xFB;
	public static final long VOID = 0xEC;

	/**
	 * Only constants and a nested factory; no instances.
	 */
	private MatroskaDocTypes() {}

	/** The Tracks element. */
	public static final class Tracks {
		private Tracks() {}

		/**
		 * Each call returns a new element carrying the Tracks id.
		 */
		public static MasterElement getInstance() {
			return new MasterElement(TRACKS);
		}
	}
}
