/*
 * Denoises whole files by piping audio through two ffmpeg processes. The decoder turns any input
 * into mono little-endian 32-bit float PCM on its stdout at the model's sample rate. The encoder
 * writes whatever float samples arrive on its stdin to the output file as float PCM. process reads
 * the decoder output in blocks, feeds it to a DPDFNetProcessor whose sink writes enhanced samples
 * to the encoder, and throws with the collected stderr text if either process exits non-zero.
 * processFiles runs process for many files on a small fixed pool, collecting outputs and per-file
 * error messages.
 */
package org.renvaren.app.builder.common.audio.denoise.dpdfnet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.renvaren.app.builder.common.utils.FileUtils;

/** Streams mono 48 kHz audio through the DPDFNet speech-enhancement model. */
public class DPDFNetNoiseReducer
{
	public static final String OUTPUT_EXTENSION = "wav";

	/**
	 * One block is 8192 floats, or 32768 bytes; this size is used both for the read buffer and the
	 * write staging buffer.
	 */
	private static final int BLOCK_SAMPLES = 8192;
	private static final int MAX_THREADS = 4;

	private final String mFfmpegCommand;

	public interface ProgressListener
	{
		void onFileCompleted(int numberOfFilesProcessed, int totalNumberOfFiles);
	}

	public DPDFNetNoiseReducer(String ffmpegCommand)
	{
		mFfmpegCommand = ffmpegCommand;
	}

