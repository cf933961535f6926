/*
 * Holds one received contribution together with the envelope it came in, the folder or zip it was
 * read from, and its audio and photo files, either of which is null when absent or not resolved.
 */
package org.renvaren.app.builder.dictionary.contribution;

import java.io.File;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.ContributionEnvelope;

public class ReceivedContribution {
	private final Contribution mContribution;
	private final ContributionEnvelope mEnvelope;
	private final File mPackageFile;
	private final File mAudioFile;
	private final File mPhotoFile;

	public ReceivedContribution(Contribution contribution, ContributionEnvelope envelope, File packageFile, File audioFile, File photoFile) {
		mContribution = contribution;
		mEnvelope = envelope;
		mPackageFile = packageFile;
		mAudioFile = audioFile;
		mPhotoFile = photoFile;
	}

	public Contribution getContribution() {
		return mContribution;
	}

	public ContributionEnvelope getEnvelope() {
		return mEnvelope;
	}

	public File getPackageFile() {
		return mPackageFile;
	}

	public File getAudioFile() {
		return mAudioFile;
	}

	public File getPhotoFile() {
		return mPhotoFile;
	}

	/**
	 * Falls back to the envelope's creation time when the contribution's own is blank, so such
	 * contributions in one package share the envelope's time when load sorts them.
	 */
	public String getCreatedAt() {
		String result = mContribution.getCreatedAt();
		return StringUtils.isNotBlank(result) ? result : mEnvelope.getCreatedAt();
	}
}
