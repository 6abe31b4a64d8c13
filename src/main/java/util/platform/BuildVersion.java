/* The platform's API level, read once from Build.VERSION. */
package util.platform;

import android.os.Build;

public final class BuildVersion {
  public static final Integer sdkVersion = Build.VERSION.SDK_INT;
}
