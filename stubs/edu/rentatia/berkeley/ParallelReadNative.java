package edu.rentatia.berkeley;

import com.github.luben.zstd.Zstd;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * STAND-IN: a Java replacement for the plugin's binding to its native parallel TIFF and Zarr
 * readers, which cannot be had here.
 *
 * <p>It does the real work: the reads run in parallel over all cores, one task per TIFF slice or
 * Zarr chunk, each task filling its own planes of the arrays that the caller hands in. Values come
 * back as ImageJ shows them: signed 8- and 16-bit shifted into the unsigned range, wider integers
 * and doubles as float.
 */
public final class ParallelReadNative {
  private static final int UINT8 = 0, INT8 = 1, UINT16 = 2, INT16 = 3, UINT32 = 4, INT32 = 5,
      UINT64 = 6, INT64 = 7, FLOAT = 8, DOUBLE = 9, RGB8 = 10, HALF = 11, BFLOAT = 12;

  public static byte[][] newBytePlanes(long planes, long n) {
    return new byte[(int) planes][(int) n];
  }

  public static short[][] newShortPlanes(long planes, long n) {
    return new short[(int) planes][(int) n];
  }

  public static float[][] newFloatPlanes(long planes, long n) {
    return new float[(int) planes][(int) n];
  }

  public static int[][] newIntPlanes(long planes, long n) {
    return new int[(int) planes][(int) n];
  }

  /** Runs the tasks `0` to `n - 1` over all cores; the first that fails is thrown as it is. */
  private static void parallel(int n, IntConsumer task) {
    final ExecutorService pool = Executors.newFixedThreadPool(
        Math.max(1, Math.min(n, Runtime.getRuntime().availableProcessors())));
    try {
      final List<Future<?>> tasks = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        final int k = i;
        tasks.add(pool.submit(() -> task.accept(k)));
      }
      for (Future<?> t : tasks) t.get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
      throw new IllegalStateException(e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    } finally {
      pool.shutdownNow();
    }
  }

  // ---- TIFF ----

  /**
   * The first directory's {width, height, slices, first directory's offset, bitsPerSample,
   * samplesPerPixel, sampleFormat}.
   */
  public long[] getTiffInfo(String path) {
    try (Tiff t = new Tiff(path)) {
      final List<Ifd> dirs = t.directories(t.first);
      if (dirs.isEmpty()) throw new IllegalArgumentException(path + " has no image directory");
      final Ifd d = dirs.get(0);
      return new long[] {d.width, d.height, dirs.size(), t.first, d.bits, d.samples, d.format};
    }
  }

  public byte[][] parallelReadTiffUINT8(String path, long[] info, long z0, long z1, byte[][] dest) {
    return readTiff(path, info, z0, z1, UINT8, dest);
  }

  public byte[][] parallelReadTiffINT8(String path, long[] info, long z0, long z1, byte[][] dest) {
    return readTiff(path, info, z0, z1, INT8, dest);
  }

  public short[][] parallelReadTiffUINT16(String path, long[] info, long z0, long z1, short[][] dest) {
    return readTiff(path, info, z0, z1, UINT16, dest);
  }

  public short[][] parallelReadTiffINT16(String path, long[] info, long z0, long z1, short[][] dest) {
    return readTiff(path, info, z0, z1, INT16, dest);
  }

  public float[][] parallelReadTiffUINT32(String path, long[] info, long z0, long z1, float[][] dest) {
    return readTiff(path, info, z0, z1, UINT32, dest);
  }

  public float[][] parallelReadTiffINT32(String path, long[] info, long z0, long z1, float[][] dest) {
    return readTiff(path, info, z0, z1, INT32, dest);
  }

  public float[][] parallelReadTiffUINT64(String path, long[] info, long z0, long z1, float[][] dest) {
    return readTiff(path, info, z0, z1, UINT64, dest);
  }

  public float[][] parallelReadTiffINT64(String path, long[] info, long z0, long z1, float[][] dest) {
    return readTiff(path, info, z0, z1, INT64, dest);
  }

  public float[][] parallelReadTiffFLOAT(String path, long[] info, long z0, long z1, float[][] dest) {
    return readTiff(path, info, z0, z1, FLOAT, dest);
  }

  public float[][] parallelReadTiffDOUBLE(String path, long[] info, long z0, long z1, float[][] dest) {
    return readTiff(path, info, z0, z1, DOUBLE, dest);
  }

  /** An 8-bit slice of three or four samples as one colour plane; a fourth sample is dropped. */
  public int[][] parallelReadTiffRGB8(String path, long[] info, long z0, long z1, int[][] dest) {
    return readTiff(path, info, z0, z1, RGB8, dest);
  }

