/*
 * Computes discrete Fourier transforms of any length by recursive decimation in time on the
 * smallest factor, using sine and cosine tables sized to the length. realForward keeps the
 * non-negative-frequency half of a real signal's spectrum. realInverse rebuilds the full
 * conjugate-symmetric spectrum from that half and returns the real signal scaled by 1/size.
 */
package org.renvaren.app.builder.common.audio.denoise.dpdfnet;

class MixedRadixFft
{
	private final int mSize;
	private final double[] mCos;
	private final double[] mSin;

	public MixedRadixFft(int size)
	{
		mSize = size;
		mCos = new double[size];
		mSin = new double[size];
		for (int k = 0; k < size; k++) {
			double angle = -2.0 * Math.PI * k / size;
			mCos[k] = Math.cos(angle);
			mSin[k] = Math.sin(angle);
		}
	}

	public void realForward(double[] samples, double[] binsRe, double[] binsIm)
	{
		double[] re = new double[mSize];
		double[] im = new double[mSize];
		transform(samples, new double[mSize], re, im);
		int bins = mSize / 2 + 1;
		System.arraycopy(re, 0, binsRe, 0, bins);
		System.arraycopy(im, 0, binsIm, 0, bins);
	}

	/**
	 * Forward-transforms the conjugate of the full spectrum. For a real signal, the real part of
	 * that result equals size times the signal.
	 */
	public void realInverse(double[] binsRe, double[] binsIm, double[] samples)
	{
		int bins = mSize / 2 + 1;
		double[] re = new double[mSize];
		double[] im = new double[mSize];
		for (int k = 0; k < bins; k++) {
			re[k] = binsRe[k];
			im[k] = -binsIm[k];
		}
		// DC, and Nyquist when size is even, must be real for a real signal.
		im[0] = 0.0;
		if (mSize % 2 == 0) {
			im[mSize / 2] = 0.0;
		}
		for (int k = bins; k < mSize; k++) {
			re[k] = binsRe[mSize - k];
			im[k] = binsIm[mSize - k];
		}

		double[] outRe = new double[mSize];
		double[] outIm = new double[mSize];
		transform(re, im, outRe, outIm);
		for (int n = 0; n < mSize; n++) {
			samples[n] = outRe[n] / mSize;
		}
	}

	private void transform(double[] inRe, double[] inIm, double[] outRe, double[] outIm)
	{
		transform(inRe, inIm, 0, 1, mSize, outRe, outIm, 0);
	}

	private void transform(double[] inRe, double[] inIm, int start, int stride, int n,
		double[] outRe, double[] outIm, int outOffset)
	{
		if (n == 1) {
			outRe[outOffset] = inRe[start];
			outIm[outOffset] = inIm[start];
		} else {
			// Splits into radix interleaved subsequences of length m and combines them as X[k] =
			// sum of W^(r*k) times Y_r[k mod m]. For example, n=6 gives radix 2 and m 3. A prime n
			// becomes a direct O(n^2) sum.
			int radix = smallestFactor(n);
			int m = n / radix;
			for (int r = 0; r < radix; r++) {
				transform(inRe, inIm, start + r * stride, stride * radix, m, outRe, outIm, outOffset + r * m);
			}
			double[] sumRe = new double[n];
			double[] sumIm = new double[n];
			// Scales the table index, since tables are sized for mSize, not n.
			int twiddleStep = mSize / n;
			for (int k = 0; k < n; k++) {
				int block = k % m;
				double re = 0.0;
				double im = 0.0;
				for (int r = 0; r < radix; r++) {
					// The long product avoids int overflow before the modulo.
					int index = (int) (((long) r * k * twiddleStep) % mSize);
					double valueRe = outRe[outOffset + r * m + block];
					double valueIm = outIm[outOffset + r * m + block];
					re += valueRe * mCos[index] - valueIm * mSin[index];
					im += valueRe * mSin[index] + valueIm * mCos[index];
				}
				sumRe[k] = re;
				sumIm[k] = im;
			}
			System.arraycopy(sumRe, 0, outRe, outOffset, n);
			System.arraycopy(sumIm, 0, outIm, outOffset, n);
		}
	}

	/**
	 * Returns n itself when n is prime: 15 gives 3, and 7 gives 7.
	 */
	private static int smallestFactor(int n)
	{
		int result = n;
		for (int f = 2; f * f <= n; f++) {
			if (n % f == 0) {
				result = f;
				break;
			}
		}
		return result;
	}
}
