/*
 * Holds one frame's track number, timecode, duration, key-frame flag, list of reference values and
 * payload buffer. The copy constructor copies each field, and the data getter and setter hand out
 * ByteBuffer duplicates, so callers get their own position and limit over the same bytes.
 */
package org.ebml.matroska;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MatroskaFileFrame {
	
	private boolean keyFrame;
	
	private int trackNo;
	
	private ArrayList<Long>references = new ArrayList<Long>();
	
	private long timecode;
	
	/**
	 * Stays Long.MIN_VALUE until setDuration is called; the copy constructor carries that value
	 * over as is.
	 */
	private long duration = Long.MIN_VALUE;
	
	private ByteBuffer data;

	public MatroskaFileFrame()
	{
		references = new ArrayList<Long>();
	}
	
	public MatroskaFileFrame(MatroskaFileFrame copy)
	{
		this.trackNo=copy.trackNo;
		this.setTimecode(copy.getTimecode());
		this.setDuration(copy.getDuration());
		this.setKeyFrame(copy.isKeyFrame());
		if (copy.getReferences()!=null) {
			// The values go into this frame's own list, so later adds to either frame's references
			// leave the other's untouched.
			this.references.addAll(copy.getReferences());
		}
		if (copy.getData()!=null) {
			this.setData(copy.getData().duplicate());	
		}
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	public void setKeyFrame(boolean keyFrame) {
		this.keyFrame = keyFrame;
	}

	public int getTrackNo() {
		return trackNo;
	}

	public void setTrackNo(int trackNo) {
		this.trackNo = trackNo;
	}

	public ArrayList<Long> getReferences() {		
		return references;
	}

	/**
	 * Each value is boxed and appended in order; duplicates are kept.
	 */
	public void addReferences(long... references) {
		for (Long ref:references) {
			this.references.add(ref);
		}
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public ByteBuffer getData() {
		return data.duplicate();
	}

	public void setData(ByteBuffer data) {
		this.data = data.duplicate();
	}
}
