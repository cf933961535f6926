/*
 * Models one user contribution as a mutable record. It holds a kind, a word, an entry identifier,
 * text and its language, an optional audio recording with duration and waveform levels, an
 * optional photo, created and sent times, a status, and headwords already in the dictionary that
 * look the same. Most setters clean their input: nulls become empty strings, words and texts are
 * normalized, and negative durations clamp to zero. copy() duplicates a record with its own lists,
 * and isComplete() checks the minimum a record needs.
 */
package org.renvaren.app.lib.dictionary.contribution;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * One community contribution, of the kind given by {@link #mType}
 * (see {@link ContributionType}), e.g. a proposed new word or a comment on an existing entry.
 */
public class Contribution
{
    /**
     * This is a random UUID string set at construction; copy() carries it over, so a copy and its
     * source share the id.
     */
    private String mId;
    private ContributionType mType = ContributionType.NEW_WORD;
    private String mWord = "";
    private String mEntryGuid = ""; // entry comment: identifies the entry
    private String mText = ""; // typed description (new word) or comment text (entry comment)
    private String mTextLang = "";
    private String mAudioFilename = "";
    private long mAudioDurationMs = 0;
    /**
     * The list is final: setAudioWaveform replaces its contents in place, and the getter hands out
     * this same live list, so edits through it change the record.
     */
    private final List<Integer> mAudioWaveform = new ArrayList<>();
    private String mPhotoFilename = "";
    private String mCreatedAt = "";
    private String mSentAt = "";
    private ContributionStatus mStatus = ContributionStatus.PENDING;
    // Headwords already in the dictionary that look the same.
    private final List<HeadwordMatch> mExistingMatches = new ArrayList<>();

    public Contribution()
    {
        // Each new instance gets a fresh random id, so two separately made records differ unless
        // setId or copy assigns one.
        mId = UUID.randomUUID().toString();
    }

    public Contribution(final ContributionType type)
    {
        // The no-argument constructor runs first, so the id is generated before the type is
        // applied.
        this();
        mType = type;
    }

    public String getId()
    {
        return mId;
    }

    public void setId(final String id)
    {
        mId = id;
    }

    public ContributionType getType()
    {
        return mType;
    }

    public void setType(final ContributionType type)
    {
        mType = type;
    }

    public boolean isNewWord()
    {
        return mType == ContributionType.NEW_WORD;
    }

    public boolean isEntryComment()
    {
        return mType == ContributionType.ENTRY_COMMENT;
    }

    public String getWord()
    {
        return mWord;
    }

    public void setWord(final String word)
    {
        mWord = normalize(word);
    }

    public String getEntryGuid()
    {
        return mEntryGuid;
    }

    public void setEntryGuid(final String entryGuid)
    {
        // The entry identifier is only trimmed, not passed through normalize, so its characters
        // keep their original Unicode form.
        mEntryGuid = StringUtils.nullToEmpty(entryGuid).trim();
    }

    public String getText()
    {
        return mText;
    }

    public void setText(final String text)
    {
        mText = normalize(text);
    }

    /** Whether a non-blank meaning/description was entered. */
    public boolean hasText()
    {
        return StringUtils.isNotBlank(mText);
    }

    public String getTextLang()
    {
        return mTextLang;
    }

    public void setTextLang(final String textLang)
    {
        // Unlike the word and text, the language tag is neither trimmed nor normalized; only null
        // is turned into an empty string.
        mTextLang = StringUtils.nullToEmpty(textLang);
    }

    public String getAudioFilename()
    {
        return mAudioFilename;
    }

    public void setAudioFilename(final String audioFilename)
    {
        mAudioFilename = StringUtils.nullToEmpty(audioFilename);
    }

    public boolean hasAudio()
    {
        return StringUtils.isNotBlank(mAudioFilename);
    }

    public long getAudioDurationMs()
    {
        return mAudioDurationMs;
    }

    public void setAudioDurationMs(final long durationMs)
    {
        // A negative duration is clamped, so setAudioDurationMs(-5) stores 0.
        mAudioDurationMs = Math.max(0, durationMs);
    }

    public List<Integer> getAudioWaveform()
    {
        return mAudioWaveform;
    }

    public void setAudioWaveform(final List<Integer> levels)
    {
        // The list is cleared first, so passing null leaves the waveform empty rather than
        // unchanged.
        mAudioWaveform.clear();
        if (levels != null)
            mAudioWaveform.addAll(levels);
    }

    public String getPhotoFilename()
    {
        return mPhotoFilename;
    }

    public void setPhotoFilename(final String photoFilename)
    {
        mPhotoFilename = StringUtils.nullToEmpty(photoFilename);
    }

    public boolean hasPhoto()
    {
        return StringUtils.isNotBlank(mPhotoFilename);
    }

    public String getCreatedAt()
    {
        return mCreatedAt;
    }

    public void setCreatedAt(final String createdAt)
    {
        mCreatedAt = StringUtils.nullToEmpty(createdAt);
    }

    public String getSentAt()
    {
        return mSentAt;
    }

    public void setSentAt(final String sentAt)
    {
        mSentAt = StringUtils.nullToEmpty(sentAt);
    }

    public ContributionStatus getStatus()
    {
        return mStatus;
    }

    public void setStatus(final ContributionStatus status)
    {
        mStatus = status;
    }

    public boolean isPending()
    {
        return mStatus == ContributionStatus.PENDING;
    }

    public List<HeadwordMatch> getExistingMatches()
    {
        return mExistingMatches;
    }

    public void setExistingMatches(final List<HeadwordMatch> matches)
    {
        mExistingMatches.clear();
        if (matches != null)
            mExistingMatches.addAll(matches);
    }

    public Contribution copy()
    {
        // The constructor generates a new random id, but the next line overwrites it with this
        // record's id.
        final Contribution c = new Contribution(mType);
        c.mId = mId;
        c.mWord = mWord;
        c.mEntryGuid = mEntryGuid;
        c.mText = mText;
        c.mTextLang = mTextLang;
        c.mAudioFilename = mAudioFilename;
        c.mAudioDurationMs = mAudioDurationMs;
        // The copy gets its own list containers, but they hold the same Integer and HeadwordMatch
        // objects as the source.
        c.mAudioWaveform.addAll(mAudioWaveform);
        c.mPhotoFilename = mPhotoFilename;
        c.mCreatedAt = mCreatedAt;
        c.mSentAt = mSentAt;
        c.mStatus = mStatus;
        c.mExistingMatches.addAll(mExistingMatches);
        return c;
    }

    /**
     * Whether the record is complete: a word is always needed, plus text, audio or a photo.
     */
    public boolean isComplete()
    {
        // The check is the same for every type; for example, word "abc" with only a photo is
        // complete, while a word of just spaces is incomplete whatever else is set.
        return StringUtils.isNotBlank(mWord) && (hasText() || hasAudio() || hasPhoto());
    }

    /**
     * Normalize user-entered text:
     * Unicode NFD + trim + collapse runs of spaces/tabs to a single space.
     */
    public static String normalize(final String text)
    {
        // For example, " a\t\t b " becomes "a b": it is decomposed to NFD, its ends are trimmed,
        // and then the tab and space run collapses; an inner newline in "a\n b" is kept.
        String n = StringUtils.toNfd(text).trim();
        // Collapse spaces/tabs (not newlines) to a single space.
        return n.replaceAll("[ \\t]+", " ");
    }
}
