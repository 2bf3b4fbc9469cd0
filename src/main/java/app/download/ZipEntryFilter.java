/*
 * Filename filter that accepts every name except the "_zdlinfo_" record.
 */
package app.download;

import java.io.File;
import java.io.FilenameFilter;

final class ZipEntryFilter implements FilenameFilter {
  @Override
  public final boolean accept(final File pDir, final String pName) {
    return !pName.equals("_zdlinfo_");
  }

  public ZipEntryFilter() {
  }
}
