package org.renvaren.app.builder.common.utils;

import java.io.IOException;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.specific.ContainerAdaptor;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.SeekableByteChannel;

/**
 * jcodec's frame grabber for the video files of an app: the frame at a time or a frame number.
 */
public class VideoFrameGrab extends FrameGrab {

	public VideoFrameGrab(SeekableDemuxerTrack videoTrack, ContainerAdaptor decoder) {
		super(videoTrack, decoder);
	}

	public static VideoFrameGrab createFrameGrab(SeekableByteChannel channel) throws IOException, JCodecException {
		// jcodec detects the container and decoder. Its track and decoder are then wrapped in this
		// subclass.
		FrameGrab grab = FrameGrab.createFrameGrab(channel);
		return new VideoFrameGrab(grab.getVideoTrack(), grab.getDecoder());
	}
}