	/**
	 * Looks the class up without running its static initialisers. LinkageError covers a class that
	 * is present but cannot be linked.
	 */
	public static boolean isAvailable()
	{
		try {
			Class.forName("ai.onnxruntime.OrtEnvironment", false, DPDFNetNoiseReducer.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/**
	 * The level is a percentage of noise removed, mapped to the attenuation limit of the leftover
	 * noisy mix. For example, 75 gives a mix of 0.25, which is about 12.04 dB, and 0 gives 0 dB. A
	 * level of 100 or more returns null, meaning no noisy mix at all. DPDFNetProcessor converts
	 * the dB value back, so 12.04 dB returns to 0.25.
	 */
	public static Double getAttenuationLimitDb(int noiseReductionLevel)
	{
		Double result = null;
		if (noiseReductionLevel < 100) {
			double noisyMix = 1.0 - noiseReductionLevel / 100.0;
			result = -20.0 * Math.log10(noisyMix);
		}
		return result;
	}

	/**
	 * Uses half the cores, clamped to the range 1-4. For example, 12 cores give 4 threads, and 1
	 * core gives 0, raised to 1.
	 */
	public static int getDefaultThreadCount()
	{
		return Math.max(1, Math.min(MAX_THREADS, Runtime.getRuntime().availableProcessors() / 2));
	}

	public Map<File, String> processFiles(List<File> inputFiles, String outputFolder,
		int noiseReductionLevel, Map<File, String> errors, ProgressListener listener)
		throws InterruptedException
	{
		Map<File, String> results = new HashMap<>();
		ExecutorService executor = Executors.newFixedThreadPool(getDefaultThreadCount());
		List<Future<String>> futures = new ArrayList<>();
		try {
			for (int i = 0; i < inputFiles.size(); i++) {
				File inputFile = inputFiles.get(i);
				String baseName = FileUtils.filenameWithoutPathAndExt(inputFile.getName());
				// The list index prefix keeps names distinct when inputs share a base name. For
				// example, entry 3, /a/talk.mp3, becomes outputFolder/3-talk.wav.
				String outputFile = new File(outputFolder, i + "-" + baseName + "." + OUTPUT_EXTENSION).getPath();
				futures.add(executor.submit(() -> {
					process(inputFile.getPath(), outputFile, noiseReductionLevel);
					return outputFile;
				}));
			}

			// Waits in submission order, so progress counts rise steadily, but a slow early file
			// holds back reports for later files that have already finished. Duplicate File
			// entries overwrite each other's result or error.
			for (int i = 0; i < futures.size(); i++) {
				try {
					results.put(inputFiles.get(i), futures.get(i).get());
				} catch (ExecutionException e) {
					// The cause's message may be null; String.valueOf then stores the text "null".
					errors.put(inputFiles.get(i), String.valueOf(e.getCause().getMessage()));
				}
				if (listener != null) {
					listener.onFileCompleted(i + 1, futures.size());
				}
			}
		} finally {
			// Runs also when waiting is interrupted, interrupting running tasks, which process
			// notices between blocks.
			executor.shutdownNow();
		}
		return results;
	}

	public void process(String inputFile, String outputFile, int noiseReductionLevel) throws Exception
	{
		DPDFNetModel model = DPDFNetModel.getInstance();
		String sampleRate = Integer.toString(model.getSampleRate());

		Process decoder = new ProcessBuilder(Arrays.asList(mFfmpegCommand,
			"-nostdin", "-hide_banner", "-loglevel", "error",
			"-i", inputFile,
			"-vn", "-ac", "1", "-ar", sampleRate,
			"-f", "f32le", "-acodec", "pcm_f32le",
			"pipe:1"))
			.start();
		Process encoder = new ProcessBuilder(Arrays.asList(mFfmpegCommand,
			"-y", "-hide_banner", "-loglevel", "error",
			"-f", "f32le", "-ar", sampleRate, "-ac", "1",
			"-i", "pipe:0",
			"-acodec", "pcm_f32le",
			outputFile))
			.start();

		StringBuilder errors = new StringBuilder();
		// Both stderr streams and the encoder's stdout are drained on background threads so that
		// neither process stalls on a full pipe.
		Thread decoderErrors = drainInBackground(decoder.getErrorStream(), errors);
		Thread encoderErrors = drainInBackground(encoder.getErrorStream(), errors);
		drainInBackground(encoder.getInputStream(), null);

		boolean completed = false;
		try (InputStream in = new BufferedInputStream(decoder.getInputStream());
			OutputStream out = new BufferedOutputStream(encoder.getOutputStream())) {
			// Reused for every sink call; the sink runs on this thread, inside processor calls.
			ByteBuffer outBytes = ByteBuffer.allocate(BLOCK_SAMPLES * Float.BYTES)
				.order(ByteOrder.LITTLE_ENDIAN);
			DPDFNetProcessor processor = new DPDFNetProcessor(model, getAttenuationLimitDb(noiseReductionLevel),
				(decoded, decodedCount) -> writeSamples(out, outBytes, decoded, decodedCount));

			byte[] inBytes = new byte[BLOCK_SAMPLES * Float.BYTES];
			float[] samples = new float[BLOCK_SAMPLES];
			int pending = 0;
			int read;
			// New bytes are appended after any leftover partial float. For example, reading 10
			// bytes converts 2 floats and carries 2 bytes to the front of the buffer.
			while ((read = in.read(inBytes, pending, inBytes.length - pending)) != -1) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				pending += read;
				int count = pending / Float.BYTES;
				ByteBuffer.wrap(inBytes, 0, count * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN)
					.asFloatBuffer().get(samples, 0, count);
				processor.process(samples, count);
				pending -= count * Float.BYTES;
				System.arraycopy(inBytes, count * Float.BYTES, inBytes, 0, pending);
			}
			processor.finish();
			completed = true;
		} finally {
			// On any exception, kill both children so they do not outlive the failed run.
			if (!completed) {
				decoder.destroy();
				encoder.destroy();
			}
		}

		// Closing out above sends EOF to the encoder's stdin, which it needs before it can finish
		// and exit.
		int decoderExit = decoder.waitFor();
		int encoderExit = encoder.waitFor();
		// Joining ensures all stderr text is collected before it goes into the exception message.
		decoderErrors.join();
		encoderErrors.join();
		if (decoderExit != 0 || encoderExit != 0) {
			throw new IOException("DPDFNet noise reduction failed: " + errors.toString().trim());
		}
	}

	/**
	 * Writes in chunks no larger than the buffer's capacity. The float view starts at position 0
	 * after clear and keeps the buffer's little-endian order.
	 */
	private static void writeSamples(OutputStream out, ByteBuffer buffer, float[] samples, int count)
		throws IOException
	{
		for (int offset = 0; offset < count;) {
			int length = Math.min(count - offset, buffer.capacity() / Float.BYTES);
			buffer.clear();
			buffer.asFloatBuffer().put(samples, offset, length);
			out.write(buffer.array(), 0, length * Float.BYTES);
			offset += length;
		}
	}

	/**
	 * A null text discards the bytes. Bytes are decoded with the platform charset, and appends are
	 * synchronized because two threads share one builder. An IOException just ends the drain, and
	 * daemon threads do not keep the JVM alive.
	 */
	private static Thread drainInBackground(InputStream stream, StringBuilder text)
	{
		Thread thread = new Thread(() -> {
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = stream.read(buffer)) != -1) {
					if (text != null) {
						synchronized (text) {
							text.append(new String(buffer, 0, read));
						}
					}
				}
			} catch (IOException e) {
			}
		}, "DPDFNetProcessOutput");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
