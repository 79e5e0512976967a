// Stand-in for WebRTC's JavaAudioDeviceModule: the microphone/speaker module. Plain: it opens no
// audio device, so it reports no recording and no samples; the callbacks are kept as given.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public enum AudioRecordStartErrorCode {
    AUDIO_RECORD_START_EXCEPTION,
    AUDIO_RECORD_START_STATE_MISMATCH
  }

  public enum AudioTrackStartErrorCode {
    AUDIO_TRACK_START_EXCEPTION,
    AUDIO_TRACK_START_STATE_MISMATCH
  }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);

    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioTrackError(String errorMessage);
  }

  public interface AudioRecordStateCallback {
    void onWebRtcAudioRecordStart();

    void onWebRtcAudioRecordStop();
  }

  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  public static class AudioSamples {
    private final int audioFormat;
    private final int channelCount;
    private final int sampleRate;
    private final byte[] data;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.channelCount = channelCount;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public int getAudioFormat() {
      return audioFormat;
    }

    public int getChannelCount() {
      return channelCount;
    }

    public int getSampleRate() {
      return sampleRate;
    }

    public byte[] getData() {
      return data;
    }
  }

  public static class Builder {
    private final Context context;
    private int audioSource;
    private boolean useHardwareAcousticEchoCanceler;
    private boolean useHardwareNoiseSuppressor;
    private AudioRecordErrorCallback audioRecordErrorCallback;
    private AudioTrackErrorCallback audioTrackErrorCallback;
    private AudioRecordStateCallback audioRecordStateCallback;
    private SamplesReadyCallback samplesReadyCallback;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setAudioSource(int audioSource) {
      this.audioSource = audioSource;
      return this;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      this.useHardwareAcousticEchoCanceler = use;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      this.useHardwareNoiseSuppressor = use;
      return this;
    }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
      this.audioRecordErrorCallback = callback;
      return this;
    }

    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
      this.audioTrackErrorCallback = callback;
      return this;
    }

    public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
      this.audioRecordStateCallback = callback;
      return this;
    }

    public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
      this.samplesReadyCallback = callback;
      return this;
    }

    /**
     * Every setting and callback gathered by this builder is dropped, so no callback ever fires,
     * while WebRTC's builder passes them to the module it creates.
     */
    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  /** No audio effects on a plain device. */
  public static boolean isBuiltInAcousticEchoCancelerSupported() {
    return false;
  }

  /**
   * This is always false here, while WebRTC checks whether the device has a built-in noise
   * suppressor.
   */
  public static boolean isBuiltInNoiseSuppressorSupported() {
    return false;
  }

  /**
   * Nothing is freed here, while WebRTC's module releases its native audio resources.
   */
  @Override
  public void release() {}
}
