/*
 * Loads the bundled ONNX model from the classpath once and shares one session, plus the framing
 * parameters read from the model's custom metadata. getInstance builds the single instance lazily
 * under the class lock. The constructor opens the session, takes the first two keys of its input
 * map (in that map's iteration order) as the spectrum and state input names, and parses sample
 * rate, FFT size, hop length and bin count as integers. The starting recurrent state is built from
 * two comma-separated metadata lists and handed out only as copies, so concurrent streams can
 * share the session while each evolves its own state.
 */
package org.renvaren.app.builder.common.audio.denoise.dpdfnet;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DPDFNetModel
{
	private static final String MODEL_RESOURCE = "/audio/dpdfnet/dpdfnet2_48khz_hr.onnx";
	/**
	 * Set on the first successful getInstance call and reused afterwards; a failed load leaves it
	 * null so the next call retries.
	 */
	private static DPDFNetModel sInstance;

	private final OrtSession mSession;
	private final float[] mInitialState;
	private final String mSpecInputName;
	private final String mStateInputName;
	private final int mSampleRate;
	private final int mFftSize;
	private final int mHopSize;
	private final int mFrequencyBins;

	private DPDFNetModel(byte[] modelBytes) throws OrtException
	{
		OrtEnvironment environment = OrtEnvironment.getEnvironment();
		OrtSession.SessionOptions options = new OrtSession.SessionOptions();
		// One thread per operator; concurrency comes from DPDFNetNoiseReducer running several
		// files on its own pool against this shared session.
		options.setIntraOpNumThreads(1);
		options.setInterOpNumThreads(1);
		options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);

		mSession = environment.createSession(modelBytes, options);
		// Needs at least two inputs; with fewer, get(1) throws IndexOutOfBoundsException.
		List<String> inputNames = new ArrayList<>(mSession.getInputInfo().keySet());
		mSpecInputName = inputNames.get(0);
		mStateInputName = inputNames.get(1);

		Map<String, String> metadata = mSession.getMetadata().getCustomMetadata();
		mSampleRate = getInt(metadata, "sample_rate");
		mFftSize = getInt(metadata, "n_fft");
		mHopSize = getInt(metadata, "hop_length");
		mFrequencyBins = getInt(metadata, "freq_bins");
		mInitialState = buildInitialState(metadata);
	}

	public static synchronized DPDFNetModel getInstance() throws IOException, OrtException
	{
		if (sInstance == null) {
			try (InputStream in = DPDFNetModel.class.getResourceAsStream(MODEL_RESOURCE)) {
				if (in == null) {
					throw new IOException("DPDFNet model not found: " + MODEL_RESOURCE);
				}
				sInstance = new DPDFNetModel(in.readAllBytes());
			}
		}
		return sInstance;
	}

	/**
	 * Slots from 0 hold erb_norm_state_size ERB values and the spectral values follow directly,
	 * with any remaining slots left at zero. For example, with state_size 10, erb 3 and spec 4,
	 * indices 0-2 and 3-6 are filled and 7-9 stay 0.
	 */
	private static float[] buildInitialState(Map<String, String> metadata)
	{
		float[] state = new float[getInt(metadata, "state_size")];
		int erbSize = getInt(metadata, "erb_norm_state_size");
		int specSize = getInt(metadata, "spec_norm_state_size");
		copyValues(metadata.get("erb_norm_init"), state, 0, erbSize);
		copyValues(metadata.get("spec_norm_init"), state, erbSize, specSize);
		return state;
	}

	/**
	 * Reads only the first count items and ignores extras. Fewer items throws
	 * ArrayIndexOutOfBoundsException, and a missing key (null values) throws NullPointerException.
	 */
	private static void copyValues(String values, float[] state, int offset, int count)
	{
		String[] items = values.split(",");
		for (int i = 0; i < count; i++) {
			state[offset + i] = Float.parseFloat(items[i].trim());
		}
	}

	/**
	 * A missing key fails with IllegalStateException and a non-integer value fails with
	 * NumberFormatException. Surrounding whitespace is trimmed first.
	 */
	private static int getInt(Map<String, String> metadata, String key)
	{
		String value = metadata.get(key);
		if (value == null) {
			throw new IllegalStateException("DPDFNet model is missing metadata: " + key);
		}
		return Integer.parseInt(value.trim());
	}

	public OrtSession getSession()
	{
		return mSession;
	}

	public String getSpecInputName()
	{
		return mSpecInputName;
	}

	public String getStateInputName()
	{
		return mStateInputName;
	}

	/**
	 * Returns a copy so no caller can change the template that later streams start from.
	 */
	public float[] createInitialState()
	{
		return mInitialState.clone();
	}

	public int getSampleRate()
	{
		return mSampleRate;
	}

	public int getFftSize()
	{
		return mFftSize;
	}

	public int getHopSize()
	{
		return mHopSize;
	}

	public int getFrequencyBins()
	{
		return mFrequencyBins;
	}
}
