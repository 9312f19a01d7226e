/*
 * Identifies one synthesis request by an id and its text, and two utterances are equal only when
 * both strings match. It moves between processes as a Parcelable, writing the id and then the text
 * and reading them back in that order. clone gives an independent copy because both fields are
 * immutable strings.
 */
package com.zenvivo.customSynthesize.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 该类用于区分各个不同的合成事件
 *
 */

public class Utterance implements Parcelable, Cloneable {

    public static final Creator<Utterance> CREATOR = new Creator<Utterance>() {
        @Override
        public Utterance createFromParcel(Parcel parcel) {
            return new Utterance(parcel);
        }

        @Override
        public Utterance[] newArray(int i) {
            return new Utterance[i];
        }
    };
    private String utteranceId;
    private String text;

    public Utterance(String utteranceId, String text) {
        this.utteranceId = utteranceId;
        this.text = text;
    }

    @Override
    public Utterance clone() {
        try {
            return (Utterance) super.clone();
        } catch (CloneNotSupportedException e) {
            // Utterance implements Cloneable, so super.clone cannot throw here and the
            // AssertionError marks a path that is never taken.
            throw new AssertionError();
        }
    }

    public String getText() {
        return text;
    }

    public String getUtteranceId() {
        return utteranceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Utterance utterance = (Utterance) o;

        // Both fields are dereferenced without null checks, so equals and hashCode rely on
        // utteranceId and text being non-null.
        if (!utteranceId.equals(utterance.utteranceId)) return false;
        return text.equals(utterance.text);

    }

    @Override
    public int hashCode() {
        int result = utteranceId.hashCode();
        // Combines the two fields that equals compares with the usual multiplier of 31, so equal
        // utterances always get equal hash codes.
        result = 31 * result + text.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Utterance{" +
                "utteranceId='" + utteranceId + '\'' +
                ", text='" + text + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(utteranceId);
        dest.writeString(text);
    }

    protected Utterance(Parcel in) {
        utteranceId = in.readString();
        text = in.readString();
    }

}