  private static <T> T[] readTiff(String path, long[] info, long z0, long z1, int type, T[] dest) {
    try (Tiff t = new Tiff(path)) {
      final List<Ifd> dirs = t.directories(info[3]);
      final int perSlice = type == RGB8 ? 1 : (int) info[5];
      parallel((int) (z1 - z0), i -> {
        final Ifd d = dirs.get((int) z0 + i);
        if (d.width != info[0] || d.height != info[1] || d.bits != info[4] || d.samples != info[5])
          throw new IllegalArgumentException(path + ": directory " + (z0 + i) + " is " + d.width + " x "
              + d.height + " pixels of " + d.samples + " " + d.bits + "-bit samples, unlike the first");
        t.readSlice(d, type, dest, i * perSlice);
      });
    }
    return dest;
  }

  /** The tags of one image directory that reading its pixels needs. */
  private static final class Ifd {
    long width, height, bits = 1, samples = 1, format = 1, compression = 1, predictor = 1, planar = 1,
        rowsPerStrip, tileWidth, tileLength, next;
    long[] offsets, counts, tileOffsets, tileCounts;
  }

  /** An open TIFF or BigTIFF file; its positional reads may run from many threads at once. */
  private static final class Tiff implements AutoCloseable {
    private static final int[] TYPE_BYTES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4, 0, 0, 8, 8, 8};
    final String path;
    final FileChannel channel;
    final ByteOrder order;
    final boolean big;
    final long first;

    Tiff(String path) {
      this.path = path;
      if (!new File(path).isFile()) throw new IllegalArgumentException(path + " does not exist");
      channel = open(path);
      final ByteBuffer h = size() < 16 ? ByteBuffer.allocate(16) : read(0, 16);
      final short mark = h.getShort(0);
      order = mark == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
      h.order(order);
      final int magic = h.getShort(2);
      big = magic == 43;
      if ((mark != 0x4949 && mark != 0x4d4d) || (magic != 42 && !big)) {
        close();
        throw new IllegalArgumentException(path + " is not a TIFF file");
      }
      first = big ? h.getLong(8) : h.getInt(4) & 0xffffffffL;
    }

    private long size() {
      try {
        return channel.size();
      } catch (IOException e) {
        throw new IllegalArgumentException(path + " cannot be read: " + e.getMessage(), e);
      }
    }

    ByteBuffer read(long at, long n) {
      return ParallelReadNative.read(channel, at, n, path).order(order);
    }

    /** The directories, in the order the file chains them. */
    List<Ifd> directories(long at) {
      final List<Ifd> dirs = new ArrayList<>();
      final Set<Long> seen = new HashSet<>();
      for (long next = at; next != 0 && seen.add(next); next = dirs.get(dirs.size() - 1).next) dirs.add(ifd(next));
      return dirs;
    }

    Ifd ifd(long at) {
      final int entry = big ? 20 : 12;
      final long count = big ? read(at, 8).getLong(0) : read(at, 2).getShort(0) & 0xffff;
      final ByteBuffer b = read(at + (big ? 8 : 2), count * entry + (big ? 8 : 4));
      final Ifd d = new Ifd();
      for (int p = 0; p < count * entry; p += entry) {
        final int tag = b.getShort(p) & 0xffff;
        switch (tag) {
        case 256: d.width = values(b, p)[0]; break;
        case 257: d.height = values(b, p)[0]; break;
        case 258: d.bits = values(b, p)[0]; break;
        case 259: d.compression = values(b, p)[0]; break;
        case 273: d.offsets = values(b, p); break;
        case 277: d.samples = values(b, p)[0]; break;
        case 278: d.rowsPerStrip = values(b, p)[0]; break;
        case 279: d.counts = values(b, p); break;
        case 284: d.planar = values(b, p)[0]; break;
        case 317: d.predictor = values(b, p)[0]; break;
        case 322: d.tileWidth = values(b, p)[0]; break;
        case 323: d.tileLength = values(b, p)[0]; break;
        case 324: d.tileOffsets = values(b, p); break;
        case 325: d.tileCounts = values(b, p); break;
        case 339: d.format = values(b, p)[0]; break;
        default:
        }
      }
      d.next = big ? b.getLong((int) count * entry) : b.getInt((int) count * entry) & 0xffffffffL;
      return d;
    }

    // The whole-number values of the entry at `p`, inline or where its offset points.
    private long[] values(ByteBuffer entry, int p) {
      final int type = entry.getShort(p + 2) & 0xffff;
      final long n = big ? entry.getLong(p + 4) : entry.getInt(p + 4) & 0xffffffffL;
      final int size = type < TYPE_BYTES.length ? TYPE_BYTES[type] : 0;
      final int inline = p + (big ? 12 : 8);
      final ByteBuffer b;
      final int at;
      if (n * size <= (big ? 8 : 4)) {
        b = entry;
        at = inline;
      } else {
        b = read(big ? entry.getLong(inline) : entry.getInt(inline) & 0xffffffffL, n * size);
        at = 0;
      }
      final long[] v = new long[(int) Math.max(1, n)];
      for (int i = 0; i < n; i++) {
        final int q = at + i * size;
        v[i] = size == 1 ? b.get(q) & 0xff : size == 2 ? b.getShort(q) & 0xffff
            : size == 4 ? b.getInt(q) & 0xffffffffL : size == 8 ? b.getLong(q) : 0;
      }
      return v;
    }

