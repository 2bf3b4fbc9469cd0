/*
 * Orders zips by getSize, smallest first, for loadZips' queue; both arguments are cast to
 * ZipDownload.
 */
package app.download;

import java.util.Comparator;

final class SizeComparator implements Comparator {
  @Override
  public final int compare(Object p0, Object p1) {
    final ZipDownload lhs = (ZipDownload) p0;
    final ZipDownload rhs = (ZipDownload) p1;

    return (lhs.getSize() - rhs.getSize() < 0 ? -1 : (lhs.getSize() -
                                                      rhs.getSize() > 0 ? 1 : 0));
  }

  public SizeComparator() {}
}
