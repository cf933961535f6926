/*
 * Writes a small WebM stream into memory through MemoryWriter, in the order a reader meets it:
 * EBML header, raw segment header, info, tracks, then one cluster. The bytes go to a temporary
 * file that MatroskaFile reads back. The checks cover segment metadata, both tracks, and every
 * track 1 frame until getNextFrame returns null.
 */
package org.ebml.matroska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.ebml.Element;
import org.ebml.MasterElement;
import org.ebml.io.DataWriter;
import org.ebml.io.FileDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A WebM audio file written with the element classes and read back as the builder reads
 * audio files: title, duration, tracks, and the blocks of one track, key frames marked.
 */
public class MatroskaFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writtenWebmReadsBack() throws Exception {
		MemoryWriter out = new MemoryWriter();
		MasterElement ebml = new MasterElement(MatroskaDocTypes.EBML);
		ebml.addChildElement(Element.string(MatroskaDocTypes.DOC_TYPE, "webm"));
		ebml.writeElement(out);
		// segment of unknown size, as live recorders write it
		out.write(ByteBuffer.wrap(new byte[] { 0x18, 0x53, (byte) 0x80, 0x67,
				0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }));
		MasterElement info = new MasterElement(MatroskaDocTypes.INFO);
		// With 1,000,000 ns per tick, the cluster timecode and the block offsets below count in
		// milliseconds.
		info.addChildElement(Element.unsignedInteger(MatroskaDocTypes.TIMECODE_SCALE, 1000000));
		info.addChildElement(Element.floatingPoint(MatroskaDocTypes.DURATION, 2500.0));
		info.addChildElement(Element.string(MatroskaDocTypes.TITLE, "Psalm 23"));
		info.writeElement(out);

		MatroskaFileTracks tracks = new MatroskaFileTracks();
		tracks.addTrack(track(1, MatroskaFileTrack.TrackType.AUDIO, "A_OPUS", 48000f, 2));
		// A rate of 0 makes track() leave out the audio settings, which the null check on
		// list[1].getAudio() relies on.
		tracks.addTrack(track(2, MatroskaFileTrack.TrackType.SUBTITLE, "S_TEXT/UTF8", 0, 0));
		tracks.writeTracks(out);

		MasterElement cluster = new MasterElement(MatroskaDocTypes.CLUSTER);
		// Frame timecodes are this base plus each block's relative timecode, so 1000 + 20 gives
		// the 1020 checked below.
		cluster.addChildElement(Element.unsignedInteger(MatroskaDocTypes.TIMECODE, 1000));
		cluster.addChildElement(block(1, 0, new byte[] { 1, 2, 3 }));
		cluster.addChildElement(block(2, 5, new byte[] { 9 }));
		cluster.addChildElement(block(1, 20, new byte[] { 4, 5 }));
		// block groups: one without a reference block (a key frame), one that refers back
		MasterElement group = new MasterElement(MatroskaDocTypes.BLOCK_GROUP);
		// This uses the layout block() builds: 0x81 is 0x80 | 1 for track 1, then the 16-bit
		// relative timecode 0, 40, a flags byte of 0, and the payload 6.
		group.addChildElement(new Element(MatroskaDocTypes.BLOCK, new byte[] { (byte) 0x81, 0, 40, 0, 6 }));
		cluster.addChildElement(group);
		group = new MasterElement(MatroskaDocTypes.BLOCK_GROUP);
		group.addChildElement(new Element(MatroskaDocTypes.BLOCK, new byte[] { (byte) 0x81, 0, 60, 0, 7 }));
		// A one-byte signed ReferenceBlock of -20; with it present, the frame at 1000 + 60 is read
		// as not a key frame.
		group.addChildElement(new Element(MatroskaDocTypes.REFERENCE_BLOCK, new byte[] { (byte) -20 }));
		cluster.addChildElement(group);
		cluster.writeElement(out);

