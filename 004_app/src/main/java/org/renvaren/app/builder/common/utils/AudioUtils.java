package org.renvaren.app.builder.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.ebml.io.FileDataSource;
import org.ebml.matroska.MatroskaFile;
import org.ebml.matroska.MatroskaFileFrame;
import org.ebml.matroska.MatroskaFileTrack;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.tritonus.share.sampled.file.TAudioFileFormat;

/**
 * Static helpers that read duration and stream properties from audio files by extension. Reader
 * failures are printed to standard output and turned into 0, null or false rather than thrown.
 */
public class AudioUtils {
	
	/**
	 * Returns 0 when no reader could get a duration. Only mp3 gets a second reader; 3gp relies
	 * entirely on the external command, so a blank command gives 0 for 3gp.
	 */
	public static int getAudioFileDurationInMilliseconds(String filepath, String ffmpegCommand) {
		int duration = 0;
		String ext = StringUtils.getFilenameExt(filepath);
		if (ext.equalsIgnoreCase("mp3")) {
			// Prefer FFmpeg only when it reports a valid duration, with a fallback to JAudioTagger.
			duration = getFFmpegFileDurationInMilliseconds(filepath, ffmpegCommand);
			
			if (duration <= 0) {
				// Use JAudioTagger if FFmpeg fails or returns an invalid duration.
				duration = getMp3FileDurationInMilliseconds(filepath);
			}
		} else if (ext.equalsIgnoreCase("webm")) {
			duration = getWebmFileDurationInMilliseconds(filepath);
		} else if (ext.equalsIgnoreCase("wav")) {
			duration = getWavFileDurationInMilliseconds(filepath);
		} else if (ext.equalsIgnoreCase("3gp")) {
			duration = get3gpFileDurationInMilliseconds(filepath, ffmpegCommand);
		} else {
			duration = getGenericFileDurationInMilliseconds(filepath);
		}
		return duration;

	}
	
	/**
	 * Returns null for a blank path or any extension other than mp3, wav or webm, so callers must
	 * check for null.
	 */
	public static AudioFileProperties getAudioFileProperties(String filepath) {
		AudioFileProperties properties = null;
		if (StringUtils.isNotBlank(filepath)) {
			String ext = StringUtils.getFilenameExt(filepath);
			if (ext.equalsIgnoreCase("mp3")) {
				properties = getMp3FileProperties(filepath);
			} else if (ext.equalsIgnoreCase("wav")) {
				properties = getWavFileProperties(filepath);
			} else if (ext.equalsIgnoreCase("webm")) {
				properties = getWebmFileProperties(filepath);
			}
			
		}
		return properties;
	}
	
	/**
	 * A null result means the WAV duration could not be read or was 0; only the duration is filled
	 * in.
	 */
	public static AudioFileProperties getWavFileProperties(String filepath) {
		AudioFileProperties properties = null;
		int duration = getWavFileDurationInMilliseconds(filepath);
		if (duration > 0) {
			properties = new AudioFileProperties();
			properties.setDurationMs(duration);
		}
		return properties;
	}
	
	public static AudioFileProperties getWebmFileProperties(String filepath) {
		AudioFileProperties properties = null;
		
		// The file is parsed here and parsed again by getWebmFileDurationInMilliseconds, so each
		// call reads the file twice.
		if (FileUtils.fileExists(filepath)) {
			try (FileDataSource dataSource = new FileDataSource(filepath)) {
				MatroskaFile matroskaFile = new MatroskaFile(dataSource);
				matroskaFile.readFile();
				
				// From here on properties is non-null even if no duration is found, unlike the WAV
				// and MP3 variants.
				properties = new AudioFileProperties();
				int duration = getWebmFileDurationInMilliseconds(filepath);
				if (duration > 0) {
					properties.setDurationMs(duration);
					
					// Compute average bitrate (kbps) if we have duration
					properties.setBitrateKbps(getAverageBitrateKbps(new File(filepath), duration));
				}
				
				String title = matroskaFile.getSegmentTitle();
				if (title != null) {
					properties.setTitle(title);
				}
				
				// Populate audio track-derived properties (e.g., sample rate, channel count, encoding)
				addWebmAudioTrackProperties(properties, matroskaFile);
			} catch (IOException e) {
				System.out.println("Failed reading file: " + filepath);
				e.printStackTrace();
			}
		}
		return properties;
	}
	
