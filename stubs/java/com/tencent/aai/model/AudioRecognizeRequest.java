// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.model;

import com.tencent.aai.audio.data.AudioRecordDataSource;
import com.tencent.aai.model.type.AudioRecognizeTemplate;

import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecognizeRequest {
  private static final AtomicInteger nextId = new AtomicInteger(1);

  private final int requestId = nextId.getAndIncrement();
  private final AudioRecordDataSource dataSource;

  private AudioRecognizeRequest(AudioRecordDataSource dataSource) {
    this.dataSource = dataSource;
  }

  public int getRequestId() {
    return requestId;
  }

  public AudioRecordDataSource getDataSource() {
    return dataSource;
  }

  /** The template and filters change nothing in what a text is heard as. */
  public static class Builder {
    private AudioRecordDataSource dataSource;

    public Builder pcmAudioDataSource(AudioRecordDataSource dataSource) {
      this.dataSource = dataSource;
      return this;
    }

    public Builder template(AudioRecognizeTemplate template) {
      return this;
    }

    public Builder setFilterDirty(int filterDirty) {
      return this;
    }

    public Builder setFilterModal(int filterModal) {
      return this;
    }

    public Builder setFilterPunc(int filterPunc) {
      return this;
    }

    public Builder setConvert_num_mode(int convertNumMode) {
      return this;
    }

    public AudioRecognizeRequest build() {
      return new AudioRecognizeRequest(dataSource);
    }
  }
}
