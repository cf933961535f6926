/*
 * Parses a Matroska/WebM stream from a DataSource with its own EBML reader, where each element is
 * a variable-length id, a variable-length size and a body. readFile must run first: it checks the
 * EBML header, records where the segment ends, fills the Info and Tracks fields and stops at the
 * first cluster, saving that offset in framePosition. Each getNextFrame call seeks back to
 * framePosition, scans forward to the next block of the requested track, and saves the new
 * position, so all tracks share one cursor and blocks of other tracks that were passed over are
 * not returned to a later call. The cluster timecode and the current block group's bounds are kept
 * in fields between calls.
 */
package org.ebml.matroska;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.ebml.io.DataSource;

/**
 * Reads a Matroska/WebM file: readFile parses the header (segment info and tracks), then
 * getNextFrame walks the clusters block by block. A malformed file throws a RuntimeException;
 * a read error throws an UncheckedIOException.
 */
public class MatroskaFile {
	/**
	 * readVint returns at most 56 value bits otherwise, so -1 can never be a real size.
	 */
	private static final long UNKNOWN_SIZE = -1;

	private final DataSource source;
	private final List<MatroskaFileTrack> tracks = new ArrayList<>();
	/**
	 * Nanoseconds per timecode tick when Info has no TimecodeScale, which makes block timecodes
	 * milliseconds.
	 */
	private long timecodeScale = 1000000;
	/**
	 * Raw Duration in ticks; getDuration scales it.
	 */
	private double duration;
	private String segmentTitle;
	/**
	 * Absolute offset where the segment body ends; every scan stops there.
	 */
	private long segmentEnd;
	/**
	 * Stays -1 until readFile reaches a cluster; getNextFrame returns null while it is negative.
	 */
	private long framePosition = -1;
	/**
	 * Timecode of the cluster being read; readBlock adds each block's relative offset to it.
	 */
	private long clusterTimecode;
	/**
	 * Body bounds of the latest BlockGroup, read back by hasReferenceBlock.
	 */
	private long blockGroupStart;
	private long blockGroupEnd;

	public MatroskaFile(DataSource source) {
		this.source = source;
	}