	/**
	  * Reads audio track properties from the {@link MatroskaFile} track list
	  * and updates the given {@link AudioFileProperties}, such as sample rate,
	  * channel count, and encoding.
	  *
	  * @param properties Audio file properties to populate
	  * @param matroskaFile Parsed Matroska file inspected for audio track metadata
	  */
	private static void addWebmAudioTrackProperties(AudioFileProperties properties, MatroskaFile matroskaFile) {
		MatroskaFileTrack[] tracks = matroskaFile.getTrackList();
		for (MatroskaFileTrack track : tracks) {
			if (track.getTrackType() != MatroskaFileTrack.TrackType.AUDIO) {
				continue;
			}

			MatroskaFileTrack.MatroskaAudioTrack audioTrack = track.getAudio();
			if (audioTrack != null) {
				properties.setSampleRateHz(audioTrack.getSamplingFrequency());
				properties.setChannels(audioTrack.getChannels());
			}

			properties.setEncoding(getWebmEncodingName(track.getCodecID()));
			break;
		}
	}
	
	/**
	  * Converts a WebM/Matroska codec ID into a human-friendly encoding name.
	  *
	  * @param codecId Matroska codec identifier reported by the audio track
	  * @return Readable encoding name for common codecs, or the original codec ID when unknown
	  */
	private static String getWebmEncodingName(String codecId) {
		// Any codec other than Opus or Vorbis is returned unchanged, which may be null.
		String encoding = codecId;
		if ("A_OPUS".equals(codecId)) {
			encoding = "Opus";
		} else if ("A_VORBIS".equals(codecId)) {
			encoding = "Vorbis";
		}
		return encoding;
	}

	
	/**
	  * Estimates the average bitrate in kilobits per second for a media file using
	  * its size and duration.
	  *
	  * @param audioFile Media file to inspect
	  * @param durationMs Duration of the media file in milliseconds
	  * @return Average bitrate in kbps, or 0 when it cannot be calculated
	  */
	private static int getAverageBitrateKbps(File audioFile, int durationMs) {
		int kbps = 0;
		if (audioFile != null && audioFile.exists() && durationMs > 0) {
			// Bits per millisecond equals kilobits (1000 bits) per second
			kbps = (int)Math.round((audioFile.length() * 8.0) / durationMs);
		}
		return kbps;
	}


	public static int getGenericFileDurationInMilliseconds(String filepath) {
		File audioFile = new File(filepath);
		if (audioFile.exists()) {
			try {
				AudioFile f = AudioFileIO.read(audioFile);
				AudioHeader audioHeader = f.getAudioHeader();
				// getPreciseTrackLength is in seconds; 12.3456 s becomes 12346 ms after rounding.
				double trackLengthInMillesecond = audioHeader.getPreciseTrackLength() * 1000;
				return Math.round((float)trackLengthInMillesecond);
			} catch (Exception ex) {
				System.out.println("Failed reading file: " + filepath);
				ex.printStackTrace();
				return 0;
			}
		}
		return 0;
	}
	
	public static int getWebmFileDurationInMilliseconds(String filepath) {
		try (FileDataSource dataSource = new FileDataSource(filepath)) {
			MatroskaFile matroskaFile = new MatroskaFile(dataSource);
			matroskaFile.readFile();
			// The cast drops any fractional part of the duration.
			return (int)matroskaFile.getDuration();
		} catch (IOException e) {
			System.out.println("Failed reading file: " + filepath);
			e.printStackTrace();
		}
		return 0;
	}
	
	public interface DurationProcessor {
		public int parseDuration(String line);
	}
	
	/**
	 * Parses ffmpeg's "Duration: HH:MM:SS.cc," line. The text between the first ": " and the first
	 * comma must be a LocalTime string, or parse throws.
	 */
	public static class FFmpegDurationProcessor implements DurationProcessor {
		@Override
		public int parseDuration(String line) {
			int milliseconds = 0;
			if (line.contains("Duration: ")) {
				int posComma = line.indexOf(',');
				int posColon = line.indexOf(':');
				String duration = line.substring(posColon + 2, posComma);
				LocalTime time = LocalTime.parse(duration);
				int hour = time.getHour();
				int minute = time.getMinute();
				int second = time.getSecond();
				int milli = time.get(ChronoField.MILLI_OF_SECOND);
				
				// Example: 01:02:03.45 gives 450 + (3 + (2 + 60) × 60) × 1000 = 3,723,450 ms.
				milliseconds = milli + (second + (minute + hour * 60) * 60) * 1_000;
			}
			return milliseconds;
		}
	}
	
