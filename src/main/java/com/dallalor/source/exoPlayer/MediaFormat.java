/*
 * MediaFormat describes one media track through public final fields that the constructor sets
 * once: track type, id, MIME type, bitrate, input size limit, duration, video geometry, audio
 * parameters and language. equals compares every one of those fields, and hashCode folds the same
 * fields into a value that it caches. toString prints them all for logging.
 */
package com.dallalor.source.exoPlayer;

/**
 * Represents a media track format.
 */
public class MediaFormat
{
    public static final int NO_VALUE = -1;

    public final TrackType mTrackType;
    public final String mTrackId;
    public final String mMimeType;
    public final int mBitrate;
    public final int mMaxInputSize;
    public final long mDurationUs;
    public final boolean mIsAdaptive;
    public final int mWidth;
    public final int mHeight;
    public final int mMaxWidth;
    public final int mMaxHeight;
    public final int mRotationDegrees;
    public final float mPixelWidthHeightRatio;
    public final int mAudioChannelCount;
    public final int mAudioSampleRate;
    public final String mLanguage;

    /**
     * Cached result of hashCode, where 0 means not computed yet; a format whose real hash is 0 is
     * simply recomputed on each call.
     */
    private int mHashCode;

    /**
     * toString gives the constant name, except CLOSED_CAPTION and SUBTITLE, which gain a _TEXT
     * suffix; the default branch only gives the switch a return on every path.
     */
    enum TrackType
    {
        VIDEO,
        AUDIO,
        CLOSED_CAPTION,
        SUBTITLE,
        META_DATA;

        @Override
        public String toString()
        {
            switch (this)
            {
                case VIDEO:
                    return "VIDEO";
                case AUDIO:
                    return "AUDIO";
                case CLOSED_CAPTION:
                    return "CLOSED_CAPTION_TEXT";
                case SUBTITLE:
                    return "SUBTITLE_TEXT";
                case META_DATA:
                    return "META_DATA";
                default:
                    return "UNKNOWN";
            }
        }
    }

    @Override
    public String toString()
    {
        // String fields are wrapped in single quotes, so a null id prints as 'null' and can be
        // told apart from a missing field.
        return "MediaFormat{" +
                "mTrackType=" + mTrackType +
                ", mTrackId='" + mTrackId + '\'' +
                ", mMimeType='" + mMimeType + '\'' +
                ", mBitrate=" + mBitrate +
                ", mMaxInputSize=" + mMaxInputSize +
                ", mDurationUs=" + mDurationUs +
                ", mIsAdaptive=" + mIsAdaptive +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mMaxWidth=" + mMaxWidth +
                ", mMaxHeight=" + mMaxHeight +
                ", mRotationDegrees=" + mRotationDegrees +
                ", mPixelWidthHeightRatio=" + mPixelWidthHeightRatio +
                ", mAudioChannelCount=" + mAudioChannelCount +
                ", mAudioSampleRate=" + mAudioSampleRate +
                ", mLanguage='" + mLanguage + '\'' +
                '}';
    }

