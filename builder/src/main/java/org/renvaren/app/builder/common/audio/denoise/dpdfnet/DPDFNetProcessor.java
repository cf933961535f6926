/*
 * Enhances a sample stream frame by frame. Input is reflect-padded at the start, cut into
 * overlapping Vorbis-windowed frames, transformed, and run through the model with a carried
 * recurrent state. The result is optionally blended with the noisy spectrum from
 * NOISY_FRAME_OFFSET frames earlier, inverse-transformed, and overlap-added. Output is delayed and
 * trimmed so that the sink receives exactly as many samples as were passed in. Callers call
 * process any number of times and then finish once. Each instance holds per-stream state, so every
 * stream needs its own instance.
 */
package org.renvaren.app.builder.common.audio.denoise.dpdfnet;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Streams mono 48 kHz audio through the DPDFNet speech-enhancement model. */
public class DPDFNetProcessor
{
	/**
	 * Also the size of the ring of stored noisy spectra.
	 */
	private static final int NOISY_FRAME_OFFSET = 4;

	private final DPDFNetModel mModel;
	private final OrtEnvironment mEnvironment;
	private final SampleSink mSink;
	private final int mFftSize;
	private final int mHopSize;
	private final int mBins;
	/**
	 * The blend weight of the noisy spectrum, recovered from the dB limit: 12.04 dB gives 0.25.
	 * Null gives 0, which means pure enhanced output.
	 */
	private final float mNoisyMix;
	private final MixedRadixFft mFft;
	private final double[] mWindow;
	private final double[] mWindowSumSquares;
	private float[] mState;

	private final float[] mHead;
	private int mHeadCount = 0;
	private final double[] mFrame;
	private int mFrameCount = 0;
	private long mFramesProcessed = 0;
	private final double[][] mNoisyRe;
	private final double[][] mNoisyIm;
	private final double[] mOverlap;
	private long mInputCount = 0;
	private long mOutputCount = 0;
	private final float[] mOutput;
	private int mOutputFill = 0;

	public interface SampleSink
	{
		void write(float[] samples, int count) throws Exception;
	}

	public DPDFNetProcessor(DPDFNetModel model, Double attenuationLimitDb, SampleSink sink)
	{
		mModel = model;
		mEnvironment = OrtEnvironment.getEnvironment();
		mSink = sink;
		mFftSize = model.getFftSize();
		mHopSize = model.getHopSize();
		mBins = model.getFrequencyBins();
		mNoisyMix = attenuationLimitDb == null
			? 0 : (float) Math.pow(10.0, -attenuationLimitDb.doubleValue() / 20.0);
		mFft = new MixedRadixFft(mFftSize);
		mWindow = buildVorbisWindow(mFftSize);
		// Normalisation sums only two window copies, so fftSize must be at least 2*hopSize,
		// otherwise the index runs past the window, and the overlap is exactly two frames.
		mWindowSumSquares = new double[mHopSize];
		for (int i = 0; i < mHopSize; i++) {
			mWindowSumSquares[i] = mWindow[i] * mWindow[i] +
				mWindow[i + mHopSize] * mWindow[i + mHopSize];
		}
		mState = model.createInitialState();
		// Collects the first hop+1 samples, which are needed to build the reflected prefix.
		mHead = new float[mHopSize + 1];
		mFrame = new double[mFftSize];
		mNoisyRe = new double[NOISY_FRAME_OFFSET][];
		mNoisyIm = new double[NOISY_FRAME_OFFSET][];
		mOverlap = new double[mFftSize];
		mOutput = new float[4096];
	}

	/**
	 * Vorbis power-complementary window: sin(pi/2*sin^2(pi*(n+0.5)/size)), with values rounded
	 * through float.
	 */
	private static double[] buildVorbisWindow(int size)
	{
		double[] window = new double[size];
		double half = size / 2.0;
		for (int n = 0; n < size; n++) {
			double s = Math.sin(0.5 * Math.PI * (n + 0.5) / half);
			window[n] = (float) Math.sin(0.5 * Math.PI * s * s);
		}
		return window;
	}

	public void process(float[] samples, int count) throws Exception
	{
		for (int i = 0; i < count; i++) {
			float sample = samples[i];
			mInputCount++;
			if (mHeadCount < mHead.length) {
				mHead[mHeadCount++] = sample;
				if (mHeadCount == mHead.length) {
					// Prefix of hop samples mirrored about sample 0, excluding sample 0 itself.
					// For example, with hop 2 and head a,b,c, the padded start is c,b,a,b,c.
					for (int k = mHopSize; k >= 1; k--) {
						addPaddedSample(mHead[k]);
					}
					for (float value : mHead) {
						addPaddedSample(value);
					}
				}
			} else {
				addPaddedSample(sample);
			}
		}
	}

	public void finish() throws Exception
	{
		// Input shorter than hop+1 never formed a frame, so it is passed through unchanged.
		if (mHeadCount < mHead.length) {
			for (int i = 0; i < mHeadCount; i++) {
				emit(mHead[i]);
			}
		} else {
			// Enough zero padding to push every real sample out of the overlap-add; any remaining
			// shortfall is then filled with silence.
			for (int i = 0; i < 3 * mFftSize; i++) {
				addPaddedSample(0f);
			}
			while (mOutputCount < mInputCount) {
				emit(0f);
			}
		}
		flushOutput();
	}

