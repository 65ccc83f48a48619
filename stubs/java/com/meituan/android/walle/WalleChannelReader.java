// Replacement for Walle's channel reader (not served here): reads the channel that the packer wrote
// into the APK Signing Block of the installed APK, as the ID-value pair 0x71777777 holding
// {"channel": ...}. Null when the file, the block or the pair is missing.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {

  private static final int CHANNEL_ID = 0x71777777;
  private static final int EOCD_SIGNATURE = 0x06054b50;
  private static final int EOCD_SIZE = 22;
  private static final String BLOCK_MAGIC = "APK Sig Block 42";

  private WalleChannelReader() {
  }

  public static String getChannel(Context context) {
    try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
      byte[] value = findValue(apk, CHANNEL_ID);
      if (value == null) {
        return null;
      }
      return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
    } catch (IOException | JSONException e) {
      return null;
    }
  }

  private static byte[] findValue(RandomAccessFile apk, int id) throws IOException {
    long directoryOffset = centralDirectoryOffset(apk);
    if (directoryOffset < 24) {
      return null;
    }
    // The block ends with its size (uint64) and the magic, right before the central directory.
    ByteBuffer footer = read(apk, directoryOffset - 24, 24);
    long blockSize = footer.getLong();
    byte[] magic = new byte[16];
    footer.get(magic);
    if (!BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))
        || blockSize < 24 || blockSize > directoryOffset - 8) {
      return null;
    }
    // Pairs of uint64 length, uint32 id and value lie between the leading size and the footer.
    ByteBuffer pairs = read(apk, directoryOffset - blockSize, (int) (blockSize - 24));
    while (pairs.remaining() >= 12) {
      long length = pairs.getLong();
      int pairId = pairs.getInt();
      if (length < 4 || length - 4 > pairs.remaining()) {
        return null;
      }
      byte[] value = new byte[(int) (length - 4)];
      pairs.get(value);
      if (pairId == id) {
        return value;
      }
    }
    return null;
  }

  private static long centralDirectoryOffset(RandomAccessFile apk) throws IOException {
    int tail = (int) Math.min(apk.length(), EOCD_SIZE + 0xffff);
    ByteBuffer end = read(apk, apk.length() - tail, tail);
    for (int p = tail - EOCD_SIZE; p >= 0; p--) {
      if (end.getInt(p) == EOCD_SIGNATURE && (end.getShort(p + 20) & 0xffff) == tail - p - EOCD_SIZE) {
        return end.getInt(p + 16) & 0xffffffffL;
      }
    }
    return -1;
  }

  private static ByteBuffer read(RandomAccessFile file, long position, int size) throws IOException {
    byte[] bytes = new byte[size];
    file.seek(position);
    file.readFully(bytes);
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }
}