    /**
     * Parameter order differs from field order: inIsAdaptive, inMaxWidth and inMaxHeight come
     * last, so callers must follow this signature. Nothing is checked; null strings are accepted
     * and handled by equals and hashCode.
     */
    public MediaFormat(
            TrackType inTrackType,
            String inTrackId,
            String inMimeType,
            int inBitrate, int inMaxInputSize, long inDurationUs,
            int inWidth, int inHeight, int inRotationDegrees, float inPixelWidthHeightRatio,
            int inAudioChannelCount, int inAudioSampleRate, String inLanguage, boolean inIsAdaptive,
            int inMaxWidth, int inMaxHeight)
    {
        this.mTrackType = inTrackType;
        this.mTrackId = inTrackId;
        this.mMimeType = inMimeType;
        this.mBitrate = inBitrate;
        this.mMaxInputSize = inMaxInputSize;
        this.mDurationUs = inDurationUs;
        this.mIsAdaptive = inIsAdaptive;
        this.mWidth = inWidth;
        this.mHeight = inHeight;
        this.mMaxHeight = inMaxHeight;
        this.mMaxWidth = inMaxWidth;
        this.mRotationDegrees = inRotationDegrees;
        this.mPixelWidthHeightRatio = inPixelWidthHeightRatio;
        this.mAudioChannelCount = inAudioChannelCount;
        this.mAudioSampleRate = inAudioSampleRate;
        this.mLanguage = inLanguage;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Matching on getClass means a subclass instance never equals a plain MediaFormat, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        MediaFormat that = (MediaFormat) o;

        // Primitive fields are compared first because they are cheap; the reference fields come at
        // the end.
        if (this.mBitrate != that.mBitrate)
        {
            return false;
        }
        if (this.mMaxInputSize != that.mMaxInputSize)
        {
            return false;
        }
        if (this.mDurationUs != that.mDurationUs)
        {
            return false;
        }
        if (this.mIsAdaptive != that.mIsAdaptive)
        {
            return false;
        }
        if (this.mWidth != that.mWidth)
        {
            return false;
        }
        if (this.mHeight != that.mHeight)
        {
            return false;
        }
        if (this.mMaxWidth != that.mMaxWidth)
        {
            return false;
        }
        if (this.mMaxHeight != that.mMaxHeight)
        {
            return false;
        }
        if (this.mRotationDegrees != that.mRotationDegrees)
        {
            return false;
        }
        // Float.compare counts two NaN ratios as equal and treats 0.0 and -0.0 as different,
        // unlike the == operator.
        if (Float.compare(that.mPixelWidthHeightRatio, this.mPixelWidthHeightRatio) != 0)
        {
            return false;
        }
        if (this.mAudioChannelCount != that.mAudioChannelCount)
        {
            return false;
        }
        if (this.mAudioSampleRate != that.mAudioSampleRate)
        {
            return false;
        }
        if (this.mTrackType != that.mTrackType)
        {
            return false;
        }
        // Null-safe comparison: two null ids are equal, while null against a non-null id is
        // unequal.
        if (this.mTrackId != null ? !this.mTrackId.equals(that.mTrackId) : that.mTrackId != null)
        {
            return false;
        }
        if (this.mMimeType != null ? !this.mMimeType.equals(that.mMimeType) : that.mMimeType != null)
        {
            return false;
        }
        return this.mLanguage != null ? this.mLanguage.equals(that.mLanguage) : that.mLanguage == null;
    }

    @Override
    public int hashCode()
    {
        if (this.mHashCode == 0)
        {
            // Each field is combined as 31 * result + fieldHash, in the same field set that equals
            // checks, so equal formats hash alike.
            int result = (this.mTrackType != null ? this.mTrackType.hashCode() : 0);
            result = 31 * result + (this.mTrackId != null ? this.mTrackId.hashCode() : 0);
            result = 31 * result + (this.mMimeType != null ? this.mMimeType.hashCode() : 0);
            result = 31 * result + this.mBitrate;
            result = 31 * result + this.mMaxInputSize;
            // The cast keeps only the low 32 bits of the duration; 4294967296 and 0 hash the same,
            // which is allowed because equals still tells them apart.
            result = 31 * result + (int) this.mDurationUs;
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = 31 * result + (this.mIsAdaptive ? 1231 : 1237);
            result = 31 * result + this.mWidth;
            result = 31 * result + this.mHeight;
            result = 31 * result + this.mMaxWidth;
            result = 31 * result + this.mMaxHeight;
            result = 31 * result + this.mRotationDegrees;
            // The != test is false for both 0.0 and -0.0, so both add 0; any other ratio adds its
            // canonical bit pattern, which is the same for every NaN.
            result = 31 * result + (this.mPixelWidthHeightRatio != +0.0F ? Float.floatToIntBits(this.mPixelWidthHeightRatio) : 0);
            result = 31 * result + this.mAudioChannelCount;
            result = 31 * result + this.mAudioSampleRate;
            result = 31 * result + (this.mLanguage != null ? this.mLanguage.hashCode() : 0);
            this.mHashCode = result;
        }

        return mHashCode;
    }


}