	/**
	 * Reads the EBML header, then the segment's Info and Tracks, stopping at the first cluster.
	 */
	public void readFile() {
		try {
			// Always parses from offset 0, wherever the source was left.
			source.seek(0);
			long id = readId();
			if (id != MatroskaDocTypes.EBML) {
				throw new IllegalStateException("Not an EBML file");
			}
			// Only the header's id is checked; its body, DocType included, is skipped.
			skip(readSize());
			if (readId() != MatroskaDocTypes.SEGMENT) {
				throw new IllegalStateException("No Matroska segment");
			}
			long size = readSize();
			// A segment of unknown size is taken to run to the end of the source.
			segmentEnd = (size == UNKNOWN_SIZE) ? source.length() : source.getFilePointer() + size;
			while (source.getFilePointer() < segmentEnd) {
				// Taken before the id, so framePosition points at the cluster's own header and
				// getNextFrame enters the cluster by reading it again.
				long elemStart = source.getFilePointer();
				id = readId();
				size = readSize();
				if (id == MatroskaDocTypes.CLUSTER) {
					framePosition = elemStart;
					break;
				}
				if (size == UNKNOWN_SIZE) {
					throw new IllegalStateException("Unknown size for element " + Long.toHexString(id));
				}
				long end = source.getFilePointer() + size;
				if (id == MatroskaDocTypes.INFO) {
					readInfo(end);
				} else if (id == MatroskaDocTypes.TRACKS) {
					readTracks(end);
				}
				// Seeking to the recorded end after readInfo or readTracks lands on the next
				// sibling even if a sub-parser stopped short of the end or passed it.
				source.seek(end);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void readInfo(long end) throws IOException {
		while (source.getFilePointer() < end) {
			long id = readId();
			// Cast to int, because the primitive readers take an int length.
			int size = (int) readSize();
			if (id == MatroskaDocTypes.TIMECODE_SCALE) {
				timecodeScale = readUnsigned(size);
			} else if (id == MatroskaDocTypes.DURATION) {
				duration = readFloat(size);
			} else if (id == MatroskaDocTypes.TITLE) {
				segmentTitle = readString(size);
			} else {
				skip(size);
			}
		}
	}

	private void readTracks(long end) throws IOException {
		while (source.getFilePointer() < end) {
			long id = readId();
			long size = readSize();
			if (id == MatroskaDocTypes.TRACK_ENTRY) {
				// readTrackEntry is given the child's end so it reads exactly that entry's body.
				tracks.add(readTrackEntry(source.getFilePointer() + size));
			} else {
				skip(size);
			}
		}
	}

	private MatroskaFileTrack readTrackEntry(long end) throws IOException {
		MatroskaFileTrack track = new MatroskaFileTrack();
		while (source.getFilePointer() < end) {
			long id = readId();
			int size = (int) readSize();
			if (id == MatroskaDocTypes.TRACK_NUMBER) {
				// Track numbers are cast to int; a TrackEntry without one keeps the track's
				// default.
				track.setTrackNo((int) readUnsigned(size));
			} else if (id == MatroskaDocTypes.TRACK_UID) {
				track.setTrackUID(readUnsigned(size));
			} else if (id == MatroskaDocTypes.TRACK_TYPE) {
				track.setTrackType(MatroskaFileTrack.TrackType.fromType(readUnsigned(size)));
			} else if (id == MatroskaDocTypes.CODEC_ID) {
				track.setCodecID(readString(size));
			} else if (id == MatroskaDocTypes.NAME) {
				track.setName(readString(size));
			} else if (id == MatroskaDocTypes.LANGUAGE) {
				track.setLanguage(readString(size));
			} else if (id == MatroskaDocTypes.AUDIO) {
				track.setAudio(readAudio(source.getFilePointer() + size));
			} else {
				skip(size);
			}
		}
		return track;
	}

	private MatroskaFileTrack.MatroskaAudioTrack readAudio(long end) throws IOException {
		MatroskaFileTrack.MatroskaAudioTrack audio = new MatroskaFileTrack.MatroskaAudioTrack();
		while (source.getFilePointer() < end) {
			long id = readId();
			int size = (int) readSize();
			if (id == MatroskaDocTypes.SAMPLING_FREQUENCY) {
				// readFloat returns a double; the audio track stores a float.
				audio.setSamplingFrequency((float) readFloat(size));
			} else if (id == MatroskaDocTypes.CHANNELS) {
				audio.setChannels((int) readUnsigned(size));
			} else {
				skip(size);
			}
		}
		return audio;
	}

	public MatroskaFileTrack[] getTrackList() {
		// A new array on each call, so callers cannot change the parsed list.
		return tracks.toArray(new MatroskaFileTrack[0]);
	}

	/** The segment title, or null when the file has none. */
	public String getSegmentTitle() {
		return segmentTitle;
	}

	/** The duration in milliseconds. */
	public double getDuration() {
		// Ticks times nanoseconds per tick, over 1,000,000 ns per ms; e.g. Duration 5000.0 at the
		// default scale gives 5000 ms, and at scale 500000 gives 2500 ms.
		return duration * timecodeScale / 1000000.0;
	}

	public long getTimecodeScale() {
		return timecodeScale;
	}

	/**
	 * The next block of the given track after the last one returned, or null at the end of the
	 * segment. Clusters and block groups are entered whatever their size, so clusters of
	 * unknown size (live recordings) are read too. The frame data is the block payload after
	 * its header.
	 */
	public MatroskaFileFrame getNextFrame(int trackNo) {
		if (framePosition < 0) {
			return null;
		}
		try {
			// Every call restarts from the saved offset, because readBlock and hasReferenceBlock
			// move the pointer.
			source.seek(framePosition);
			MatroskaFileFrame result = null;
			while (result == null && source.getFilePointer() < segmentEnd) {
				long id = readId();
				long size = readSize();
				if (id == MatroskaDocTypes.BLOCK_GROUP) {
					// Recorded before entering, since the group's blocks are read as if they were
					// siblings.
					blockGroupStart = source.getFilePointer();
					blockGroupEnd = blockGroupStart + size;
				}
				if (id == MatroskaDocTypes.CLUSTER || id == MatroskaDocTypes.BLOCK_GROUP) {
					// Containers are entered by reading their first child next rather than
					// skipping their body, so their size is never used.
					continue;
				}
				// Any other element must be skipped by size, which an unknown size does not allow.
				if (size == UNKNOWN_SIZE) {
					throw new IllegalStateException("Unknown size for element " + Long.toHexString(id));
				}
				if (id == MatroskaDocTypes.TIMECODE) {
					clusterTimecode = readUnsigned((int) size);
				} else if (id == MatroskaDocTypes.SIMPLE_BLOCK || id == MatroskaDocTypes.BLOCK) {
					long end = source.getFilePointer() + size;
					MatroskaFileFrame frame = readBlock(end, id == MatroskaDocTypes.SIMPLE_BLOCK);
					// Blocks of other tracks are read in full and dropped.
					if (frame.getTrackNo() == trackNo) {
						result = frame;
					}
					// hasReferenceBlock may have moved the pointer back into the group, so this
					// returns to the block's end.
					source.seek(end);
				} else {
					skip(size);
				}
			}
			// Saved whether or not a frame was found; once the segment end is reached, later calls
			// skip the loop and return null.
			framePosition = source.getFilePointer();
			return result;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private MatroskaFileFrame readBlock(long end, boolean simpleBlock) throws IOException {
		MatroskaFileFrame frame = new MatroskaFileFrame();
		// The track number is a vint with the marker removed; e.g. byte 0x81 gives track 1.
		frame.setTrackNo((int) readVint(false));
		// Big-endian signed 16-bit offset; the short cast keeps the sign, so bytes 0xFF 0xFE give
		// -2.
		short relative = (short) ((readByte() << 8) | readByte());
		int flags = readByte();
		frame.setTimecode(clusterTimecode + relative);
		// Everything after the 4-byte header (for a one-byte track number) up to the block end is
		// the payload.
		byte[] payload = new byte[(int) (end - source.getFilePointer())];
		readFully(payload);
		frame.setData(ByteBuffer.wrap(payload));
		// A block in a block group is a key frame when its group holds no reference block.
		frame.setKeyFrame(simpleBlock ? (flags & 0x80) != 0 : !hasReferenceBlock());
		return frame;
	}

	/** True when the current block group holds a ReferenceBlock. */
	private boolean hasReferenceBlock() throws IOException {
		// Scans the whole group from its start, since the ReferenceBlock may come before or after
		// the Block.
		source.seek(blockGroupStart);
		while (source.getFilePointer() < blockGroupEnd) {
			long id = readId();
			long size = readSize();
			if (id == MatroskaDocTypes.REFERENCE_BLOCK) {
				return true;
			}
			skip(size);
		}
		return false;
	}

	// -------------------------------------
	// EBML primitives
	// -------------------------------------

	private int readByte() throws IOException {
		// A -1 from the source becomes an exception, so callers never mistake it for a byte value.
		int b = source.read();
		if (b < 0) {
			throw new IllegalStateException("Unexpected end of file");
		}
		return b;
	}

	private void readFully(byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			// read may return fewer bytes than asked, hence the loop until the buffer is full.
			int n = source.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new IllegalStateException("Unexpected end of file");
			}
			off += n;
		}
	}

	/** An element id, marker bit kept (e.g. 0x1A45DFA3). */
	private long readId() throws IOException {
		return readVint(true);
	}

	/** An element size, or UNKNOWN_SIZE when all its value bits are set. */
	private long readSize() throws IOException {
		return readVint(false);
	}

	private long readVint(boolean keepMarker) throws IOException {
		// The count of leading zero bits in the first byte gives the length; e.g. 0x1A (0001 1010)
		// has its first 1 at the fourth bit, so len is 4.
		int first = readByte();
		int len = 1;
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0) {
			len++;
		}
		// A first byte of 0 has no marker bit within 8 positions.
		if (len > 8) {
			throw new IllegalStateException("Invalid EBML variable-length integer");
		}
		// For sizes the mask 0xFF >> len clears the marker; e.g. 0x1A with len 4 leaves 0x0A.
		long value = keepMarker ? first : (first & (0xFF >> len));
		// Detects value bits that are all ones; e.g. the single byte 0xFF leaves 0x7F, equal to
		// 0xFF >> 1, so it reads as unknown size.
		boolean allOnes = value == (0xFF >> len);
		for (int i = 1; i < len; i++) {
			int b = readByte();
			allOnes &= (b == 0xFF);
			value = (value << 8) | b;
		}
		// Only sizes may be unknown; ids are returned as read.
		return (!keepMarker && allOnes) ? UNKNOWN_SIZE : value;
	}

	private long readUnsigned(int size) throws IOException {
		// Big-endian; a size of 0 yields 0.
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | readByte();
		}
		return value;
	}

	private double readFloat(int size) throws IOException {
		long bits = readUnsigned(size);
		// A 4-byte body is a float and any other length is taken as a double; e.g. 0x42C80000 as 4
		// bytes gives 100.0.
		return (size == 4) ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
	}

	private String readString(int size) throws IOException {
		byte[] buf = new byte[size];
		readFully(buf);
		int len = 0;
		// The string ends at the first NUL byte, so padding after it is dropped.
		while (len < size && buf[len] != 0) {
			len++;
		}
		return new String(buf, 0, len, StandardCharsets.UTF_8);
	}

	private void skip(long size) throws IOException {
		// Moves the pointer by size bytes without reading them.
		source.seek(source.getFilePointer() + size);
	}
}
