// Stand-in for the speech recognition SDK's microphone source (com.tencent.aai, not served here):
// instead of a microphone it "hears" the UTF-8 text file named by the system property
// "speech.file", one utterance a line.
package com.tencent.aai.audio.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class AudioRecordDataSource {
  public static final String FILE_PROPERTY = "speech.file";

  private final boolean saveAudioRecordFiles;

  public AudioRecordDataSource(boolean saveAudioRecordFiles) {
    this.saveAudioRecordFiles = saveAudioRecordFiles;
  }

  /** The utterances heard; an IOException when there is nothing to listen to. */
  public List<String> listen() throws IOException {
    String file = System.getProperty(FILE_PROPERTY);
    if (file == null) {
      throw new IOException("no " + FILE_PROPERTY + " set");
    }
    return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
  }
}