	public static class FFprobeDurationProcessor implements DurationProcessor {
		@Override
		public int parseDuration(String line) {
			int milliseconds = 0;
			float seconds = StringUtils.parseToFloat(line, Float.NaN);
			if (!Float.isNaN(seconds)) {
				 // The value is truncated toward zero, so 1.9996 s becomes 1999 ms.
				 milliseconds = (int)(seconds * 1000);
			}
			return milliseconds;
		}
	}
	
	public static AudioFileProperties getFFprobeAudioProperties(String filepath, String ffprobeCommand) {
		final AudioFileProperties properties = new AudioFileProperties();
		AudioFileProperties result = null;
		// Returns null for a blank command or when no positive sample_rate is reported, even if
		// other keys were parsed.
		if (StringUtils.isNotBlank(ffprobeCommand)) {
			String[] command = {
				ffprobeCommand,
				"-v", "error",
				"-select_streams", "a:0",
				"-show_entries", "stream=sample_rate,channels,bit_rate:format=bit_rate",
				"-of", "default=noprint_wrappers=1",
				filepath
			};
			
			FileUtils.executeCommand(command, null, new FileUtils.ExecuteCommandCallback() {
				@Override
				public void commandOutput(String line) {
					parseFFprobeAudioProperty(properties, line);
				}
				
				@Override
				public void commandErrorOutput(String line) {
				}
				
				@Override
				public void commandError(Exception e) {
				}
				
				@Override
				public void commandExit(int exitCode) {
				}
			});
			if (properties.getSampleRateHz() > 0) {
				result = properties;
			}
		}
		return result;
	}
	
	private static void parseFFprobeAudioProperty(AudioFileProperties properties, String line) {
		int separator = line.indexOf('=');
		if (separator > 0) {
			 String key = line.substring(0, separator).trim();
			 // Non-numeric values such as "N/A" become 0. That leaves a zero bit rate free to be
			 // replaced by a later line.
			 int value = StringUtils.parseToInt(line.substring(separator + 1).trim(), 0);
			 if (key.equals("sample_rate")) {
				 properties.setSampleRateHz(value);
			 } else if (key.equals("channels")) {
					properties.setChannels(value);
			 } else if (key.equals("bit_rate")) {
				 if (properties.getBitrateKbps() == 0) {
					// Converts bits per second to kbps with integer division: 127999 gives 127.
					properties.setBitrateKbps(value / 1000);
				 }
			 }
		}
	}
	
	public static int get3gpFileDurationInMilliseconds(String filepath, String ffmpegCommand) {
		return getFFmpegFileDurationInMilliseconds(filepath, ffmpegCommand);
	}
	
	public static int getFFmpegFileDurationInMilliseconds(String filepath, String ffmpegCommand) {
		if (StringUtils.isBlank(ffmpegCommand)) {
			return 0;
		}
		final int[] milliseconds = {0};
		// The choice of ffprobe-style arguments rests only on the command text containing
		// "ffprobe".
		boolean isFFprobe = ffmpegCommand.contains("ffprobe");
		
		String[] cmdFFmpeg = {
			ffmpegCommand,
			"-hide_banner",
			"-i",
			filepath,
			"-f",
			"null",
			"-"
		};
		String[] cmdFFprobe = {
			ffmpegCommand,
			"-v", "error",
			"-show_entries", "format=duration",
			"-of", "default=noprint_wrappers=1:nokey=1",
			filepath
		};
		
		String[] cmd = isFFprobe ? cmdFFprobe : cmdFFmpeg;
		final DurationProcessor dp = isFFprobe ? new FFprobeDurationProcessor() : new FFmpegDurationProcessor();
		
		// Every stdout and stderr line is added to the total. This relies on only one line
		// producing a nonzero duration; ffmpeg writes its Duration line to stderr.
		FileUtils.executeCommand(cmd, null, new FileUtils.ExecuteCommandCallback() {
				
				@Override
				public void commandOutput(String line) {
					milliseconds[0] += dp.parseDuration(line);
				}
				
				@Override
				public void commandErrorOutput(String line) {
					milliseconds[0] += dp.parseDuration(line);
				}
				
				@Override
				public void commandError(Exception e) {
				}
				
				@Override
				public void commandExit(int exitCode) {
				}
			});
		return milliseconds[0];
	}
	
