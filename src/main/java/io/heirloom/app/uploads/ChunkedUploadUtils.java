package io.heirloom.app.uploads;

import android.content.Context;

import io.heirloom.app.AppHandles;
import io.heirloom.app.config.AppConfigManager;

import java.io.File;

public class ChunkedUploadUtils {

  public static int getChunkSize(Context context) {
    AppConfigManager appConfigManager = AppHandles.getAppConfigManager(context);
    // Chunk size in bytes; it falls back to 262144 (256 KiB) when the config has no value.
    return appConfigManager.getAppConfigValueAsInteger(
        context,
        "Settings.Uploader.ChunkSizeDefault",
        262144);
  }

  // returns -1 if the file could not be found, it should always be found
  // but we want to double check here.
  public static int numberOfChunks(Context context, File file) {
    if (file.exists() == false) {
      return -1;
    }

    long contentLength = file.length();
    long chunkSize = getChunkSize(context);

    // Ceiling division, so a partial last chunk counts as one chunk. For example, 600000 bytes in
    // 262144-byte chunks gives 3, and an empty file gives 0.
    int chunks = (int)((contentLength + chunkSize - 1 ) / chunkSize);
    return chunks;
  }

  // HTTPS for the usual TLS ports, HTTP otherwise
  public static String schemeForPort(int port) {
    if (port == 443 || port == 8443) {
      return "https://";
    } else {
      return "http://";
    }
  }
}
