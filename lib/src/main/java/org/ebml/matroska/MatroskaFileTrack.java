package org.ebml.matroska;

import org.ebml.Element;
import org.ebml.MasterElement;

/**
 * One entry of a Matroska file's Tracks element.
 */
public class MatroskaFileTrack {

	public enum TrackType {
		VIDEO(1), AUDIO(2), COMPLEX(3), LOGO(0x10), SUBTITLE(0x11), BUTTONS(0x12), CONTROL(0x20);

		final int type;

		TrackType(int type) {
			this.type = type;
		}

		public static TrackType fromType(long type) {
			for (TrackType t : values()) {
				if (t.type == type) {
					return t;
				}
			}
			return null;
		}
	}

	/** The Audio sub-element of an audio track. */
	public static class MatroskaAudioTrack {
		private float samplingFrequency = 8000f;
		private int channels = 1;

		public float getSamplingFrequency() {
			return samplingFrequency;
		}

		public void setSamplingFrequency(float samplingFrequency) {
			this.samplingFrequency = samplingFrequency;
		}

		public int getChannels() {
			return channels;
		}

		public void setChannels(int channels) {
			this.channels = channels;
		}
	}

	private int trackNo;
	private long trackUID;
	private TrackType trackType;
	private String codecID = "";
	private String name;
	private String language = "eng";
	private MatroskaAudioTrack audio;

	public int getTrackNo() {
		return trackNo;
	}

	public void setTrackNo(int trackNo) {
		this.trackNo = trackNo;
	}

	public long getTrackUID() {
		return trackUID;
	}

	public void setTrackUID(long trackUID) {
		this.trackUID = trackUID;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public void setTrackType(TrackType trackType) {
		this.trackType = trackType;
	}

	public String getCodecID() {
		return codecID;
	}

	public void setCodecID(String codecID) {
		this.codecID = codecID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/** Null for a track without an Audio element. */
	public MatroskaAudioTrack getAudio() {
		return audio;
	}

	public void setAudio(MatroskaAudioTrack audio) {
		this.audio = audio;
	}

	/**
	 * The TrackEntry element for writing this track.
	 */
	public MasterElement toElement() {
		MasterElement entry = new MasterElement(MatroskaDocTypes.TRACK_ENTRY);
		entry.addChildElement(Element.unsignedInteger(MatroskaDocTypes.TRACK_NUMBER, trackNo));
		entry.addChildElement(Element.unsignedInteger(MatroskaDocTypes.TRACK_UID, trackUID));
		if (trackType != null) {
			entry.addChildElement(Element.unsignedInteger(MatroskaDocTypes.TRACK_TYPE, trackType.type));
		}
		entry.addChildElement(Element.string(MatroskaDocTypes.CODEC_ID, codecID));
		if (name != null) {
			entry.addChildElement(Element.string(MatroskaDocTypes.NAME, name));
		}
		if (language != null) {
			entry.addChildElement(Element.string(MatroskaDocTypes.LANGUAGE, language));
		}
		if (audio != null) {
			MasterElement audioElem = new MasterElement(MatroskaDocTypes.AUDIO);
			audioElem.addChildElement(Element.floatingPoint(MatroskaDocTypes.SAMPLING_FREQUENCY, audio.getSamplingFrequency()));
			audioElem.addChildElement(Element.unsignedInteger(MatroskaDocTypes.CHANNELS, audio.getChannels()));
			entry.addChildElement(audioElem);
		}
		return entry;
	}
}