	public static int getMp3FileDurationInMilliseconds(String filepath) {
		File audioFile = new File(filepath);
		if (audioFile.exists()) {
			try {
				MP3File f = (MP3File)AudioFileIO.read(audioFile);
				MP3AudioHeader audioHeader = f.getMP3AudioHeader();
				double trackLengthInMillesecond = audioHeader.getPreciseTrackLength() * 1000;
				return Math.round((float)trackLengthInMillesecond);
			} catch (Exception ex) {
				System.out.println("Failed reading file: " + filepath);
				ex.printStackTrace();
				return 0;
			}
		}
		return 0;
	}
	
	public static AudioFileProperties getMp3FileProperties(String filepath) {
		AudioFileProperties properties = null;
		File mp3File = new File(filepath);
		if (!mp3File.exists()) {
			return null;
		}
		try {
			AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(mp3File);
			if (fileFormat instanceof TAudioFileFormat) {
				Map<?, ?> properties2 = ((TAudioFileFormat)fileFormat).properties();
				
				properties = new AudioFileProperties();
				
				// total milliseconds
				Long microseconds = (Long)properties2.get("duration");
				// The "duration" property is in microseconds. The cast assumes it is present and a
				// Long; otherwise the exception is swallowed and properties may already be
				// non-null.
				properties.setDurationMs((int) (microseconds / 1000));
				int duration = getMp3FileDurationInMilliseconds(filepath);
				// The jaudiotagger value wins only when it is positive and differs by more than
				// 100 ms.
				if (duration > 0 && Math.abs(duration - properties.getDurationMs()) > 100) {
					properties.setDurationMs(duration);
				}
	
				String title = (String)properties2.get("title");
				properties.setTitle(title);
				
				String artist = (String)properties2.get("author");
				properties.setArtist(artist);
				
				String album = (String)properties2.get("album");
				properties.setAlbum(album);
			}
		} catch (Exception ex) {
		}
		return properties;
	}
	