    /** Reads one slice's strips or tiles into its planes, from `plane` on. */
    void readSlice(Ifd d, int type, Object[] dest, int plane) {
      final long c = d.compression;
      if (c != 1 && c != 5 && c != 8 && c != 32946 && c != 32773)
        throw new IllegalArgumentException(path + " uses compression " + c + ", which the reader cannot read");
      if (d.predictor != 1 && d.predictor != 2)
        throw new IllegalArgumentException(path + " uses predictor " + d.predictor
            + " (only horizontal differencing is read)");
      final boolean tiled = d.tileOffsets != null;
      final long[] offsets = tiled ? d.tileOffsets : d.offsets;
      final long[] counts = tiled ? d.tileCounts : d.counts;
      final int width = (int) d.width, height = (int) d.height, bps = (int) d.bits / 8;
      final int tw = tiled ? (int) d.tileWidth : width;
      final int tl = tiled ? (int) d.tileLength
          : d.rowsPerStrip <= 0 || d.rowsPerStrip > height ? height : (int) d.rowsPerStrip;
      final int spp = d.planar == 2 ? 1 : (int) d.samples;
      final int across = (width + tw - 1) / tw;
      final int perPlane = across * ((height + tl - 1) / tl);
      final int chunks = perPlane * (d.planar == 2 ? (int) d.samples : 1);
      if (offsets == null || counts == null || offsets.length < chunks || counts.length < chunks)
        throw new IllegalArgumentException(path + " lacks the offsets of some of its strips or tiles");
      final int rowBytes = tw * spp * bps;
      for (int k = 0; k < chunks; k++) {
        final int sample = d.planar == 2 ? k / perPlane : 0;
        final int x0 = (k % perPlane) % across * tw, y0 = (k % perPlane) / across * tl;
        final int rows = Math.min(tl, height - y0), cols = Math.min(tw, width - x0);
        final byte[] raw = new byte[(int) counts[k]];
        read(offsets[k], counts[k]).get(raw);
        final byte[] data = decompress(raw, c, (tiled ? tl : rows) * rowBytes);
        if (data.length < (rows - 1) * rowBytes + cols * spp * bps)
          throw new IllegalArgumentException(path + " has a strip or tile shorter than its pixels");
        final ByteBuffer b = ByteBuffer.wrap(data).order(order);
        if (d.predictor == 2) undoPredictor(b, rows, rowBytes, spp * bps, bps);
        for (int s = 0; s < spp; s++) {
          final Object p = dest[plane + (type == RGB8 ? 0 : sample + s)];
          for (int r = 0; r < rows; r++)
            convert(type, sample + s, b, r * rowBytes + s * bps, spp * bps, p, (y0 + r) * width + x0, cols);
        }
      }
    }

    private byte[] decompress(byte[] raw, long compression, int size) {
      try {
        if (compression == 5) return lzw(raw, size);
        if (compression == 32773) return packBits(raw, size);
        if (compression == 8 || compression == 32946)
          return unpack(new InflaterInputStream(new ByteArrayInputStream(raw)), size);
        return raw;
      } catch (IOException e) {
        throw new IllegalArgumentException(path + " holds damaged Deflate data: " + e.getMessage(), e);
      }
    }

