/*
 * Describes one timed span of synthesized text: its start and end times, the text with its length
 * and begin/end offsets, and optional child spans for smaller events inside it. merge folds two
 * spans into one that covers both, joining their text and child arrays. Parceling carries only the
 * six scalar fields, so the children array is not written.
 */
package com.zenvivo.customSynthesize.library.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * 该类实现合成事件由多个小事件组成时的时间戳控制，其时间戳可被绑定
 *
 */
public class Timestamp implements Parcelable {
    public static final Creator<Timestamp> CREATOR = new Creator<Timestamp>() {
        @Override
        public Timestamp createFromParcel(Parcel in) {
            return new Timestamp(in);
        }

        @Override
        public Timestamp[] newArray(int size) {
            return new Timestamp[size];
        }
    };
    private int startTime;

    private int endTime;

    private String text;

    private int length;

    private int textBegin;

    private int textEnd;

    /**
     * Child spans, which stay null until setChildren or merge fills them; getChildren returns this
     * array itself, not a copy.
     */
    private Timestamp[] children;

    protected Timestamp(Parcel in) {
        startTime = in.readInt();
        endTime = in.readInt();
        text = in.readString();
        length = in.readInt();
        textBegin = in.readInt();
        textEnd = in.readInt();
    }

    /**
     * If one input is null, returns the other unchanged, so two nulls give null. Otherwise times
     * and text offsets widen to cover both, the text is prev followed by next, and the lengths
     * add. For example, prev 0–300 "ab" at offsets 0–2 merged with next 300–700 "cd" at offsets
     * 2–4 gives 0–700 "abcd" with length 4 and offsets 0–4.
     */
    public static Timestamp merge(Timestamp prev, Timestamp next) {
        if (next == null) {
            return prev;
        }

        if (prev == null) {
            return next;
        }

        Timestamp merged = new Timestamp();
        merged.startTime = Math.min(prev.startTime, next.startTime);
        merged.endTime = Math.max(prev.endTime, next.endTime);
        merged.text = prev.text + next.text;
        merged.length = prev.length + next.length;
        merged.textBegin = Math.min(prev.textBegin, next.textBegin);
        merged.textEnd = Math.max(prev.textEnd, next.textEnd);

        if (prev.children != null && next.children != null) {
            Timestamp[] children = new Timestamp[prev.children.length + next.children.length];

            System.arraycopy(prev.children, 0, children, 0, prev.children.length);
            System.arraycopy(next.children, 0, children, prev.children.length, next.children.length);

            merged.children = children;

            // Only when both sides have children are next's children shifted by next.startTime;
            // with next starting at 300, a child at 0–120 becomes 300–420. The shift changes the
            // child objects themselves, which next and the merged array share, and it is not
            // applied when only one side has children.
            for (Timestamp child : next.children) {
                child.startTime += next.startTime;
                child.endTime += next.startTime;
            }
        } else {
            if (prev.children != null) {
                // Copies only the array, so the child objects stay shared with the source
                // Timestamp.
                merged.children = Arrays.copyOf(prev.children, prev.children.length);
            } else if (next.children != null) {
                merged.children = Arrays.copyOf(next.children, next.children.length);
            }
        }
        return merged;
    }

    public Timestamp() {
    }

    /**
     * 创建一个{@link Timestamp}实例
     *
     * @param startTime 事件开始时间
     * @param endTime   事件结束时间
     * @param text      事件对应的文本
     */
    public Timestamp(int startTime, int endTime, String text) {
        this(startTime, endTime, text, 0, 0);
    }


    /**
     * 创建一个{@link Timestamp}实例
     *
     * @param startTime 事件开始时间
     * @param endTime   事件结束时间
     * @param text      事件对应的文本
     * @param begin     文本begin
     * @param end       文本end
     */
    public Timestamp(int startTime, int endTime, String text, int begin, int end) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
        // Null or empty text is stored as "" with length 0, so spans built by this constructor
        // never hold null text.
        if (!TextUtils.isEmpty(text)) {
            this.length = text.length();
        } else {
            this.text = "";
            this.length = 0;
        }
        this.textBegin = begin;
        this.textEnd = end;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public String getText() {
        return text;
    }

    public int getLength() {
        return length;
    }

    public int getTextBegin() {
        return textBegin;
    }

    public int getTextEnd() {
        return textEnd;
    }

    public void setChildren(Timestamp[] children) {
        // Copies the array but not its elements, and throws a NullPointerException when given
        // null.
        this.children = Arrays.copyOf(children, children.length);
    }

    public Timestamp[] getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // The children are left out of the string form.
        return "Timestamp{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", text=" + text +
                ", length=" + length +
                ", textBegin=" + textBegin +
                ", textEnd=" + textEnd +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these six values back in exactly this order.
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeString(text);
        dest.writeInt(length);
        dest.writeInt(textBegin);
        dest.writeInt(textEnd);
    }


}
