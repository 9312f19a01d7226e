/*
 * Holds seven integer synthesis parameters, namely voice type, volume, speed, pitch, sample rate,
 * stream and timestamp, each with a default and a setter. copy duplicates them into a new
 * instance, matches and hashCode both use all seven, and the Parcelable methods write and read
 * them as seven ints in one fixed order.
 */
package com.zenvivo.customSynthesize.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import tts.TtsLog;

import java.util.Objects;

/**
 * 语音合成参数类
 *
 */
public class VoiceBean implements Parcelable {
    public static final Creator<VoiceBean> CREATOR = new Creator<VoiceBean>() {
        @Override
        public VoiceBean createFromParcel(Parcel in) {
            return new VoiceBean(in);
        }

        @Override
        public VoiceBean[] newArray(int size) {
            return new VoiceBean[size];
        }
    };
    /**
     * 人声类型
     */
    private int voiceType = 0;
    /**
     * Defaults for a new instance are volume 50, speed rate 100, stream 1 and 0 for every other
     * parameter; both the no-argument constructor and copy(null) produce these values.
     */
    private int volume = 50;
    private int speedRate = 100;
    private int pitchRate = 0;
    private int sampleRate = 0;
    private int stream = 1;
    private int timestamp = 0;

    public VoiceBean() {
    }

    /**
     * 参数浅拷贝。
     */
    public static VoiceBean copy(VoiceBean voice) {
        VoiceBean v = new VoiceBean();
        // A null source skips every setter, so copy(null) returns an instance with the defaults
        // rather than null.
        if (voice != null) {
            v.setVoiceType(voice.getVoiceType());
            v.setVolume(voice.getVolume());
            v.setSpeedRate(voice.getSpeedRate());
            v.setPitchRate(voice.getPitchRate());
            v.setSampleRate(voice.getSampleRate());
            v.setStream(voice.getStream());
            // All seven fields are copied here, so adding a parameter means adding it here as well
            // as in matches, hashCode and both parcel methods.
            v.setTimestamp(voice.getTimestamp());
        }
        return v;
    }

    public int getPitchRate() {
        return pitchRate;
    }

    public void setPitchRate(int pitchRate) {
        this.pitchRate = pitchRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSpeedRate() {
        return speedRate;
    }

    public void setSpeedRate(int speedRate) {
        this.speedRate = speedRate;
    }

    public int getStream() {
        return stream;
    }

    public void setStream(int stream) {
        this.stream = stream;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getVoiceType() {
        return voiceType;
    }

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * 计算当前实例的哈希码。
     */
    @Override
    public int hashCode() {
        // Objects.hash runs over the same seven fields that matches compares, so two beans that
        // match produce the same hash.
        return Objects.hash(voiceType,
                volume,
                speedRate,
                pitchRate,
                sampleRate,
                stream,
                timestamp
        );
    }

    /**
     * 比较所有参数是否相同。
     */
    public boolean matches(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        VoiceBean bean = (VoiceBean) obj;
        // Logs both speed rates on every comparison, before any field is checked.
        TtsLog.debug("voice bean equals speed:" + speedRate + " : " + bean.speedRate);
        // Returns true only when all seven fields are equal; for example, two beans that differ
        // only in speed rate, 100 against 150, do not match.
        return voiceType == bean.voiceType
                && volume == bean.volume
                && speedRate == bean.speedRate
                && pitchRate == bean.pitchRate
                && sampleRate == bean.sampleRate
                && stream == bean.stream
                && timestamp == bean.timestamp;
    }

    @Override
    public String toString() {
        return "VoiceBean{" +
                "voiceType=" + voiceType +
                ", volume=" + volume +
                ", speedRate=" + speedRate +
                ", pitchRate=" + pitchRate +
                ", sampleRate=" + sampleRate +
                ", stream=" + stream +
                ", timestamp=" + timestamp +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these ints back in this exact order, and reordering either
        // side would silently swap parameter values.
        dest.writeInt(voiceType);
        dest.writeInt(volume);
        dest.writeInt(speedRate);
        dest.writeInt(pitchRate);
        dest.writeInt(sampleRate);
        dest.writeInt(stream);
        dest.writeInt(timestamp);
    }

    protected VoiceBean(Parcel in) {
        voiceType = in.readInt();
        volume = in.readInt();
        speedRate = in.readInt();
        pitchRate = in.readInt();
        sampleRate = in.readInt();
        stream = in.readInt();
        timestamp = in.readInt();
    }
}
