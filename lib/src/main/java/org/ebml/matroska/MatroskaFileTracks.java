package org.ebml.matroska;

import java.util.ArrayList;

import org.ebml.MasterElement;
import org.ebml.io.DataWriter;

public class MatroskaFileTracks {
	
	private static final int BLOCK_SIZE = 4096;

	private final ArrayList<MatroskaFileTrack> tracks = new ArrayList<MatroskaFileTrack>();
	
	private long myPosition ; 
	

	public void addTrack(MatroskaFileTrack track)
	{
		tracks.add(track);
	}


	/**
	 * Writes the tracks element, padded with a void element to a fixed block size.
	 *
	 * @param ioDW writer to write to
	 * @return the number of bytes reserved for the tracks
	 */
	public long writeTracks(DataWriter ioDW) {
		myPosition=ioDW.getFilePointer();
		MasterElement tracksElem = MatroskaDocTypes.Tracks.getInstance();
		for (MatroskaFileTrack track:tracks) {
			tracksElem.addChildElement(track.toElement());
		}
		tracksElem.writeElement(ioDW);
		// The tracks must fit inside BLOCK_SIZE so update can rewrite
		// them in place.
		if (BLOCK_SIZE <= tracksElem.getTotalSize()) {
			throw new IllegalStateException("Tracks element does not fit in the reserved block");
		}
		// Fills the rest of the fixed block. For example, 900 bytes of tracks leave 3196 for the
		// void element.
		new VoidElement(BLOCK_SIZE-tracksElem.getTotalSize()).writeElement(ioDW);
		
		return BLOCK_SIZE;
	}


	/**
	 * Rewrites at the position recorded by the last writeTracks, then restores the file pointer.
	 */
	public void update(DataWriter ioDW) {
		long start = ioDW.getFilePointer();
		ioDW.seek(myPosition);
		writeTracks(ioDW);
		ioDW.seek(start);
		
	}

}
