package edu.rentatia.berkeley;

import java.io.File;
import java.util.Arrays;

/**
 * One TIFF on disk, read through the native reader.
 */
public final class TiffImage {
  public final String path;
  public final String title;
  public final int width;
  public final int height;
  /** Slices the file holds; each is made of {@link #channels()} planes. */
  public final long slices;
  public final int bits;
  public final int samples;
  /** 1=unsigned integer, 2=signed integer, 3=float as the TIFF format defines them. */
  public final int sampleFormat;

  private final long[] info;

  /**
   * Reads the header, so a stack that cannot be built is refused here rather than when pixels
   * are first asked for.
   */
  public static TiffImage open(String path) {
    return new TiffImage(path);
  }

  private TiffImage(String path) {
    this.path = path;
    this.title = new File(path).getName();
    // A slice must fit in one Java array.
    info = new ParallelReadNative().getTiffInfo(path);
    final long w = info[0];
    final long h = info[1];
    if (w * h > (Integer.MAX_VALUE - 8L))
      throw new IllegalArgumentException(
          title + " is too large for ImageJ: its slices are " + w + " x " + h + " pixels");
    width = (int) w;
    height = (int) h;
    slices = info[2];
    bits = (int) info[4];
    samples = (int) info[5];
    sampleFormat = (int) info[6];
    if (bits != 8 && bits != 16 && bits != 32 && bits != 64)
      throw new IllegalArgumentException(
          title + " has " + bits + "-bit samples, which the plugin cannot read");
    if (slices * channels() > Integer.MAX_VALUE)
      throw new IllegalArgumentException(title + " has more planes than ImageJ can show");
  }

  /** Three or four 8-bit samples are one colour frame rather than as many greyscale planes. */
  public boolean isRgb() {
    return bits == 8 && (samples == 3 || samples == 4);
  }

  /** The planes one slice is made of: its channels, or a colour slice's single plane. */
  public int channels() {
    return isRgb() ? 1 : samples;
  }

  public long planes() {
    return slices * channels();
  }

  /** The bit depth shown in ImageJ: 24 for colour, 32 for 32- and 64-bit samples. */
  public int displayBits() {
    return isRgb() ? 24 : bits <= 16 ? bits : 32;
  }

  /** Signed integer samples of 8 or 16 bits. */
  public boolean isSigned() {
    return sampleFormat == 2 && bits <= 16;
  }

  /**
   * Reads the planes `[first, last)` in one batch, from the slice that holds the first of
   * them.
   */
  public Object[] read(long first, long last) {
    final int c = channels();
    final long z0 = first / c;
    final long z1 = (last + c - 1) / c;
    final Object[] planes = readSlices(z0, z1);
    final int from = (int) (first - z0 * c);
    if (from == 0 && planes.length == last - first) return planes;
    return Arrays.copyOfRange(planes, from, from + (int) (last - first));
  }

  /** Like {@link #read(long, long)}, but keeps a running estimate of the time left. */
  public Object[] read(long first, long last, String what) {
    final int c = channels();
    final long z = (last + c - 1) / c - first / c;
    ProgressEstimator progress = ProgressEstimator.begin(
        "readTiff", z * width * height * samples * (bits / 8), z, what);
    try {
      Object[] planes = read(first, last);
      progress.finish();
      return planes;
    } finally {
      progress.abort();
    }
  }

  // Whole slices from `z0` up to, not including, `z1`.
  private Object[] readSlices(long z0, long z1) {
    final ParallelReadNative r = new ParallelReadNative();
    final long n = (long) width * height;
    final long planes = (z1 - z0) * channels();
    if (isRgb()) return r.parallelReadTiffRGB8(path, info, z0, z1, ParallelReadNative.newIntPlanes(planes, n));
    switch (bits) {
    case 8:
      if (sampleFormat == 2) return r.parallelReadTiffINT8(path, info, z0, z1, ParallelReadNative.newBytePlanes(planes, n));
      return r.parallelReadTiffUINT8(path, info, z0, z1, ParallelReadNative.newBytePlanes(planes, n));
    case 16:
      if (sampleFormat == 2) return r.parallelReadTiffINT16(path, info, z0, z1, ParallelReadNative.newShortPlanes(planes, n));
      return r.parallelReadTiffUINT16(path, info, z0, z1, ParallelReadNative.newShortPlanes(planes, n));
    case 32:
      if (sampleFormat == 2) return r.parallelReadTiffINT32(path, info, z0, z1, ParallelReadNative.newFloatPlanes(planes, n));
      if (sampleFormat == 1) return r.parallelReadTiffUINT32(path, info, z0, z1, ParallelReadNative.newFloatPlanes(planes, n));
      return r.parallelReadTiffFLOAT(path, info, z0, z1, ParallelReadNative.newFloatPlanes(planes, n));
    default:
      if (sampleFormat == 2) return r.parallelReadTiffINT64(path, info, z0, z1, ParallelReadNative.newFloatPlanes(planes, n));
      if (sampleFormat == 1) return r.parallelReadTiffUINT64(path, info, z0, z1, ParallelReadNative.newFloatPlanes(planes, n));
      return r.parallelReadTiffDOUBLE(path, info, z0, z1, ParallelReadNative.newFloatPlanes(planes, n));
    }
  }
}
