/*
 * Accepts only files whose names end in ".zip", in any letter case.
 */
package app.notice;

import java.io.File;
import java.io.FilenameFilter;

public final class ZipFileFilter implements FilenameFilter {

  @Override
  public boolean accept(File dir, String name) {
    return name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip");
  }

}