		File file = folder.newFile("audio.webm");
		// MatroskaFile reads through FileDataSource, which takes a path, so the memory image is
		// saved to disk first.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(out.toByteArray());
		}

		MatroskaFile webm = new MatroskaFile(new FileDataSource(file.getPath()));
		webm.readFile();
		assertEquals("Psalm 23", webm.getSegmentTitle());
		assertEquals(2500, (int) webm.getDuration());
		MatroskaFileTrack[] list = webm.getTrackList();
		assertEquals(2, list.length);
		assertEquals(MatroskaFileTrack.TrackType.AUDIO, list[0].getTrackType());
		assertEquals("A_OPUS", list[0].getCodecID());
		assertEquals(48000f, list[0].getAudio().getSamplingFrequency(), 0.1f);
		assertEquals(2, list[0].getAudio().getChannels());
		assertEquals(MatroskaFileTrack.TrackType.SUBTITLE, list[1].getTrackType());
		assertNull(list[1].getAudio());

		// Track 1 frames come back in cluster order: simple blocks at offsets 0 and 20, then the
		// two block groups at 40 and 60; the track 2 block at 5 is passed over.
		MatroskaFileFrame frame = webm.getNextFrame(1);
		assertEquals(1000, frame.getTimecode());
		// The backing array has to be exactly the payload, with no block header bytes left in it.
		assertArrayEquals(new byte[] { 1, 2, 3 }, frame.getData().array());
		frame = webm.getNextFrame(1);
		assertEquals(1020, frame.getTimecode());
		assertEquals(2, frame.getData().capacity());
		assertTrue(frame.isKeyFrame());
		frame = webm.getNextFrame(1);
		assertArrayEquals(new byte[] { 6 }, frame.getData().array());
		assertTrue(frame.isKeyFrame());
		frame = webm.getNextFrame(1);
		assertEquals(1060, frame.getTimecode());
		assertFalse(frame.isKeyFrame());
		assertNull(webm.getNextFrame(1));
	}

	private static MatroskaFileTrack track(int no, MatroskaFileTrack.TrackType type, String codec, float rate, int channels) {
		MatroskaFileTrack track = new MatroskaFileTrack();
		track.setTrackNo(no);
		track.setTrackUID(100 + no);
		track.setTrackType(type);
		track.setCodecID(codec);
		if (rate > 0) {
			MatroskaFileTrack.MatroskaAudioTrack audio = new MatroskaFileTrack.MatroskaAudioTrack();
			audio.setSamplingFrequency(rate);
			audio.setChannels(channels);
			track.setAudio(audio);
		}
		return track;
	}

	private static Element block(int trackNo, int relativeTimecode, byte[] payload) {
		ByteBuffer buf = ByteBuffer.allocate(4 + payload.length);
		// The track number is one byte of 0x80 | trackNo, so it fits only numbers up to 127. Then
		// comes a big-endian 16-bit relative timecode, which wraps outside the short range. The
		// 0x80 flags byte marks a key frame, and the payload follows.
		buf.put((byte) (0x80 | trackNo)).putShort((short) relativeTimecode).put((byte) 0x80).put(payload);
		return new Element(MatroskaDocTypes.SIMPLE_BLOCK, buf.array());
	}

	/** A seekable writer into memory. */
	private static class MemoryWriter implements DataWriter {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		@Override
		public int write(ByteBuffer buf) {
			// Takes all remaining bytes, leaving the buffer's position at its limit, and reports
			// their count as written.
			int n = buf.remaining();
			byte[] data = new byte[n];
			buf.get(data);
			bytes.write(data, 0, n);
			return n;
		}

		@Override
		public long getFilePointer() {
			return bytes.size();
		}

		@Override
		public void seek(long pos) {
			// Any seek throws, so this writer serves only writes that append in order.
			throw new UnsupportedOperationException();
		}

		byte[] toByteArray() {
			return bytes.toByteArray();
		}
	}
}
