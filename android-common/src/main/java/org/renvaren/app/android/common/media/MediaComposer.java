/*
 * Builds MP4 files with MediaExtractor, MediaCodec and MediaMuxer. One path cuts a time range from
 * an audio file and re-encodes it as AAC. The other renders a list of images into H.264 video and
 * copies the source's compressed audio samples into the same file without decoding them. Each path
 * polls codec input and output buffers in one loop and starts the muxer only after the encoder
 * reports its output format. Video is first tried with a hardware encoder fed through an EGL
 * surface, then once more with byte-buffer input, software encoders first. Outcomes go to an
 * optional MediaResponseHandler.
 */
package org.renvaren.app.android.common.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.media.MediaImageSize;
import org.renvaren.app.lib.common.media.MediaImages;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Holds no instance state: every member is static, and each public entry point creates and
 * releases its own extractor, codecs and muxer.
 */
public final class MediaComposer {

    /**
     * Tag used for every Log call in this class.
     */
    private static final String LOG_MEDIA_COMPOSER = "AB-MediaComposer";

    // ----------------------------------------------------------------------------------------------------- Audio methods

    /**
     * Extracts the given time range of the input audio and re-encodes it as AAC into the output file.
     *
     * @param task    Task holding the input/output filenames and the clip start and end times.
     * @param handler Optional callback/handler for progress or results.
     */
    public static void extractAudioClip(
    		MediaProcessingTask task,
            MediaResponseHandler handler) {

        // Both paths come from the task. An input without any audio track makes selectAudioTrack
        // throw, and the catch below turns that into an onFailure report.
        File inFile = new File(task.getInputFilename());
        File outFile = new File(task.getOutputFilename());

        // These are declared outside the try and stay null until created, so the finally block
        // releases only what was actually built when a later step throws.
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;

        String srcFilename = StringUtils.filenameWithoutPath(task.getInputFilename());

        Log.i(LOG_MEDIA_COMPOSER,"Extracting audio clip from: " + srcFilename);
        Log.i(LOG_MEDIA_COMPOSER,"Extract from " + task.getStartTimeAsString() + " to " + task.getEndTimeAsString());

        try {
            // Setup MediaExtractor to read input media
            extractor = new MediaExtractor();
            extractor.setDataSource(inFile.getAbsolutePath());

            // Selecting the track must happen before any readSampleData call. The returned format
            // still describes the compressed source, and the decoder is configured from it.
            MediaFormat inputFormat = selectAudioTrack(extractor);
            decoder = createDecoder(inputFormat);
            decoder.start();

            // MediaMuxer for writing output MP4
            muxer = new MediaMuxer(outFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // -------------------------------------------------------- Process audio

            processAudio(extractor, decoder, encoder, muxer, task.getStartTimeMs(),
            		task.getEndTimeMs(), handler);

            // -------------------------------------------------------- Success

            if (handler != null) {
                // Success is logged and reported only when a handler exists. The output file is
                // written either way once processAudio returns normally.
                String clipFilename = StringUtils.filenameWithoutPath(task.getOutputFilename());
                Log.i(LOG_MEDIA_COMPOSER,"Audio clip created: " + clipFilename);
                handler.onSuccess("Audio clip created: " + outFile);
            }

        } catch (Exception ex) {

            if (handler != null) {
                // Every exception from setup or processing ends here, including the IOException
                // thrown when no AAC frame reached the muxer. Without a handler the failure is
                // silent.
                handler.onFailure("Audio clip creation error: " + ex);
            }

        } finally {
            // The encoder reference here is still null, because processAudio assigns its AAC
            // encoder to its own parameter copy and releases it itself. This call therefore
            // releases only the extractor, the decoder and the muxer.
            releaseAudioEncoders(extractor, decoder, encoder, muxer);
        }
    }

    /*
     * Find first audio track
     */
    private static MediaFormat selectAudioTrack(MediaExtractor extractor) throws IOException {

        // Scans tracks in index order and stops at the first whose MIME type starts with "audio/",
        // so when a file has several audio tracks only the lowest-indexed one is used.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat fmt = extractor.getTrackFormat(i);

            String mime = fmt.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                // Selecting the track makes later readSampleData, getSampleTime and advance calls
                // return samples from this track only.
                extractor.selectTrack(i);
                return fmt;
            }
        }
        // Thrown for files with no tracks as well as for files without audio; callers treat it
        // like any other setup failure.
        throw new IOException("No audio track found in source file");
    }

    /*
     * Create decoder matching input audio format
     */
    private static MediaCodec createDecoder(MediaFormat inputFormat) throws IOException {

        // The decoder type follows the source track's MIME type. Configure receives the full track
        // format, so any codec-specific data in it reaches the decoder.
        String mimeType = inputFormat.getString(MediaFormat.KEY_MIME);
        MediaCodec decoder = MediaCodec.createDecoderByType(mimeType);
        // With no surface, no crypto and flag 0, this is a plain decoder that writes raw PCM into
        // its output byte buffers.
        decoder.configure(inputFormat, null, null, 0);

        Log.i(LOG_MEDIA_COMPOSER,"Created audio decoder: " + decoder.getName() + " (" + mimeType + ")");

        return decoder;
    }

    /*
     * Create AAC encoder driven by decoded PCM format
     */
	private static MediaCodec createAacEncoder(MediaFormat inputFormat) throws IOException {

        // Sample rate and channel count come from the decoder's output format, so the encoder
        // matches the PCM it will receive. Both keys must be present or getInteger throws.
        int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		// Fixed at 128 kbit/s whatever the channel count or sample rate.
		int bitrate = 128_000;
        String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
        MediaFormat encoderFormat = MediaFormat.createAudioFormat(mimeType, sampleRate,
                channelCount);
        // Requests the AAC-LC profile.
        encoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

        MediaCodec encoder = MediaCodec.createEncoderByType(
                MediaFormat.MIMETYPE_AUDIO_AAC);
        // CONFIGURE_FLAG_ENCODE turns the codec into an encoder; processAudio calls start() right
        // after this returns.
        encoder.configure(encoderFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);

        Log.i(LOG_MEDIA_COMPOSER,"Created audio encoder: " + encoder.getName()
                + " (" + mimeType + ")");

        return encoder;
    }

    /**
     * Releases in the order extractor, decoder, encoder, muxer, skipping nulls, so it can be
     * called with any partial set of objects after a failure at any setup step.
     */
    private static void releaseAudioEncoders(MediaExtractor ext, MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer) {

        if (ext != null)      ext.release();

        if (decoder != null) {
            // stop() throws IllegalStateException when the codec was configured but never started;
            // ignoring it lets release() still run.
            try { decoder.stop(); } catch (IllegalStateException ignore) {}
            decoder.release();
        }

        if (encoder != null) { // may never have been started
            try { encoder.stop(); }    catch (IllegalStateException ignore) {}
            encoder.release();
        }

        // The muxer is released without stop() here. Stopping, which finalises the MP4, happens in
        // processAudio once frames have been written.
        if (muxer != null)   muxer.release();
    }

    // Demux → decode → AAC encode → mux
    private static void processAudio(
            MediaExtractor extractor,
            MediaCodec decoder,
            MediaCodec encoder,
            MediaMuxer muxer,
            long clipStartMs,
            long clipEndMs,
            MediaResponseHandler handler) throws IOException {

        // Clip bounds in the task are milliseconds, while extractor and codec timestamps are
        // microseconds. For example, a clip from 12000 to 17000 ms becomes 12_000_000 to
        // 17_000_000 µs.
        final long clipStartUs = clipStartMs * 1000;
        final long clipEndUs   = clipEndMs   * 1000;
        // Wait limit of 10 ms for dequeue calls on the decoder and on the encoder's input side.
        // The encoder output drain further down polls with zero timeout instead.
        final long TIMEOUT_US  = 10_000;

        int audioTrackIdx = -1;
        int written = 0;
        // Sometimes one decoder output buffer holds more PCM than the free encoder input buffers
        // can take in one pass. Its index is then kept here and decInfo's offset and size are
        // advanced in place. The next pass resumes mid-buffer instead of dequeuing a new one.
        int pendingOutId = -1;              // decoder output buffer still holding PCM
        // extractorEos means EOS was queued into the decoder. decoderEos means the decoder's EOS
        // buffer was fully handed on, and encoderEos means the encoder emitted EOS. The main loop
        // ends only when decoderEos and encoderEos are both set.
        boolean extractorEos = false, decoderEos = false,
                encoderEos = false, sentEncoderEos = false, muxStarted = false;

        MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();


        // Starts at -1, so second 0 is reported on the very first encoded chunk.
        long nextLogSec = -1;               // last whole second sent to UI
        long clipMs     = clipEndMs - clipStartMs;      // e.g. 5000 ms
        // Integer division: a 5500 ms clip gives 5, so progress reports go up to second 5.
        long totalSec   = clipMs / 1000;    // e.g. 5 s

        // Subtracted from every decoder timestamp so the output track starts near zero rather than
        // at the clip start.
        long baseTimeUs = clipStartUs;

        /* ---------- 0. position extractor at clipStartUs ---------- */
        extractor.seekTo(clipStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // SEEK_TO_CLOSEST_SYNC can land on a sample before clipStartUs, so samples are skipped
        // until the first one at or after the start. A sample time of -1, meaning end of stream,
        // also stops the skip.
        while (extractor.getSampleTime() >= 0 &&
                extractor.getSampleTime() <  clipStartUs) {
            extractor.advance();                     // skip samples before the clip start
        }

        /* ---------- main loop ---------- */
        try {
        // Each pass feeds at most one compressed sample, moves at most one decoder output buffer
        // into the encoder, then drains all ready encoder output. The loop runs until both codecs
        // have emitted end of stream.
        while (!encoderEos || !decoderEos) {

            /* 1. feed decoder */
            if (!extractorEos) {
                // A negative index means no input buffer was free within the timeout; the same
                // sample is then fed on a later pass.
                int inId = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (inId >= 0) {
                    ByteBuffer inBuf = decoder.getInputBuffer(inId);
                    int size = extractor.readSampleData(inBuf, 0);
                    long pts = extractor.getSampleTime();

                    // A sample is fed only while it has data, a valid timestamp and a time before
                    // the clip end. The first sample at or past clipEndUs, or the end of the file,
                    // queues an empty EOS buffer instead, so the decoder never receives audio
                    // beyond the clip.
                    if (size > 0 && pts >= 0 && pts < clipEndUs) {
                        decoder.queueInputBuffer(inId, 0, size, pts, 0);
                        // The extractor advances only after a sample was queued, so it stays on
                        // the current sample whenever no input buffer was available.
                        extractor.advance();
                    } else {
                        decoder.queueInputBuffer(inId, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        extractorEos = true;
                    }
                }
            }

            /* 2. drain decoder → encoder.input */
            if (!decoderEos) {
                // A partly copied buffer is resumed before any new output is dequeued, which keeps
                // the PCM in order.
                int outId = pendingOutId >= 0 ? pendingOutId
                        : decoder.dequeueOutputBuffer(decInfo, TIMEOUT_US);
                // The encoder is built lazily on the decoder's first format change, because the
                // PCM sample rate and channel count are only known from decoder.getOutputFormat().
                // The continue then restarts the loop without draining the encoder that was just
                // started.
                if (outId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (encoder == null) {
                        MediaFormat pcm = decoder.getOutputFormat();
                        encoder = createAacEncoder(pcm);
                        encoder.start();
                    }
                    continue;
                } else if (outId >= 0) {
                    // end is read from this buffer's flags. An EOS buffer may still carry PCM, and
                    // that PCM is forwarded before decoderEos is set.
                    ByteBuffer pcm = decoder.getOutputBuffer(outId);
                    boolean end = (decInfo.flags &
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                    // Copies the PCM into as many encoder input buffers as are free, each chunk
                    // capped by that buffer's capacity. Stops when the PCM is used up or the
                    // encoder has no free buffer within the timeout.
                    while (decInfo.size > 0 && encoder != null) {
                        int encInId =
                                encoder.dequeueInputBuffer(TIMEOUT_US);
                        if (encInId < 0) break;
                        ByteBuffer encIn =
                                encoder.getInputBuffer(encInId);
                        encIn.clear();

                        // For example, 8192 bytes of PCM into 4096-byte encoder buffers take two
                        // rounds. Offset moves from 0 to 4096 to 8192 and size from 8192 to 4096
                        // to 0.
                        int bytes = Math.min(decInfo.size, encIn.capacity());
                        // The limit is set before the position so the window stays valid; put()
                        // then copies exactly bytes bytes starting at offset.
                        pcm.limit(decInfo.offset + bytes)
                                .position(decInfo.offset);
                        encIn.put(pcm);

                        // Every chunk of one decoder buffer gets that buffer's timestamp minus the
                        // clip start. A buffer at 13.5 s in a clip starting at 12 s is stamped
                        // 1_500_000 µs.
                        long shiftedPts =
                                decInfo.presentationTimeUs - baseTimeUs;
                        // EOS is attached only to the chunk that empties the final decoder buffer,
                        // never to earlier chunks of it.
                        int flags = (end && bytes == decInfo.size)
                                ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                        encoder.queueInputBuffer(
                                encInId, 0, bytes, shiftedPts, flags);

                        /* report transcoding progress once per whole second */
                        if (handler != null) {
                            // A chunk at 2_500_000 µs gives second 2. A report is sent only when
                            // the second changes and does not exceed totalSec, so further chunks
                            // in the same second send nothing.
                            long sec = shiftedPts / 1_000_000;     // whole seconds done
                            if (sec != nextLogSec && sec <= totalSec) {
                                handler.onProgress("Encoding...", (int) sec);
                                nextLogSec = sec;
                            }
                        }

                        // Advancing the buffer info in place is what lets a partly copied buffer
                        // resume from pendingOutId on the next pass.
                        decInfo.offset += bytes;
                        decInfo.size   -= bytes;
                    }

                    // A decoder buffer is returned only once fully copied. decoderEos waits for
                    // that too, so no PCM from the last buffer is dropped.
                    if (decInfo.size == 0) {
                        decoder.releaseOutputBuffer(outId, false);
                        pendingOutId = -1;
                        if (end) decoderEos = true;
                    } else {
                        pendingOutId = outId;
                    }
                }
            }

            /* 3. add EOS to encoder once decoder is done */
            if (decoderEos && !encoderEos && !sentEncoderEos &&
                    encoder != null) {
                // Once the decoder has finished, an empty EOS input is queued, stamped with the
                // decoder's last timestamp as it stands. If no input buffer is free, the next pass
                // retries because sentEncoderEos is still false.
                int eosId = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (eosId >= 0) {
                    long lastPtsUs = decInfo.presentationTimeUs;
                    encoder.queueInputBuffer(eosId, 0, 0, lastPtsUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    sentEncoderEos = true;
                }
            }

            /* 4. drain encoder → muxer */
            if (encoder == null) continue;
            // Drains with zero timeout until the encoder has nothing ready, so every frame encoded
            // so far reaches the muxer before the next feed step.
            boolean tryMore = true;
            while (tryMore) {
                int encOutId = encoder.dequeueOutputBuffer(encInfo, 0);
                switch (encOutId) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        tryMore = false; break;
                    // The muxer needs its track added and start() called before any sample is
                    // written. This happens once, on the encoder's first format change, whose
                    // format carries the AAC codec-specific data.
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        if (!muxStarted) {
                            audioTrackIdx = muxer.addTrack(
                                    encoder.getOutputFormat());
                            muxer.start();
                            muxStarted = true;
                        }
                        break;
                    default:
                        // Other negative codes reach this default branch and are ignored.
                        if (encOutId >= 0) {
                            ByteBuffer aac =
                                    encoder.getOutputBuffer(encOutId);
                            // Empty buffers, such as a bare EOS, and anything produced before the
                            // muxer started are released without being written.
                            if (encInfo.size > 0 && muxStarted) {
                                // Position and limit bound the encoded frame so writeSampleData
                                // reads exactly this sample.
                                aac.position(encInfo.offset)
                                        .limit(encInfo.offset + encInfo.size);
                                muxer.writeSampleData(audioTrackIdx,
                                        aac, encInfo);
                                written++;
                            }
                            // The OR-assignment keeps encoderEos set once seen, while the drain
                            // still goes on until the encoder reports nothing ready.
                            encoderEos |= (encInfo.flags &
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            encoder.releaseOutputBuffer(encOutId, false);
                        }
                }
            }
        }

        /* ---------- finalise ---------- */
        if (written == 0) throw new IOException("No AAC frames reached muxer – aborting.");
        // The MP4 is finalised only when the muxer was started. When no frame was written, the
        // throw just above skips this and the caller releases the muxer.
        if (muxStarted) muxer.stop();
        } finally {
            // Releases only the encoder created in this method; the extractor, decoder and muxer
            // belong to the caller and are released in its finally block.
            releaseAudioEncoders(null, null, encoder, null);
        }
    }

    // ------------------------------------------------------------------------------- Video slideshow

    /**
     * Builds a single video clip that shows every image in
     * {@code task.images} for its given duration and adds the AAC track
     * taken from the task's input audio file.
     *
     * Strategy
     * --------
     * 1. Try to create the encoder with an input Surface and draw images using
     *    OpenGL ES / EGL.
     * 2. If that fails (exception, null encoder, etc.) fall back to a pure
     *    ByteBuffer approach that feeds YUV-420 data frame-by-frame.
     *
     * Any error is reported through {@code handler.onFailure}.
     *
     * @param task {@link MediaProcessingTask} containing images, output path, and audio input
     * @param handler callback for success/failure reporting
     */
    public static void makeSlideshowVideo(MediaProcessingTask task,
                                          MediaResponseHandler  handler) {

        // At least one image is needed, since both encode paths and pickTargetVideoSize read the
        // first image without further checks.
        if (!task.hasImage()) {
            if (handler != null) {
                handler.onFailure("Image list empty");
            }
            return;
        }

        // Here the task's input file is the audio source, whose compressed samples are copied into
        // the video without re-encoding.
        final String       audioFilename   = task.getInputFilename();
        String             outputFilename  = task.getOutputFilename();

        MediaExtractor     audioExtractor  = null;

        String imageInfo = task.hasSingleImage() ?
                "1 image" :
                task.getImages().size() + " images";
        Log.i(LOG_MEDIA_COMPOSER,"Making video from audio clip and " + imageInfo + "...");

        try {
			// -------------------------------------------------------- prepare the AAC extractor
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioFilename);
            // Selecting the audio track positions the extractor for the copy loops and also yields
            // the format later passed to muxer.addTrack.
            MediaFormat audioFormat = selectAudioTrack(audioExtractor);
            // KEY_DURATION is in microseconds and sets the video length: frames are generated
            // until their timestamps reach it. A track format without this key makes getLong
            // throw, which is reported as a video creation error.
            long audioDuration = audioFormat.getLong(MediaFormat.KEY_DURATION);

            // -------------------------------------------------------- decide target resolution
            MediaImageSize videoSize = pickTargetVideoSize(task);
            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();

            Log.i(LOG_MEDIA_COMPOSER,"Video size: " + videoWidth + "x" + videoHeight);

            /* ----------------------------------------------------
             * Attempt encoding with Surface input and fall back to
             * buffer input when the device refuses the surface path.
             * Two passes max.
             * ---------------------------------------------------- */

            encodeSlidesWithRetry(task, handler, videoWidth, videoHeight, audioDuration,
					audioFormat, audioExtractor, outputFilename);

        } catch (Exception e) {

            // Any exception ends up in one onFailure report, including the last one rethrown by
            // encodeSlidesWithRetry after both passes fail.
            if (handler != null) {
                handler.onFailure("Video creation error: " + e);
            }

        } finally {

            // The extractor is owned by this method; the encode paths only read, seek and advance
            // it.
            if (audioExtractor != null) {
				audioExtractor.release();
			}
        }
    }

    // ---------------------------------------------------------------- pick output resolution
    private static MediaImageSize pickTargetVideoSize(MediaProcessingTask task) {
        int w, h;

        // An explicit size is used only when both dimensions are positive; otherwise the first
        // image decides.
        if (task.getVideoSize().getWidth() > 0 && task.getVideoSize().getHeight() > 0) {
            // client supplied exact resolution
            w = task.getVideoSize().getWidth();
            h = task.getVideoSize().getHeight();
        } else {
            // fall back to the first image's intrinsic size (clamped to 1024 × 1024)
            String firstImageFilename = task.getImages().get(0).getImageFilename();
            // inJustDecodeBounds makes decodeFile read only the image header and fill outWidth and
            // outHeight without allocating pixels. Both stay non-positive when the file cannot be
            // decoded.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(firstImageFilename, o);
            if (o.outWidth > 0 && o.outHeight > 0) {
                final int MAX_EDGE = 1024;   // hard safety cap
                if (o.outWidth <= MAX_EDGE && o.outHeight <= MAX_EDGE) {
                    w = o.outWidth;
                    h = o.outHeight;
                } else {
                    // Scales by the tighter ratio, so the longer edge becomes 1024 and the aspect
                    // ratio is kept. 2048×1536 gives s = 0.5 and 1024×768; 4000×100 gives s =
                    // 0.256 and 1024×26.
                    float s = Math.min(
                            (float) MAX_EDGE / o.outWidth,
                            (float) MAX_EDGE / o.outHeight);
                    // Each edge is held at a minimum of 16 pixels, which matters for very thin
                    // images.
                    w = Math.max(16, Math.round(o.outWidth * s));
                    h = Math.max(16, Math.round(o.outHeight * s));
                }
            } else {             // unreadable image
                // Used when the first image's bounds cannot be read.
                w = 640;
                h = 480;
            }
        }
        // Rounding up to multiples of 16 is done in createVideoFormat.
        return new MediaImageSize(w, h);
    }

    /**
     * Runs at most two passes: the first with a surface-fed encoder, the second with byte-buffer
     * input. A successful pass ends the method. An IllegalStateException or IOException switches
     * to buffer input, rewinds the audio and tries again. After the last pass the most recent
     * failure is rethrown to makeSlideshowVideo.
     */
    private static void encodeSlidesWithRetry(MediaProcessingTask task,
                                              MediaResponseHandler handler,
                                              int videoWidth, int videoHeight, long audioDuration,
                                              MediaFormat audioFormat,
                                              MediaExtractor audioExtractor,
											  String outputFilename)
                                                throws IOException {
        // At 30 frames per second each frame lasts 1_000_000 / 30 = 33_333 µs after integer
        // division.
        final int FRAME_RATE = 30;
        final int MAX_PASSES = 2;
        boolean useSurface = true;               // first try with Surface encoder
        IOException lastException = null;

        for (int pass = 0; pass < MAX_PASSES; ++pass) {
			// Created fresh for each pass, and only on the surface path.
			EglFrameRenderer egl = null;

            MediaCodec videoEncoder;
            try {
                videoEncoder =
                        createVideoEncoder(videoWidth, videoHeight,
                                FRAME_RATE, useSurface);
                // createVideoEncoder returns null when no suitable codec is listed. The next pass
                // then uses buffer input, and no exception is recorded for this pass.
                if (videoEncoder == null) {       // autoselection failed → degrade
                    useSurface = false;
                    continue;
                }

				if(useSurface)
				{
					// The input surface has to be created after configure and before start, which
					// is why this sits between createVideoEncoder and videoEncoder.start().
					egl = createSurfaceAndFrameRenderer(videoEncoder);
				}
                videoEncoder.start();

                // A fresh muxer is opened on every pass; the process method called next releases
                // it in its finally block.
                MediaMuxer muxer = new MediaMuxer(
                        task.getOutputFilename(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                if (useSurface) {
                    processSlideshowVideoSurface(task, audioDuration, FRAME_RATE,
							audioFormat, audioExtractor, videoEncoder, egl, muxer);
                } else {
                    processSlideshowVideoBuffers(task, audioDuration, FRAME_RATE,
							audioFormat, audioExtractor, videoEncoder, muxer);
                }

                if (handler != null) {
                    Log.i(LOG_MEDIA_COMPOSER,"Video created: " + StringUtils.filenameWithoutPath(outputFilename));
                    handler.onSuccess("Video created: " + outputFilename);
                }
                return;                 // ✔ finished successfully

            } catch (IllegalStateException | IOException e) {
                Log.i(LOG_MEDIA_COMPOSER, "Failed to create video with selected encoder.");
                // keep the latest exception we see
                lastException = (e instanceof IOException)
                        ? (IOException) e
                        : new IOException("Encode failed", e);
                Log.w(LOG_MEDIA_COMPOSER,"Encoder failed on pass " + pass
                        + " (useSurface=" + useSurface + ")", e);
                // Any failure, even one from the buffer path, leaves the next pass on buffer
                // input.
                useSurface = false;     // degrade for second pass
                // The failed pass may already have consumed audio samples. Rewinding to the start
                // lets the next pass write the full audio track again.
                audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // fall through → continue loop
            }
        }
        // both passes failed ⇒ rethrow so caller sends onFailure
        throw lastException;
    }

    /**
     * With wantSurface, returns the best-ranked hardware AVC encoder that accepts surface input,
     * or null. Otherwise it tries the two named software encoders in priority order. Failing both,
     * it returns the first AVC encoder listing YUV420Flexible, or null.
     */
    private static MediaCodecInfo selectVideoCodec(boolean wantSurface) {

        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        MediaCodecInfo bestHwSurface = null;      // priority 0-a
        MediaCodecInfo swC2          = null;      // 0-b (c2.android.avc.encoder)
        MediaCodecInfo swOmxGoogle   = null;      // 0-c (OMX.google.h264.encoder)

        // Only encoders listing video/avc are considered. In the software branch, a later codec
        // with the same name replaces an earlier one.
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (!info.isEncoder()) continue;
            if (!supportsType(info, "video/avc")) continue;

            String name = info.getName();

            if (wantSurface) {
                /* ---------- hardware + Surface input ---------- */
                if (isHardwareAvcSurface(info)) {
                    // The first hardware match is kept unless a later one ranks strictly higher in
                    // isPreferredVendor, so among equal or unlisted names the earliest one wins.
                    if (bestHwSurface == null ||
							isPreferredVendor(name, bestHwSurface.getName())) {
                        bestHwSurface = info;
                    }
                }
            } else {
                /* ---------- software, buffer input ---------- */
                if ("c2.android.avc.encoder".equalsIgnoreCase(name)) {
                    swC2 = info;
                } else if ("OMX.google.h264.encoder".equals(name)) {
                    swOmxGoogle = info;
                }
            }
        }

        if (wantSurface) {
			// May return null — intended
            return bestHwSurface;
        }

        // ---- buffers path, software only, honour priority ----
        if (swC2 != null) {
			return swC2;          // 0-b
		}

		if (swOmxGoogle != null) {
			return swOmxGoogle; // 0-c
		}

        // ---- desperation fallback: any encoder + YUV420Flexible ----
        for (MediaCodecInfo info : list.getCodecInfos()) {
            // Last resort for buffer input: any AVC encoder, hardware or software, whose
            // capabilities list YUV420Flexible, the color format createVideoFormat sets for this
            // path.
            if (!info.isEncoder()) continue;
            if (!supportsType(info, "video/avc")) continue;
            if (supportsColorFormat(info, "video/avc",
					MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) {
                return info;      // first match is enough
            }
        }
        return null;              // caller will degrade or throw
    }

    /**
     * Matches the MIME type case-insensitively against each type the codec supports.
     */
    private static boolean supportsType(MediaCodecInfo info, String mime) {
        for (String t : info.getSupportedTypes()) {
			if (t.equalsIgnoreCase(mime)) {
				return true;
			}
		}
		return false;
    }

    /**
     * Any Throwable from getCapabilitiesForType or the colorFormats scan counts as not supported,
     * so one odd codec entry does not stop the search.
     */
    private static boolean supportsColorFormat(MediaCodecInfo info,
                                               String mime, int colorFmt) {
        try {
            MediaCodecInfo.CodecCapabilities caps =
                    info.getCapabilitiesForType(mime);
            for (int cf : caps.colorFormats) {
				if (cf == colorFmt) {
					return true;
				}
			}
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * A codec counts as a hardware surface encoder when its name does not mark a software wrapper
     * and its capabilities list COLOR_FormatSurface.
     */
    private static boolean isHardwareAvcSurface(MediaCodecInfo info) {

        // isHardwareAccelerated exists only from API 29. Below that level, only the name test and
        // the color-format check decide.
        if (Build.VERSION.SDK_INT >= 29 && !info.isHardwareAccelerated()) {
            return false;   // API ≥29 gives an explicit flag – respect it
        }

        String n = info.getName().toLowerCase(Locale.US);
        // Names such as c2.android.avc.encoder are rejected here, so the software encoders picked
        // for the buffer path never take the surface path.
        if (n.contains("android") || n.contains("google")) return false; // software wrappers
        return supportsColorFormat(info, "video/avc",
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }

    /**
     * Returns true only when the candidate ranks strictly better than the current best, so ties
     * keep the encoder found first.
     */
    private static boolean isPreferredVendor(String candidate, String currentBest) {

        // Priority list is ordered from best to medium
        String[] pref = {
                "c2.exynos.avc.encoder",      // Samsung SoCs
                "omx.exynos.avc.encoder",     // Samsung SoCs (OMX wrapper)
                "c2.qti.avc.encoder",         // Qualcomm SoCs
                "omx.qcom.video.encoder.avc", // Qualcomm OMX wrapper
                "c2.mtk.avc.encoder",         // MediaTek SoCs
                "omx.mtk.video.encoder.avc"   // MediaTek OMX wrapper
        };
        // A candidate matching entry 2 against a current best matching entry 4 returns true. Two
        // names outside the list both rank Integer.MAX_VALUE and return false.
        int candRank = rank(candidate, pref);
        int currRank = rank(currentBest, pref);
        return candRank < currRank;   // lower index = higher priority
    }

    /**
     * Matches by substring on the lowercased name, and the first list entry found decides the
     * rank.
     */
    private static int rank(String name, String[] pref) {
        String ln = name.toLowerCase(Locale.US);
        for (int i = 0; i < pref.length; ++i)
            if (ln.contains(pref[i])) return i;
        return Integer.MAX_VALUE;       // “unknown vendor” gets last place
    }

    // --------------------------------------------------------------------------------------------- Surface path

    @SuppressLint("WrongConstant")
    private static void processSlideshowVideoSurface(MediaProcessingTask task,
                                                     long totalDurationUs, int frameRate,
													 MediaFormat audioFormat,
													 MediaExtractor audioExtractor,
                                                     MediaCodec videoEncoder,
													 EglFrameRenderer egl,
													 MediaMuxer muxer)
                                                    throws IOException {
		MediaImages images = task.getImages();

        // ---------- 0. Determine the *actual* encoder size -------------------
        MediaFormat encInFmt = videoEncoder.getInputFormat();
        // Width and height are read back from the configured encoder, which holds the padded size
        // from createVideoFormat, so the bitmaps match the EGL surface rather than the requested
        // size.
        int encW = encInFmt.getInteger(MediaFormat.KEY_WIDTH);
        int encH = encInFmt.getInteger(MediaFormat.KEY_HEIGHT);

        // ---------- 1. Pre-load and pre-scale ALL bitmaps to encW×encH -------
        Bitmap[] bitmaps = preloadBitmaps(images, encW, encH);

        // ---------- bookkeeping ----------------------------------------------
        int       imageIndex   = 0;
        // Running sum, in milliseconds, of the durations of images already shown; used to find
        // when the current image ends.
        int		  startTimeMs  = 0;
        Bitmap    currentBitmap = bitmaps[0];
        // With a single image this is Long.MAX_VALUE, so no switch ever happens and bitmaps[0] is
        // shown for the whole duration.
        long      nextSwitchUs  = images.size() > 1
                ? images.get(0).getDuration() * 1_000L : Long.MAX_VALUE;
        int       videoTrack = -1, audioTrack = -1;
        long      frameNum   = 0;
        long      frameDurationUs = 1_000_000L / frameRate;
        boolean   videoDone = false, audioDone = false, muxStarted = false;
        MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
        // Holds one compressed audio sample at a time, up to 256 KiB.
        ByteBuffer audioBuffer = ByteBuffer.allocateDirect(256 * 1024);

        Log.i(LOG_MEDIA_COMPOSER,"Processing slideshow video using Surface...");

        try {
            // Each pass renders at most one frame and dequeues at most one encoder output without
            // waiting. Once the muxer runs, it also copies at most one audio sample. The loop ends
            // when video and audio are both done.
            while (!videoDone || !audioDone) {

                // ---------------- Feed video frame if needed ----------------
                if (!videoDone) {
                    // Timestamps come from the frame count, not the clock: frame 30 is stamped 30
                    // × 33_333 = 999_990 µs.
                    long pts = frameNum * frameDurationUs;

                    // Frames are rendered while their timestamp is below the audio duration; the
                    // first one at or past it ends video input instead.
                    if (pts < totalDurationUs) {
                        // switch picture?
                        if (pts >= nextSwitchUs) {
                            // Advances at most one image per frame. With durations of 2000 and
                            // 3000 ms, nextSwitchUs starts at 2_000_000. Frame 60 (1_999_980 µs)
                            // still shows image 0, and frame 61 (2_033_313 µs) switches to image
                            // 1. nextSwitchUs then becomes Long.MAX_VALUE because image 1 is the
                            // last.
                            startTimeMs += images.get(imageIndex).getDuration();
                            imageIndex++;
                            currentBitmap = bitmaps[imageIndex];
                            nextSwitchUs = imageIndex + 1 < images.size()
                                    ? (startTimeMs + images.get(imageIndex).getDuration()) * 1_000L
                                    : Long.MAX_VALUE;
                        }

                        // draw + set PTS (ns) + swap → queues to encoder
                        egl.drawBitmap(currentBitmap);
                        // EGL presentation times are in nanoseconds, so the microsecond timestamp
                        // is multiplied by 1000.
                        egl.setPresentationTime(pts * 1_000L);
                        egl.swapBuffers(); // internally sends frame to encoder

                        frameNum++;

                    } else {
                        // Surface input has no input buffer to flag, so end of stream goes through
                        // signalEndOfInputStream. videoDone is set here too, so the loop can
                        // finish once audio is also done.
                        videoEncoder.signalEndOfInputStream();
                        videoDone = true;
                    }
                }

                // ---------------- Drain encoder --------------------------------
                int encOut = videoEncoder.dequeueOutputBuffer(videoInfo, 0);
                // The muxer must know every track before start(). On the encoder's first format
                // change, the video track and the copied audio track are both added and the muxer
                // started; audio copying waits for this.
                if (encOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoTrack = muxer.addTrack(videoEncoder.getOutputFormat());
                    audioTrack = muxer.addTrack(audioFormat);
                    muxer.start();
                    muxStarted = true;
                } else if (encOut >= 0) {
                    // Output that is empty or arrives before the muxer started is released without
                    // being written.
                    if (videoInfo.size > 0 && muxStarted) {
                        ByteBuffer data = videoEncoder.getOutputBuffer(encOut);
                        data.position(videoInfo.offset);
                        data.limit(videoInfo.offset + videoInfo.size);
                        muxer.writeSampleData(videoTrack, data, videoInfo);
                    }
                    videoEncoder.releaseOutputBuffer(encOut, false);
                    if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						videoDone = true;
					}
                }

                // ---------------- Write one audio sample ---------------------
                if (!audioDone && muxStarted) {
                    // clear() frees the whole buffer for the next sample; limit(n) below marks how
                    // many bytes writeSampleData takes.
                    audioBuffer.clear();
                    int n = audioExtractor.readSampleData(audioBuffer, 0);
                    // A negative size means the selected track has no more samples.
                    if (n < 0) {
                        audioDone = true;
                    } else {
						// Extractor starts at 0, so no baseUs needed
                        audioInfo.set(0, n, Math.max(0, audioExtractor.getSampleTime()),
                                audioExtractor.getSampleFlags());
                        audioBuffer.limit(n);
                        muxer.writeSampleData(audioTrack, audioBuffer, audioInfo);
                        audioExtractor.advance();
                    }
                }
            }

            // stop() finalises the MP4. It is skipped when the encoder never reported a format,
            // since nothing was written then.
            if (muxStarted) {
				muxer.stop();
			}

        } finally {
            // Releases the muxer, the encoder and the EGL renderer on success and failure alike;
            // any exception still propagates to encodeSlidesWithRetry.
            releaseVideoEncoders(muxer, videoEncoder, egl);
        }
    }

    // --------------------------------------------------- MediaCodec encoders
    // ---------------------------------------------------------------------------- Buffer fallback

    @SuppressLint("WrongConstant")
    private static void processSlideshowVideoBuffers(MediaProcessingTask task,
                                                     long totalDurationUs, int frameRate,
													 MediaFormat audioFormat,
													 MediaExtractor audioExtractor,
                                                     MediaCodec videoEncoder,
													 MediaMuxer muxer)
                                                    throws IOException {

        // ---- basic params -------------------------------------------------
        MediaFormat inFmt = videoEncoder.getInputFormat();
        // Width and height come from the configured, 16-aligned format. Stride and slice height
        // fall back to them when the encoder reports no layout of its own.
        int width  = inFmt.getInteger(MediaFormat.KEY_WIDTH);
        int height = inFmt.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = inFmt.containsKey(MediaFormat.KEY_STRIDE)
                ? inFmt.getInteger(MediaFormat.KEY_STRIDE) : width;
        int sliceH = inFmt.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
                ? inFmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;

        // One planar 4:2:0 frame is a full luma plane plus two quarter-size chroma planes. For
        // stride 640 and slice height 480 that is 640 × 480 × 3 / 2 = 460_800 bytes.
        int i420Size = stride * sliceH * 3 / 2;
        // This waits for an input buffer to read its capacity. The same buffer then carries the
        // first frame.
        int dummyIx = videoEncoder.dequeueInputBuffer(-1);
        ByteBuffer dummy = videoEncoder.getInputBuffer(dummyIx);
        // A buffer smaller than one frame makes this path unusable, so the pass fails with an
        // IOException before any frame is queued.
        if (dummy.capacity() < i420Size) {
            throw new IOException("Encoder input buffer too small ("
                    + dummy.capacity() + " < " + i420Size + ")");
        }

        // ---- pre-scale bitmaps -------------------------------------------
		MediaImages images = task.getImages();
        // Bitmaps are requested at the encoder's width and height. makeI420FromBitmap writes rows
        // of the bitmap's actual width into stride-wide planes.
        Bitmap[] bmps = preloadBitmaps(images, width, height);
        int imgIx   = 0;
        Bitmap curBmp = bmps[0];
        // Unlike the surface path, this is set even for a single image; the imgIx + 1 check below
        // keeps the last image on screen instead.
        long nextSwitchUs = images.get(0).getDuration() * 1_000L;

        // ---- muxer / audio setup -----------------------------------------
        int videoTrack = -1, audioTrack = -1;
        boolean muxStarted = false;
        MediaCodec.BufferInfo vInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo aInfo = new MediaCodec.BufferInfo();
        ByteBuffer audioBuf = ByteBuffer.allocateDirect(256 * 1024);

        // Timeout for both input and output dequeues on this path: 10 ms.
        final int TIMEOUT_US = 10_000;
        long frameDurUs = 1_000_000L / frameRate, pts = 0;
        // videoEosSent stops frame feeding once the EOS input is queued; videoEos is set only when
        // the encoder's EOS output comes back.
        boolean videoEos = false, audioEos = false, videoEosSent = false;

        Log.i(LOG_MEDIA_COMPOSER,"Processing slideshow video via buffers (I-420)");

        try {
            // Each pass queues at most one frame and then drains encoder output. One audio sample
            // is written each time the drain finds nothing ready.
            while (!videoEos || !audioEos) {

                // === 1) push video frame ======================================
                if (!videoEos && !videoEosSent) {
                    // The buffer dequeued for the capacity check carries the first frame, and
                    // dummyIx is cleared right after, so every later frame dequeues a fresh
                    // buffer.
                    int inIx = dummyIx >= 0 ? dummyIx
                            : videoEncoder.dequeueInputBuffer(TIMEOUT_US);
                    dummyIx = -1;
                    if (inIx >= 0) {
                        ByteBuffer in = videoEncoder.getInputBuffer(inIx);
                        // clear() sets position 0 and the full limit. makeI420FromBitmap writes at
                        // absolute indices, so queueInputBuffer reads i420Size bytes from offset
                        // 0.
                        in.clear();

                        makeI420FromBitmap(curBmp, in, stride, sliceH);
                        videoEncoder.queueInputBuffer(inIx, 0,
                                i420Size, pts, 0);

                        // From here pts is the timestamp of the next frame, so the switch and EOS
                        // checks below look one frame ahead.
                        pts += frameDurUs;
                        // switch picture list?
                        if (pts >= nextSwitchUs && imgIx + 1 < images.size()) {
                            // With durations of 2000 and 3000 ms, nextSwitchUs goes from 2_000_000
                            // to 5_000_000 when image 1 starts. After the last image no further
                            // switch happens.
                            imgIx++;
                            curBmp = bmps[imgIx];
                            nextSwitchUs += images.get(imgIx).getDuration() * 1_000L;
                        }
                        // Once the next frame would reach the audio duration, an empty EOS buffer
                        // is queued in a second input buffer. If none is free in time, the next
                        // pass feeds one more frame and tries again.
                        if (pts >= totalDurationUs && !videoEos) {
                            int eosIx = videoEncoder.dequeueInputBuffer(
                                    TIMEOUT_US);
                            if (eosIx >= 0) {
                                videoEncoder.queueInputBuffer(
                                        eosIx, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                videoEosSent = true;
                            }
                        }
                    }
                }

                // === 2) drain encoder ========================================
                while (true) {
                    // Keeps taking encoded output until the encoder has nothing ready within 10
                    // ms.
                    int outIx = videoEncoder.dequeueOutputBuffer(
                            vInfo, TIMEOUT_US);
                    // Audio is interleaved here, one sample per idle drain, and only while the
                    // muxer runs. Reaching the end of the audio sets audioEos and also leaves the
                    // drain loop.
                    if (outIx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // time to feed audio
                        if (!audioEos && muxStarted) {
                            audioBuf.clear();
                            int n = audioExtractor.readSampleData(
                                    audioBuf, 0);
                            if (n < 0) {
                                audioEos = true; break;
                            }
                            // Audio timestamps are used as read, because the extractor reads from
                            // the start of the file; negative values are clamped to zero.
                            aInfo.set(
                                    0,
                                    n,
                                    Math.max(0, audioExtractor.getSampleTime()),
                                    audioExtractor.getSampleFlags());
                            audioBuf.limit(n);
                            muxer.writeSampleData(audioTrack,
                                    audioBuf, aInfo);
                            audioExtractor.advance();
                        }
                        break; // exit inner drain loop
                    }
                    // As on the surface path, both tracks are added together on the first format
                    // change and the muxer is started; continue resumes draining at once.
                    if (outIx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        videoTrack = muxer.addTrack(videoEncoder.getOutputFormat());
                        audioTrack = muxer.addTrack(audioFormat);
                        muxer.start();
                        muxStarted = true;
                        continue;
                    }
                    if (outIx >= 0) {
                        // Skipped when empty or before the muxer started; the buffer is released
                        // either way.
                        if (vInfo.size > 0 && muxStarted) {
                            ByteBuffer out = videoEncoder.getOutputBuffer(outIx);
                            muxer.writeSampleData(videoTrack, out, vInfo);
                        }
                        // The outer loop ends only after this EOS output has been seen and the
                        // audio has run out.
                        if ((vInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            videoEos = true;
                        videoEncoder.releaseOutputBuffer(outIx, false);
                    }
                } // end drain loop
            }
            if (muxStarted) {
				muxer.stop();
			}

        } finally {
            // This path has no EGL renderer, hence null.
            releaseVideoEncoders(muxer, videoEncoder, null);
        }
    }

    // ------------------------------------------------------------------------------- Video-encoder utils
    // ----------------------------------------------------------------------------------------------------- Helpers

    private static MediaCodec createVideoEncoder(int width, int height,
                                                 int frameRate, boolean useSurface)
                                                    throws IOException {

		MediaCodec videoEncoder = null;
        String mimeType = "video/avc";

        // The format uses the padded size and is built before the codec is chosen. The same
        // surface flag picks both the color format and the codec search mode.
        MediaFormat videoFormat = createVideoFormat(width, height, frameRate, useSurface);
        MediaCodecInfo videoCodecInfo = selectVideoCodec(useSurface);

        if (videoCodecInfo != null) {

			// The codec is created by the exact name selectVideoCodec chose, not by MIME type, so
			// the priority order there decides which encoder runs. configure may still throw if
			// the device rejects the format.
			videoEncoder = MediaCodec.createByCodecName(videoCodecInfo.getName());
            videoEncoder.configure(videoFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);

            Log.i(LOG_MEDIA_COMPOSER,"Created video encoder: " + videoCodecInfo.getName()
                    + " (" + mimeType + ")");

        } else {

            String surfaceInfo = useSurface ? "with Surface" : "without Surface";
            Log.i(LOG_MEDIA_COMPOSER,"Unable to create video encoder "+ surfaceInfo + " (" + mimeType + ")");
        }
        // Null means no encoder fits the requested input mode; encodeSlidesWithRetry then moves to
        // buffer input.
        return videoEncoder;
    }

    private static MediaFormat createVideoFormat(int width, int height,
                                                 int frameRate, boolean useSurface) {
        final int IFRAME_INTERVAL = 2;
        int colorFormat;             //  set below
        String colorInfo;

        // Adding 15 and clearing the low four bits rounds up to a multiple of 16: 1000 becomes
        // 1008, while 720 stays 720.
        int paddedW = (width  + 15) & ~15;   // round up to multiple of 16
        int paddedH = (height + 15) & ~15;

        // Fixed at 2 Mbit/s regardless of resolution.
        int bitRate = 2_000_000;

        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", paddedW, paddedH);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE,      bitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE,    frameRate);     // integer
        // Requests a key frame every 2 seconds.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        // COLOR_FormatSurface goes with createInputSurface; YUV420Flexible goes with the planar
        // byte buffers written by makeI420FromBitmap.
        colorFormat = useSurface
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

        colorInfo = useSurface
                ? "Surface"
                : "YUV420Flexible";

        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

        Log.i(LOG_MEDIA_COMPOSER,"Created video format: "
                + paddedW + "x" + paddedH
                + " frameRate=" + frameRate
                + " colorFormat=" + colorInfo);

        return videoFormat;
    }

    /**
     * Creates the encoder's input surface and wraps it in an EGL renderer sized to the encoder's
     * configured width and height. Must be called after configure and before start.
     */
    @NotNull
	private static EglFrameRenderer createSurfaceAndFrameRenderer(MediaCodec videoEncoder) {

		Surface inSurf = videoEncoder.createInputSurface();

		MediaFormat inf  = videoEncoder.getInputFormat();
		int encW = inf.getInteger(MediaFormat.KEY_WIDTH);
		int encH = inf.getInteger(MediaFormat.KEY_HEIGHT);

		return new EglFrameRenderer(inSurf, encW, encH);
	}

    /**
     * Releases the muxer, then the encoder, then the EGL renderer, skipping nulls. stop() on an
     * encoder that never started is ignored, and release() still runs through finally.
     */
    private static void releaseVideoEncoders(MediaMuxer muxer, MediaCodec videoEncoder,
											 EglFrameRenderer egl) {
        if (muxer  != null)  muxer.release();

        if (videoEncoder != null) {
            try { videoEncoder.stop(); }
            catch (IllegalStateException ignore) { /* already stopped */ }
            finally { videoEncoder.release(); }
        }

        if (egl    != null)  egl.release();
    }

    /**
     * Loads every image up front through GraphicsUtils.loadBitmap at the given size, so memory use
     * grows with the number of images. Array indices match the image list.
     */
    private static Bitmap[] preloadBitmaps(MediaImages images, int w, int h) throws IOException {
        Bitmap[] out = new Bitmap[images.size()];
        for (int i = 0; i < images.size(); ++i) {
            out[i] = GraphicsUtils.loadBitmap(images.get(i).getImageFilename(), w, h);
        }
        return out;
    }

    /*
     * Fills dst with one I-420 frame from bmp.
     * Uses absolute puts, so dst.position() is left unchanged.
     */
    private static void makeI420FromBitmap(Bitmap bmp,
                                           ByteBuffer dst,
                                           int stride,
                                           int sliceHeight) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        int[] argb = new int[w * h];
        // getPixels with stride w copies the bitmap into a packed array, one int per pixel in
        // 0xAARRGGBB order; alpha is ignored below.
        bmp.getPixels(argb, 0, w, 0, 0, w, h);

        // ---------- Y plane ----------
        int yOffset = 0;
        // p walks the packed pixel array while yOffset walks the stride-wide destination rows.
        for (int y = 0, p = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x, ++p) {
                int c = argb[p];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8)  & 0xFF;
                int b =  c        & 0xFF;
                // BT-601 limited-range
                int yv = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                // White (255, 255, 255) gives ((220 × 255 + 128) >> 8) + 16 = 235 and black gives
                // 16, the two ends of the limited luma range.
                dst.put(yOffset + x, (byte) (yv & 0xFF));
            }
            // Fill stride padding if aligned buffer is wider than image
            for (int x = w; x < stride; ++x) dst.put(yOffset + x, (byte) 16);
            yOffset += stride;
        }
        // Fill bottom padding if slice height > image height
        for (int y = h; y < sliceHeight; ++y) {
            // Rows between the image height and the slice height are filled with luma 16, which is
            // black in limited range.
            int row = y * stride;
            for (int x = 0; x < stride; ++x) dst.put(row + x, (byte) 16);
        }

        // ---------- U & V planes (flat) ----------
        int uOffset = stride * sliceHeight;
        // The planes follow each other without gaps: Y takes stride × sliceHeight bytes, U takes a
        // quarter of that, then V follows. For stride 640 and slice height 480, U starts at
        // 307_200 and V at 384_000.
        int vOffset = uOffset + (stride / 2) * (sliceHeight / 2);

        // U
        for (int y = 0; y < sliceHeight / 2; ++y) {
            for (int x = 0; x < stride / 2; ++x) {
                // Each chroma sample takes the top-left pixel of its 2×2 block, without averaging.
                // The Math.min clamps keep reads inside the bitmap when the planes are larger than
                // the image.
                int srcX = Math.min(x * 2, w - 1);
                int srcY = Math.min(y * 2, h - 1);
                int p = srcY * w + srcX;
                // Gray pixels give U = 128, because the coefficients -38, -74 and 112 sum to zero:
                // ((0 + 128) >> 8) + 128 = 128.
                int u = ((-38 * ((argb[p] >> 16) & 0xFF)
                        - 74 * ((argb[p] >> 8) & 0xFF)
                        + 112 *  (argb[p] & 0xFF) + 128) >> 8) + 128;
                dst.put(uOffset + y * (stride / 2) + x, (byte) u);
            }
            // right padding
            for (int x = (w + 1) / 2; x < stride / 2; ++x)
                dst.put(uOffset + y * (stride / 2) + x, (byte) 128);
        }
        // bottom padding
        for (int y = (h + 1) / 2; y < sliceHeight / 2; ++y) {
            // Chroma rows below the image are set to 128, neutral chroma. The right-padding loop
            // above does the same for columns past the image width, replacing the clamped samples
            // there.
            for (int x = 0; x < stride / 2; ++x)
                dst.put(uOffset + y * (stride / 2) + x, (byte) 128);
        }

        // V
        for (int y = 0; y < sliceHeight / 2; ++y) {
            for (int x = 0; x < stride / 2; ++x) {
                int srcX = Math.min(x * 2, w - 1);
                int srcY = Math.min(y * 2, h - 1);
                int p = srcY * w + srcX;
                // V uses the red-weighted coefficients 112, -94 and -18, which also sum to zero,
                // so gray again gives 128.
                int v = ((112 * ((argb[p] >> 16) & 0xFF)
                        - 94 * ((argb[p] >> 8) & 0xFF)
                        - 18 *  (argb[p] & 0xFF) + 128) >> 8) + 128;
                dst.put(vOffset + y * (stride / 2) + x, (byte) v);
            }
            for (int x = (w + 1) / 2; x < stride / 2; ++x)
                dst.put(vOffset + y * (stride / 2) + x, (byte) 128);
        }
        // bottom padding for V
        for (int y = (h + 1) / 2; y < sliceHeight / 2; ++y) {
            for (int x = 0; x < stride / 2; ++x)
                dst.put(vOffset + y * (stride / 2) + x, (byte) 128);
        }
    }

	/**
	* @return true iff a MediaCodec decoder on this device
	* can be created and configured for the given MediaFormat
	* (useful for Ogg/Vorbis, Ogg/Opus, WebM, etc.).
	*/
	public static boolean canDecodeAudio(MediaFormat format) {
		// The probe goes only as far as configure, without starting the decoder. A null or unknown
		// MIME type and a rejected format all land in the catch and give false.
		try {
			String mime = format.getString(MediaFormat.KEY_MIME);
			MediaCodec decoder = MediaCodec.createDecoderByType(mime);
			decoder.configure(format,
					/*surface=*/ null,
					/*crypto=*/   null,
					/*flags=*/    0);
			// Released at once on success, since the decoder served only as a probe.
			decoder.release();
			return true;  // supported!
		} catch (Exception e) {
			return false; // not supported
		}
	}

	/**
	* Convenience helper that checks for WebM/Opus support
	* by building a minimal Opus MediaFormat and calling canDecodeAudio.
	*/
	public static boolean canDecodeWebMAudio() {
		// 48 kHz stereo Opus
		String mimeType = MediaFormat.MIMETYPE_AUDIO_OPUS;
		// The format carries only MIME type, sample rate and channel count, so the answer reflects
		// whether an Opus decoder exists and accepts that minimal format.
		MediaFormat format = MediaFormat.createAudioFormat(mimeType,
														   /*sampleRate*/ 48000,
														   /*channels*/   2);
		return canDecodeAudio(format);
	}
}