	private void addPaddedSample(float sample) throws Exception
	{
		mFrame[mFrameCount++] = sample;
		if (mFrameCount == mFftSize) {
			processFrame();
			System.arraycopy(mFrame, mHopSize, mFrame, 0, mFftSize - mHopSize);
			mFrameCount = mFftSize - mHopSize;
		}
	}

	private void processFrame() throws Exception
	{
		double[] windowed = new double[mFftSize];
		for (int n = 0; n < mFftSize; n++) {
			windowed[n] = (float) (mFrame[n] * mWindow[n]);
		}

		double[] noisyRe = new double[mBins];
		double[] noisyIm = new double[mBins];
		mFft.realForward(windowed, noisyRe, noisyIm);
		float[] enhanced = runModel(noisyRe, noisyIm);

		// Reads the spectrum stored four frames ago before overwriting its slot. The slot is null
		// during the first four frames, so those frames get only (1-mix) times the enhanced
		// output.
		int slot = (int) (mFramesProcessed % NOISY_FRAME_OFFSET);
		double[] delayedRe = mNoisyRe[slot];
		double[] delayedIm = mNoisyIm[slot];
		double[] mixRe = new double[mBins];
		double[] mixIm = new double[mBins];
		for (int k = 0; k < mBins; k++) {
			double re = (1 - mNoisyMix) * enhanced[2 * k];
			double im = (1 - mNoisyMix) * enhanced[2 * k + 1];
			if (mNoisyMix > 0 && delayedRe != null) {
				re += (double) (mNoisyMix * (float) delayedRe[k]);
				im += (double) (mNoisyMix * (float) delayedIm[k]);
			}
			mixRe[k] = re;
			mixIm[k] = im;
		}
		mNoisyRe[slot] = noisyRe;
		mNoisyIm[slot] = noisyIm;

		double[] frameOut = new double[mFftSize];
		mFft.realInverse(mixRe, mixIm, frameOut);
		for (int n = 0; n < mFftSize; n++) {
			mOverlap[n] += frameOut[n] * mWindow[n];
		}
		// Frame j completes padded positions j*hop to j*hop+hop-1. The first hop+2*fftSize
		// positions, the reflected prefix plus 2*fftSize more, are dropped. For example, with fft
		// 8 and hop 4, skip is 20, so emission starts at frame 5.
		long overlapStart = mFramesProcessed * mHopSize;
		long skip = (long) mHopSize + 2L * mFftSize;
		for (int i = 0; i < mHopSize; i++) {
			long index = overlapStart + i;
			if (index >= skip && mOutputCount < mInputCount) {
				emit((float) (mOverlap[i] / mWindowSumSquares[i]));
			}
		}
		// Shift the overlap left by one hop and clear the freed tail.
		System.arraycopy(mOverlap, mHopSize, mOverlap, 0, mFftSize - mHopSize);
		Arrays.fill(mOverlap, mFftSize - mHopSize, mFftSize, 0.0);
		mFramesProcessed++;
	}

	/**
	 * mBins must be at least fftSize/2+1, because realForward copies that many bins.
	 */
	private float[] runModel(double[] re, double[] im) throws OrtException
	{
		float[] spec = new float[mBins * 2];
		for (int k = 0; k < mBins; k++) {
			spec[2 * k] = (float) re[k];
			spec[2 * k + 1] = (float) im[k];
		}
		float[] enhanced = new float[mBins * 2];
		Map<String, OnnxTensor> inputs = new HashMap<>();
		// The spectrum is interleaved re,im per bin in shape [1,1,bins,2], and the state is flat.
		// Output 0 is the enhanced spectrum in the same layout, and output 1 replaces the state
		// for the next frame.
		try (OnnxTensor specTensor = OnnxTensor.createTensor(mEnvironment,
			FloatBuffer.wrap(spec), new long[] {1, 1, mBins, 2});
			OnnxTensor stateTensor = OnnxTensor.createTensor(mEnvironment,
				FloatBuffer.wrap(mState), new long[] {mState.length})) {
			inputs.put(mModel.getSpecInputName(), specTensor);
			inputs.put(mModel.getStateInputName(), stateTensor);
			try (OrtSession.Result result = mModel.getSession().run(inputs)) {
				((OnnxTensor) result.get(0)).getFloatBuffer().get(enhanced);
				float[] state = new float[mState.length];
				((OnnxTensor) result.get(1)).getFloatBuffer().get(state);
				mState = state;
			}
		}
		return enhanced;
	}

	/**
	 * Batches up to 4096 samples before each sink call; finish flushes the remainder.
	 */
	private void emit(float sample) throws Exception
	{
		mOutput[mOutputFill++] = sample;
		mOutputCount++;
		if (mOutputFill == mOutput.length) {
			flushOutput();
		}
	}

	private void flushOutput() throws Exception
	{
		if (mOutputFill > 0) {
			mSink.write(mOutput, mOutputFill);
			mOutputFill = 0;
		}
	}
}
