/*
 * Carries one piece of synthesized speech between processes as a Parcelable: a start/end pair, its
 * text and phonetics, an attached Timestamp and a finished flag. There are no setters, so the
 * values are fixed at construction. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.zenvivo.customSynthesize.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeechSegment implements Parcelable {

    public static final Creator<SpeechSegment> CREATOR = new Creator<SpeechSegment>() {
        @Override
        public SpeechSegment createFromParcel(Parcel in) {
            return new SpeechSegment(in);
        }

        @Override
        public SpeechSegment[] newArray(int size) {
            return new SpeechSegment[size];
        }
    };
    private int start;
    private int end;
    private String text;
    private String phonetics;
    private Timestamp timestamp;
    private boolean finished;

    public SpeechSegment(int start, int end, String text, String phonetics, Timestamp timestamp, boolean finished) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.phonetics = phonetics;
        this.timestamp = timestamp;
        this.finished = finished;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getPhonetics() {
        return phonetics;
    }

    public String getText() {
        return text;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeString(text);
        dest.writeString(phonetics);
        // The nested Timestamp is written by its own writeToParcel, so only the fields that class
        // parcels survive the trip.
        dest.writeParcelable(timestamp, flags);
        // The flag is sent as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (finished ? 1 : 0));
    }

    protected SpeechSegment(Parcel in) {
        start = in.readInt();
        end = in.readInt();
        text = in.readString();
        phonetics = in.readString();
        // Passing Timestamp's class loader lets the parcel find that class when it is
        // unmarshalled.
        timestamp = in.readParcelable(Timestamp.class.getClassLoader());
        // Any nonzero byte reads as true, which matches the 1/0 written above.
        finished = in.readByte() != 0;
    }
}