    @Override
    public void close() {
      try {
        channel.close();
      } catch (IOException ignored) {
      }
    }
  }

  // ---- Zarr ----

  /** The shape, in the store's axis order. */
  public long[] getZarrDims(String path) {
    return new Zarr(path).shape;
  }

  /** The numpy-style typestring of the elements, e.g. "<u2"; v3 names without one unchanged. */
  public String getZarrDtype(String path) {
    return new Zarr(path).dtype;
  }

  /** Bits per element. */
  public long getZarrDataType(String path) {
    return ZarrMetadata.elementBytes(new Zarr(path).type) * 8;
  }

  /** The planes of the region: its extents along Z, C and T multiplied. */
  public static long planes(long[] start, long[] end, int[] axes) {
    long n = 1;
    for (int role = ZarrImage.Z; role <= ZarrImage.T; role++) n *= extent(start, end, axes, role);
    return n;
  }

  /** The elements of one plane of the region: its width times its height. */
  public static long planeElements(long[] start, long[] end, int[] axes) {
    return extent(start, end, axes, ZarrImage.X) * extent(start, end, axes, ZarrImage.Y);
  }

  private static long extent(long[] start, long[] end, int[] axes, int role) {
    return axes[role] < 0 ? 1 : end[axes[role]] - start[axes[role]];
  }

  public byte[][] parallelReadZarrUINT8(String path, long[] start, long[] end, int[] axes, byte[][] dest) {
    return readZarr(path, start, end, axes, UINT8, dest);
  }

  public byte[][] parallelReadZarrINT8(String path, long[] start, long[] end, int[] axes, byte[][] dest) {
    return readZarr(path, start, end, axes, INT8, dest);
  }

  public short[][] parallelReadZarrUINT16(String path, long[] start, long[] end, int[] axes, short[][] dest) {
    return readZarr(path, start, end, axes, UINT16, dest);
  }

  public short[][] parallelReadZarrINT16(String path, long[] start, long[] end, int[] axes, short[][] dest) {
    return readZarr(path, start, end, axes, INT16, dest);
  }

  public float[][] parallelReadZarrUINT32(String path, long[] start, long[] end, int[] axes, float[][] dest) {
    return readZarr(path, start, end, axes, UINT32, dest);
  }

  public float[][] parallelReadZarrINT32(String path, long[] start, long[] end, int[] axes, float[][] dest) {
    return readZarr(path, start, end, axes, INT32, dest);
  }

  public float[][] parallelReadZarrUINT64(String path, long[] start, long[] end, int[] axes, float[][] dest) {
    return readZarr(path, start, end, axes, UINT64, dest);
  }

  public float[][] parallelReadZarrINT64(String path, long[] start, long[] end, int[] axes, float[][] dest) {
    return readZarr(path, start, end, axes, INT64, dest);
  }

  public float[][] parallelReadZarrFLOAT(String path, long[] start, long[] end, int[] axes, float[][] dest) {
    return readZarr(path, start, end, axes, FLOAT, dest);
  }

  public float[][] parallelReadZarrDOUBLE(String path, long[] start, long[] end, int[] axes, float[][] dest) {
    return readZarr(path, start, end, axes, DOUBLE, dest);
  }

  /** Half floats, or with `bfloat16` the upper halves of float32s, widened to float. */
  public float[][] parallelReadZarrFLOAT16(String path, long[] start, long[] end, int[] axes, boolean bfloat16,
      float[][] dest) {
    return readZarr(path, start, end, axes, bfloat16 ? BFLOAT : HALF, dest);
  }

  /**
   * Fills `dest` with the region `[start, end)`: plane `c + nC * (z + nZ * t)`, element
   * `y * width + x`, relative to `start`. One task per chunk the region touches.
   */
  private static <T> T[] readZarr(String path, long[] start, long[] end, int[] axes, int type, T[] dest) {
    final Zarr z = new Zarr(path);
    final int dims = z.shape.length;
    final long[] first = new long[dims], count = new long[dims];
    long chunks = 1;
    for (int d = 0; d < dims; d++) {
      first[d] = start[d] / z.chunk[d];
      count[d] = (end[d] - 1) / z.chunk[d] + 1 - first[d];
      chunks *= count[d];
    }
    parallel((int) chunks, k -> {
      final long[] index = new long[dims];
      for (int d = dims - 1, rest = k; d >= 0; rest /= count[d], d--) index[d] = first[d] + rest % count[d];
      z.copy(index, start, end, axes, type, dest);
    });
    return dest;
  }

  /** What reading one Zarr array needs of its metadata. */
  private static final class Zarr {
    private static final Pattern V3_TYPE = Pattern.compile("(u?int|float|complex)(\\d+)");
    final String path;
    final long[] shape;
    /** The chunks that are read: a shard's inner chunks when the array is sharded. */
    long[] chunk;
    /** The shape of a shard, or null. */
    long[] shard;
    /** The data type as the metadata names it, and as a numpy typestring. */
    final String type, dtype;
    final int bytes;
    ByteOrder order = ByteOrder.LITTLE_ENDIAN, indexOrder = ByteOrder.LITTLE_ENDIAN;
    /** The axes from slowest to fastest in a chunk's memory. */
    int[] memory;
    /** The byte codecs and compressors, the last applied first. */
    final List<String> codecs = new ArrayList<>();
    int indexChecksum;
    boolean indexAtStart;
    final Object fill;
    final String prefix, separator;

    Zarr(String path) {
      this.path = path;
      final File v2 = new File(path, ZarrMetadata.V2_ARRAY), v3 = new File(path, ZarrMetadata.V3);
      if (!v2.isFile() && !v3.isFile())
        throw new IllegalArgumentException(path + " is not a Zarr array: it has no .zarray or zarr.json");
      final Map<String, Object> m = metadata(v2.isFile() ? v2 : v3);
      shape = Json.longs(m.get("shape"));
      fill = m.get("fill_value");
      if (v2.isFile()) {
        chunk = Json.longs(m.get("chunks"));
        type = dtype = Json.string(m.get("dtype"));
        if (dtype != null && dtype.startsWith(">")) order = ByteOrder.BIG_ENDIAN;
        memory = axes("F".equals(m.get("order")) ? "F" : "C");
        final Map<String, Object> compressor = Json.object(m.get("compressor"));
        if (compressor != null) codecs.add(codec(Json.string(compressor.get("id"))));
        final List<Object> filters = Json.list(m.get("filters"));
        if (filters != null && !filters.isEmpty())
          throw new IllegalArgumentException(path + " uses the filter " + name(filters.get(0))
              + ", which the reader cannot read");
        prefix = "";
        separator = m.get("dimension_separator") == null ? "." : Json.string(m.get("dimension_separator"));
      } else {
        final Map<String, Object> grid = configuration(m.get("chunk_grid"));
        chunk = grid == null ? null : Json.longs(grid.get("chunk_shape"));
        type = Json.string(m.get("data_type"));
        memory = axes("C");
        List<Object> chain = Json.list(m.get("codecs"));
        if (chain != null && !chain.isEmpty() && "sharding_indexed".equals(name(chain.get(0)))) {
          final Map<String, Object> sharding = configuration(chain.get(0));
          shard = chunk;
          chunk = Json.longs(sharding.get("chunk_shape"));
          indexAtStart = "start".equals(sharding.get("index_location"));
          for (Object c : items(sharding.get("index_codecs"))) {
            if ("crc32c".equals(name(c))) indexChecksum += 4;
            else if ("bytes".equals(name(c))) indexOrder = endian(c);
            else throw new IllegalArgumentException(path + " uses the shard index codec " + name(c)
                + ", which the reader cannot read");
          }
          chain = Json.list(sharding.get("codecs"));
        }
        for (Object c : items(chain)) {
          final String name = name(c);
          if ("transpose".equals(name)) memory = axes(configuration(c).get("order"));
          else if ("bytes".equals(name)) order = endian(c);
          else codecs.add(0, codec(name));
        }
        final Map<String, Object> keys = Json.object(m.get("chunk_key_encoding"));
        final boolean v2keys = keys != null && "v2".equals(keys.get("name"));
        final Map<String, Object> encoding = configuration(keys);
        final String sep = encoding == null ? null : Json.string(encoding.get("separator"));
        separator = sep != null ? sep : v2keys ? "." : "/";
        prefix = v2keys ? "" : "c" + separator;
        dtype = typestring(type);
      }
      bytes = (int) ZarrMetadata.elementBytes(type);
      if (shape == null || chunk == null || chunk.length != shape.length || memory.length != shape.length
          || (shard != null && shard.length != shape.length))
        throw new IllegalArgumentException(path + " has a Zarr shape, chunk shape or axis order the reader cannot read");
    }

    private Map<String, Object> metadata(File f) {
      final Map<String, Object> m;
      try {
        m = Json.object(Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
      } catch (IOException | IllegalArgumentException e) {
        throw new IllegalArgumentException(path + " is not a Zarr array: " + e.getMessage(), e);
      }
      if (m == null || (f.getName().equals(ZarrMetadata.V3) && !"array".equals(m.get("node_type"))))
        throw new IllegalArgumentException(path + " is not a Zarr array: its " + f.getName()
            + " does not describe one");
      return m;
    }

    private static List<Object> items(Object list) {
      return Json.list(list) != null ? Json.list(list) : new ArrayList<>();
    }

    private static String name(Object codec) {
      final Map<String, Object> m = Json.object(codec);
      return m == null ? String.valueOf(codec) : Json.string(m.get(m.containsKey("name") ? "name" : "id"));
    }

    private static Map<String, Object> configuration(Object codec) {
      final Map<String, Object> m = Json.object(codec);
      return m == null ? null : Json.object(m.get("configuration"));
    }

    private static ByteOrder endian(Object codec) {
      final Map<String, Object> c = configuration(codec);
      return c != null && "big".equals(c.get("endian")) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    private String codec(String name) {
      if (Arrays.asList("zlib", "gzip", "blosc", "zstd", "crc32c").contains(name)) return name;
      throw new IllegalArgumentException(path + " uses the codec " + name + ", which the reader cannot read");
    }

    /** C, F or a permutation, as the axes from slowest to fastest in memory. */
    private int[] axes(Object order) {
      final int dims = shape == null ? 0 : shape.length;
      final int[] axes = new int[dims];
      final long[] permutation = Json.longs(order);
      for (int d = 0; d < dims; d++)
        axes[d] = permutation != null && permutation.length == dims ? (int) permutation[d]
            : "F".equals(order) ? dims - 1 - d : d;
      return axes;
    }

    /** A v3 data type as a numpy typestring; bfloat16 and unknown names unchanged. */
    private String typestring(String name) {
      if ("bool".equals(name)) return "|b1";
      final Matcher m = name == null ? null : V3_TYPE.matcher(name);
      if (m == null || !m.matches()) return name;
      final int n = Integer.parseInt(m.group(2)) / 8;
      final char kind = ZarrImage.dtypeKind(name);
      return (n == 1 ? "|" : order == ByteOrder.BIG_ENDIAN ? ">" : "<") + kind + n;
    }

    /** Copies the part of chunk `index` inside the region into its planes. */
    void copy(long[] index, long[] start, long[] end, int[] axes, int type, Object[] dest) {
      final int dims = shape.length, x = axes[ZarrImage.X];
      final ByteBuffer data = chunk(index);
      final long[] stride = new long[dims], lo = new long[dims], hi = new long[dims];
      if (data != null)
        for (int i = dims - 1, s = bytes; i >= 0; s *= chunk[memory[i]], i--) stride[memory[i]] = s;
      for (int d = 0; d < dims; d++) {
        lo[d] = Math.max(start[d], index[d] * chunk[d]);
        hi[d] = Math.min(Math.min(end[d], shape[d]), (index[d] + 1) * chunk[d]);
      }
      final ByteBuffer src = data != null ? data : fill();
      final long width = extent(start, end, axes, ZarrImage.X);
      final long channels = extent(start, end, axes, ZarrImage.C);
      final long depth = extent(start, end, axes, ZarrImage.Z);
      final long[] at = lo.clone();
      while (true) {
        long from = 0;
        for (int d = 0; d < dims; d++) from += (at[d] - index[d] * chunk[d]) * stride[d];
        final long plane = offset(at, start, axes, ZarrImage.C)
            + channels * (offset(at, start, axes, ZarrImage.Z) + depth * offset(at, start, axes, ZarrImage.T));
        convert(type, 0, src, (int) from, (int) stride[x], dest[(int) plane],
            (int) (offset(at, start, axes, ZarrImage.Y) * width + lo[x] - start[x]), (int) (hi[x] - lo[x]));
        int d = dims - 1;
        for (; d >= 0; d--) {
          if (d == x) continue;
          if (++at[d] < hi[d]) break;
          at[d] = lo[d];
        }
        if (d < 0) return;
      }
    }

    private static long offset(long[] at, long[] start, int[] axes, int role) {
      return axes[role] < 0 ? 0 : at[axes[role]] - start[axes[role]];
    }

    /** One element holding the fill value, for chunks that are not stored. */
    private ByteBuffer fill() {
      final ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
      final double v;
      if (fill == null) v = 0;
      else if (fill instanceof Boolean) v = (Boolean) fill ? 1 : 0;
      else if (fill instanceof Number) v = ((Number) fill).doubleValue();
      else if (Arrays.asList("NaN", "Infinity", "-Infinity").contains(fill)) v = Double.parseDouble((String) fill);
      else throw new IllegalArgumentException(path + " has a fill value the reader cannot read: " + fill);
      final long whole = fill instanceof Long ? (Long) fill : (long) v;
      final char kind = ZarrImage.dtypeKind(dtype);
      if (kind == 'h') b.putShort(0, (short) (Float.floatToIntBits((float) v) >>> 16));
      else if (kind == 'f' && bytes == 2) b.putShort(0, toHalf((float) v));
      else if (kind == 'f' && bytes == 4) b.putFloat(0, (float) v);
      else if (kind == 'f') b.putDouble(0, v);
      else if (bytes == 1) b.put(0, (byte) whole);
      else if (bytes == 2) b.putShort(0, (short) whole);
      else if (bytes == 4) b.putInt(0, (int) whole);
      else b.putLong(0, whole);
      return b;
    }

    /** The file that holds the chunk or shard at `index` of a grid. */
    private File file(long[] index) {
      final StringBuilder key = new StringBuilder(prefix);
      for (int d = 0; d < index.length; d++) key.append(d == 0 ? "" : separator).append(index[d]);
      return new File(path, key.toString());
    }

    /** The decoded chunk, or null when it is not stored. */
    private ByteBuffer chunk(long[] index) {
      final byte[] raw;
      final File f;
      if (shard == null) {
        f = file(index);
        if (!f.isFile()) return null;
        try {
          raw = Files.readAllBytes(f.toPath());
        } catch (IOException e) {
          throw new IllegalArgumentException(f + " cannot be read: " + e.getMessage(), e);
        }
      } else {
        // The shard that holds the chunk, and the chunk's place in the shard's index.
        final long[] outer = new long[index.length];
        long inner = 0;
        for (int d = 0; d < index.length; d++) {
          final long perShard = shard[d] / chunk[d];
          outer[d] = index[d] / perShard;
          inner = inner * perShard + index[d] % perShard;
        }
        f = file(outer);
        if (!f.isFile()) return null;
        try (FileChannel channel = open(f.getPath())) {
          final long size = 16 * count() + indexChecksum;
          final long at = (indexAtStart ? 0 : channel.size() - size) + 16 * inner;
          final ByteBuffer entry = read(channel, at, 16, f.getPath()).order(indexOrder);
          final long offset = entry.getLong(0), n = entry.getLong(8);
          if (offset == -1 && n == -1) return null;
          raw = new byte[(int) n];
          read(channel, offset, n, f.getPath()).get(raw);
        } catch (IOException e) {
          throw new IllegalArgumentException(f + " cannot be read: " + e.getMessage(), e);
        }
      }
      return ByteBuffer.wrap(decode(raw, f)).order(order);
    }

    // The chunks in one shard.
    private long count() {
      long n = 1;
      for (int d = 0; d < shard.length; d++) n *= shard[d] / chunk[d];
      return n;
    }

    private byte[] decode(byte[] raw, File f) {
      long size = bytes;
      for (long c : chunk) size *= c;
      byte[] data = raw;
      try {
        for (String codec : codecs) {
          if (codec.equals("crc32c")) data = Arrays.copyOf(data, data.length - 4);
          else if (codec.equals("zlib")) data = unpack(new InflaterInputStream(new ByteArrayInputStream(data)), (int) size);
          else if (codec.equals("gzip")) data = unpack(new GZIPInputStream(new ByteArrayInputStream(data)), (int) size);
          else if (codec.equals("zstd")) data = Zstd.decompress(data, (int) size);
          else data = Blosc.decompress(data, (int) size);
        }
      } catch (IOException | RuntimeException | LinkageError e) {
        throw new IllegalArgumentException(f + " cannot be decoded with " + codecs + ": " + e.getMessage(), e);
      }
      if (data.length != size)
        throw new IllegalArgumentException(f + " decodes to " + data.length + " bytes, not the " + size
            + " of a chunk of " + path);
      return data;
    }
  }

  /** Debian's libblosc1, through JNA. */
  interface Blosc extends Library {
    int blosc_decompress_ctx(byte[] src, byte[] dest, long destsize, int threads);

    static byte[] decompress(byte[] src, int size) {
      final byte[] dest = new byte[size];
      final int n = Holder.BLOSC.blosc_decompress_ctx(src, dest, size, 1);
      if (n < 0) throw new IllegalArgumentException("blosc error " + n);
      return n == size ? dest : Arrays.copyOf(dest, n);
    }

    final class Holder {
      static final Blosc BLOSC = Native.load("blosc", Blosc.class);
    }
  }

  /** Undoes horizontal differencing, row by row, in the file's byte order. */
  private static void undoPredictor(ByteBuffer b, int rows, int rowBytes, int pixel, int bps) {
    for (int r = 0; r < rows; r++)
      for (int i = r * rowBytes + pixel; i < (r + 1) * rowBytes; i += bps) {
        final int q = i - pixel;
        switch (bps) {
        case 1: b.put(i, (byte) (b.get(i) + b.get(q))); break;
        case 2: b.putShort(i, (short) (b.getShort(i) + b.getShort(q))); break;
        case 4: b.putInt(i, b.getInt(i) + b.getInt(q)); break;
        default: b.putLong(i, b.getLong(i) + b.getLong(q));
        }
      }
  }

  /** TIFF's LZW: codes of 9 to 12 bits, most significant bit first, with the early change. */
  private static byte[] lzw(byte[] in, int size) {
    final byte[] out = new byte[size];
    final int[] prefix = new int[4096], length = new int[4096];
    final byte[] suffix = new byte[4096], first = new byte[4096];
    for (int i = 0; i < 256; i++) {
      suffix[i] = first[i] = (byte) i;
      length[i] = 1;
    }
    int next = 258, width = 9, old = -1, o = 0, p = 0, nbits = 0;
    long bits = 0;
    while (o < size) {
      while (nbits < width && p < in.length) {
        bits = bits << 8 | (in[p++] & 0xff);
        nbits += 8;
      }
      if (nbits < width) break;
      final int code = (int) (bits >>> (nbits - width)) & ((1 << width) - 1);
      nbits -= width;
      if (code == 257) break;
      if (code == 256) {
        next = 258;
        width = 9;
        old = -1;
        continue;
      }
      if (code > next || (old < 0 && code >= 256)) throw new IllegalArgumentException("a bad LZW code");
      if (old >= 0 && next < 4096) {
        prefix[next] = old;
        length[next] = length[old] + 1;
        first[next] = first[old];
        suffix[next] = code < next ? first[code] : first[old];
        next++;
        if (next == (1 << width) - 1 && width < 12) width++;
      }
      for (int c = code, i = length[code] - 1; i >= 0; c = prefix[c], i--)
        if (o + i < size) out[o + i] = suffix[c];
      o += length[code];
      old = code;
    }
    return out;
  }

  private static byte[] packBits(byte[] in, int size) {
    final byte[] out = new byte[size];
    int i = 0, o = 0;
    while (i < in.length && o < size) {
      final int n = in[i++];
      if (n >= 0) {
        final int len = Math.min(n + 1, Math.min(size - o, in.length - i));
        System.arraycopy(in, i, out, o, len);
        i += n + 1;
        o += len;
      } else if (n != -128 && i < in.length) {
        final int len = Math.min(1 - n, size - o);
        Arrays.fill(out, o, o + len, in[i++]);
        o += len;
      }
    }
    return out;
  }

  /** Up to `size` bytes of the stream; fewer when it ends early. */
  private static byte[] unpack(InputStream in, int size) throws IOException {
    try (InputStream s = in) {
      final byte[] out = new byte[size];
      int n = 0;
      for (int r; n < size && (r = s.read(out, n, size - n)) > 0; ) n += r;
      return n == size ? out : Arrays.copyOf(out, n);
    }
  }

  private static FileChannel open(String path) {
    try {
      return FileChannel.open(new File(path).toPath(), StandardOpenOption.READ);
    } catch (IOException e) {
      throw new IllegalArgumentException(path + " cannot be read: " + e.getMessage(), e);
    }
  }

  /** `n` bytes from `at` on; refuses data that runs past the end of the file. */
  private static ByteBuffer read(FileChannel channel, long at, long n, String path) {
    final ByteBuffer b = ByteBuffer.allocate((int) n);
    try {
      while (b.hasRemaining())
        if (channel.read(b, at + b.position()) < 0)
          throw new IllegalArgumentException(path + ": the data at byte " + at + " runs past the end of the file");
    } catch (IOException e) {
      throw new IllegalArgumentException(path + " cannot be read: " + e.getMessage(), e);
    }
    b.flip();
    return b;
  }

  /**
   * Copies `n` elements, `step` bytes apart from byte `from` of `src`, to `dest` from `at` on, as
   * ImageJ shows them. An RGB8 sample goes into its colour's byte.
   */
  private static void convert(int type, int sample, ByteBuffer src, int from, int step, Object dest,
      int at, int n) {
    switch (type) {
    case UINT8:
    case INT8: {
      final byte[] d = (byte[]) dest;
      final int shift = type == INT8 ? 0x80 : 0;
      for (int i = 0; i < n; i++) d[at + i] = (byte) (src.get(from + i * step) ^ shift);
      return;
    }
    case UINT16:
    case INT16: {
      final short[] d = (short[]) dest;
      final int shift = type == INT16 ? 0x8000 : 0;
      for (int i = 0; i < n; i++) d[at + i] = (short) (src.getShort(from + i * step) ^ shift);
      return;
    }
    case RGB8: {
      if (sample > 2) return;
      final int[] d = (int[]) dest;
      final int shift = 16 - 8 * sample;
      for (int i = 0; i < n; i++) d[at + i] |= 0xff000000 | (src.get(from + i * step) & 0xff) << shift;
      return;
    }
    default:
    }
    final float[] d = (float[]) dest;
    for (int i = 0; i < n; i++) {
      final int p = from + i * step;
      switch (type) {
      case UINT32: d[at + i] = src.getInt(p) & 0xffffffffL; break;
      case INT32: d[at + i] = src.getInt(p); break;
      case UINT64: {
        final long v = src.getLong(p);
        d[at + i] = v >= 0 ? v : (v >>> 1) * 2f;
        break;
      }
      case INT64: d[at + i] = src.getLong(p); break;
      case FLOAT: d[at + i] = src.getFloat(p); break;
      case DOUBLE: d[at + i] = (float) src.getDouble(p); break;
      case HALF: d[at + i] = half(src.getShort(p)); break;
      default: d[at + i] = Float.intBitsToFloat(src.getShort(p) << 16);
      }
    }
  }

  /** An IEEE half float. */
  private static float half(short h) {
    final int e = h >> 10 & 0x1f, m = h & 0x3ff;
    final float v = e == 0 ? m * 0x1p-24f
        : e == 31 ? (m == 0 ? Float.POSITIVE_INFINITY : Float.NaN)
        : Float.intBitsToFloat((e + 112) << 23 | m << 13);
    return h < 0 ? -v : v;
  }

  /** The nearest half float, or zero for one too small to be normal. */
  private static short toHalf(float v) {
    final int f = Float.floatToIntBits(v), sign = f >>> 16 & 0x8000, e = (f >>> 23 & 0xff) - 112;
    if (v != v) return 0x7e00;
    if (e >= 31) return (short) (sign | 0x7c00);
    return (short) (e <= 0 ? sign : sign | e << 10 | (f >>> 13 & 0x3ff));
  }
}
