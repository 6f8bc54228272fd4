/*
 * Reports the free bytes available to the app on the filesystem that holds a given path, using
 * StatFs through a reader chosen once by API level. The context is passed along, but neither
 * reader uses it.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

@SuppressWarnings("AccessStaticViaInstance")
public final class StorageSpace {

  private static @NonNull StorageSpaceReader reader;

  private interface StorageSpaceReader {

    long getAvailableBytes(@NonNull Context context, @NonNull String path);

  }

  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      reader = new ModernStorageSpaceReader();
    } else {
      reader = new LegacyStorageSpaceReader();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  private static final class ModernStorageSpaceReader
      implements StorageSpaceReader {

    @Override
    public long getAvailableBytes(@NonNull Context context, @NonNull String path) {
      final StatFs statFs = new StatFs(path);
      return statFs.getAvailableBytes();
    }

  }

  private static final class LegacyStorageSpaceReader
      implements StorageSpaceReader {

    @Override
    public long getAvailableBytes(final Context context, final String path) {
      final StatFs statFs = new StatFs(path);
      // Before API 18, StatFs exposes the block count and block size as ints, so casting to long
      // before multiplying avoids overflow. For example, 1,000,000 blocks of 4096 bytes make
      // 4,096,000,000, which is beyond the int range.
      return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

  }

  public static long getAvailableBytes2(@NonNull Context context, @NonNull String path) {
    return reader.getAvailableBytes(context, path);
  }

}