	public static int getWavFileDurationInMilliseconds(String filepath) {
		int duration = 0;
		try {
			File audioFile = new File(filepath);

			try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(audioFile)) {
				AudioFormat format = audioInputStream.getFormat();

				long frames = audioInputStream.getFrameLength();
				// Example: 441,000 frames at 44,100 frames per second gives 10.0 s, which becomes
				// 10000 ms after truncation.
				double durationInSeconds = (frames+0.0) / format.getFrameRate();  
				duration = (int)(durationInSeconds * 1000);
			}
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Failed reading file: " + filepath);
			e.printStackTrace();
		}
		return duration;
	}
	
	/**
	 * Determine if any track of the WEBM file isn't an Opus audio track.
	 * 
	 * @param audioFilepath
	 * @return true if a track other than an Opus audio track is found
	 */
	public static boolean isInvalidWebm(String audioFilepath) {
		try (FileDataSource dataSource = new FileDataSource(audioFilepath)) {
			MatroskaFile matroskaFile = new MatroskaFile(dataSource);
			matroskaFile.readFile();
			
			MatroskaFileTrack tracks[] = matroskaFile.getTrackList();
			for (MatroskaFileTrack track : tracks) {
				// Any non-audio track or any non-Opus audio track makes the file invalid. An empty
				// track list or a read failure returns false.
				if (track.getTrackType() == MatroskaFileTrack.TrackType.AUDIO && track.getCodecID().equals("A_OPUS")) {
					continue;
				}
				return true;
			}
		} catch (RuntimeException re) {
			System.out.println("Failed reading file: " + audioFilepath + " (" + re.getMessage() + ")");
		} catch (IOException e) {
			System.out.println("Failed reading file: " + audioFilepath);
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean isVariableBitrate(File file) {
		String filepath = file.getName();
		String ext = StringUtils.getFilenameExt(filepath);
		if (ext.equalsIgnoreCase("mp3")) {
			return isMP3VariableBitrate(file);
		} else if (ext.equalsIgnoreCase("webm")) {
			try {
				// Try the block-size sampling first; fall back to a full scan when it is inconclusive
				Boolean isLikelyCbr = isLikelyConstantBitRateByBlockSizes(file, 200);
				if (isLikelyCbr != null) {
					return !isLikelyCbr.booleanValue();
				}
				return isWebmVariableBitrate(file);
			} catch (IOException e) {
				System.out.println("Failed reading file: " + filepath);
				e.printStackTrace();
			}
			// An IOException from sampling reports constant bit rate (false), not unknown.
			return false;
		}
		return false;
	}
	
	public static boolean isMP3VariableBitrate(File mp3File) {
		boolean isVBR = false;
		try {
			AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(mp3File);
			Map<String, Object> properties = fileFormat.properties();
			if (properties.containsKey("mp3.vbr")) {
				isVBR = (Boolean)properties.get("mp3.vbr");
			}
		} catch (Exception ex) {
			System.out.println("Failed reading file: " + mp3File.getAbsolutePath());
			ex.printStackTrace();
		}
		return isVBR;
	}
	
	private static class MatroskaStatistics {
		private int maxFrameBytes = 0;
		/**
		 * With no frames, min stays MAX_VALUE and max stays 0, so isVBR reports true.
		 */
		private int minFrameBytes = Integer.MAX_VALUE;
		private final MatroskaFile matroskaFile;
		final int trackNo;
		public MatroskaStatistics(MatroskaFile matroskaFile, int trackNo) {
			this.matroskaFile = matroskaFile;
			this.trackNo = trackNo;
		}
		
		public void calculate() {
			MatroskaFileFrame trackFrame = null;
			while ((trackFrame = matroskaFile.getNextFrame(trackNo)) != null) {
				// Skip frames on other tracks
				if (trackFrame.getTrackNo() != trackNo) {
					continue;
				}
				final int byteCount = trackFrame.getData().capacity();
				maxFrameBytes = Integer.max(maxFrameBytes, byteCount);
				minFrameBytes = Integer.min(minFrameBytes, byteCount);
			}
		}
		
		public boolean isVBR() {
			return minFrameBytes != maxFrameBytes;
		}
	}
	
	public static boolean isWebmVariableBitrate(File webmFile) {
		boolean isVBR = false;
		try (FileDataSource dataSource = new FileDataSource(webmFile.getAbsolutePath())) {
			MatroskaFile matroskaFile = new MatroskaFile(dataSource);
			matroskaFile.readFile();
			
			MatroskaFileTrack tracks[] = matroskaFile.getTrackList();
			for (MatroskaFileTrack track : tracks) {
				if (track.getTrackType() == MatroskaFileTrack.TrackType.AUDIO && track.getCodecID().equals("A_OPUS")) {
					int trackNo = track.getTrackNo();
					MatroskaStatistics statistics = new MatroskaStatistics(matroskaFile, trackNo);
					statistics.calculate();
					// With several Opus tracks, only the last one's result is kept.
					isVBR = statistics.isVBR();
					continue;
				}
			}
		} catch (RuntimeException re) {
			System.out.println("Failed reading file: " + webmFile.getAbsolutePath() + " (" + re.getMessage() + ")");
		} catch (Exception ex) {
			System.out.println("Failed reading file: " + webmFile.getAbsolutePath());
			ex.printStackTrace();
		}
		return isVBR;
	}
	
	/**
	 * Heuristic:
	 * - Scans up to sampleBlocks frames of each Opus audio track
	 * - If frame payload sizes vary => VBR (returns false)
	 * - If we see enough consistent frames => CBR-like (returns true)
	 * - If the file can't be parsed, too few frames are seen or no Opus audio track is found => unknown (returns null)
	 *
	 * - webmFile can be either an audio-only or audio-video file, and this may contain multiple tracks
	 *   - the audio track is found by track number
	 */
	public static Boolean isLikelyConstantBitRateByBlockSizes(File webmFile, int sampleBlocks) throws IOException {
		// Returns null when the file can't be parsed, no Opus audio track has frames, or fewer
		// than min(sampleBlocks, 10) frames were seen.
		if (sampleBlocks <= 0) {
			throw new IllegalArgumentException("sampleBlocks must be > 0");
		}

		try (FileDataSource dataSource = new FileDataSource(webmFile.getAbsolutePath())) {
			MatroskaFile matroskaFile = new MatroskaFile(dataSource);
			try {
				matroskaFile.readFile();
			} catch (RuntimeException e) {
				// File can't be parsed => unknown
				return null;
			}

			// Isolate target track as an audio track
			MatroskaFileTrack[] tracks = matroskaFile.getTrackList();
			for (MatroskaFileTrack track : tracks) {
				if (track.getTrackType() == MatroskaFileTrack.TrackType.AUDIO && track.getCodecID().equals("A_OPUS")) {
					// Only consider frames for this track number
					int trackNo = track.getTrackNo();
		
					int blocksSeen = 0;
					Integer firstPayloadSize = null;

					MatroskaFileFrame frame;
					while ((frame = matroskaFile.getNextFrame(trackNo)) != null) {
						// A frame for a different track number is unexpected, but we'll ignore such
						if (frame.getTrackNo() != trackNo) {
							continue;
						}

						final int payloadSize = frame.getData().capacity();
						blocksSeen++;

						if (firstPayloadSize == null) {
							firstPayloadSize = payloadSize;
						} else if (firstPayloadSize.intValue() != payloadSize) {
							// different payload sizes => not constant-bit-rate
							return false;
						}

						// Stops early once sampleBlocks consistent frames have been seen.
						if (blocksSeen >= sampleBlocks) {
							break;
						}
					}

					if (blocksSeen == 0) {
						// No frames for this track, try the next one
						continue;
					}

					// Not enough data sampled to be confident
					if (blocksSeen < Math.min(sampleBlocks, 10)) {
						return null;
					}
					return true;
				}
			}
			// Track for opus audio not found
			return null;
		}
	}

	private static int computeSimpleBlockHeaderBytes(InputStream in, long elementSize) throws IOException {
		// SimpleBlock starts with:
		// - vint track number
		// - 2-byte relative timecode (signed int16, big-endian)
		// - 1 byte flags
		// So header is (vint length) + 3 bytes.
		if (elementSize < 4) {
			return -1;
		}

		// Read track number vint to compute its length
		VInt track = readVInt(in);
		if (track == null) {
			return -1;
		}

		// read TC (2 bytes) + flags (1 byte)
		int t1 = in.read();
		int t2 = in.read();
		if (t1 < 0 || t2 < 0) {
			return -1;
		}

		int flags = in.read();
		if (flags < 0) {
			return -1;
		}

		// If lacing enabled, header includes frame count (1 byte) etc. (complex).
		// For our use, treat lacing as "unknown" to avoid false CBR assumptions.
		int lacingBits = flags & 0x06; // bits 1-2
		if (lacingBits != 0) {
			return -1;
		}

		// Header bytes already consumed: vint bytes + 3 fixed bytes
		return track.length + 2 + 1;
	}

	private static long readEbmlId(InputStream in) throws IOException {
		int first = in.read();
		if (first < 0) return -1;
		int len = vintLength(first);
		// EBML IDs are 1 to 4 bytes long. The length-marker bit is kept as part of the ID, unlike
		// sizes.
		if (len < 1 || len > 4) return -1;
		long id = first & 0xFFL;
		for (int i = 1; i < len; i++) {
			int b = in.read();
			if (b < 0) return -1;
			id = (id << 8) | (b & 0xFFL);
		}
		return id;
	}

	private static long readEbmlSize(InputStream in) throws IOException {
		VInt v = readVInt(in);
		if (v == null) return -1;
		return v.value;
	}

	private static VInt readVInt(InputStream in) throws IOException {
		int first = in.read();
		if (first < 0) return null;
		int len = vintLength(first);
		if (len < 1 || len > 8) return null;
		long value = first & 0xFFL;
		// Mask out the leading 1 bit for the length marker
		value &= ~(1L << (8 - len));
		for (int i = 1; i < len; i++) {
			int b = in.read();
			if (b < 0) return null;
			value = (value << 8) | (b & 0xFFL);
		}
		// Unknown size marker: all 1s (for "this element till end", etc.)
		// (value == (1<<(7*len)) - 1)
		long unknownMask = (1L << (7L * len)) - 1L;
		if (value == unknownMask) {
			// we can't support unknown sizes in this minimal parser
			return null;
		}
		return new VInt(len, value);
	}

	private static int vintLength(int firstByte) {
		// Length is the position of the first set bit in the first byte (1..8)
		int mask = 0x80;
		for (int len = 1; len <= 8; len++) {
			if ((firstByte & mask) != 0) return len;
			mask >>= 1;
		}
		// A zero first byte has no marker bit and gives -1.
		return -1;
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		long remaining = n;
		while (remaining > 0) {
			long skipped = in.skip(remaining);
			// skip may return 0 before end of stream, so a single-byte read tells a stall apart
			// from real end of stream.
			if (skipped <= 0) {
				// fallback: single-byte read
				int b = in.read();
				if (b < 0) throw new IOException("Unexpected EOF while skipping " + n + " bytes");
				remaining -= 1;
			} else {
				remaining -= skipped;
			}
		}
	}
	
	private static final class VInt {
		final int length;
		final long value;

		VInt(int length, long value) {
			this.length = length;
			this.value = value;
		}
	}

}
