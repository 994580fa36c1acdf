/*
 * Tests ZarrImage and ZarrMetadata on stores written byte by byte: v2 chunks compressed with zlib,
 * blosc and zstd, a missing chunk read as the fill value, a v3 shard with a CRC-32C checked index
 * and an empty chunk, half floats, and malformed metadata. The write, zarray, little and readAll
 * helpers are shared with ParallelFijiVisualizerTest. The blosc test loads the system's blosc
 * library through JNA to compress its chunk, so it needs that library installed.
 */
package edu.rentatia.berkeley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.luben.zstd.Zstd;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZarrImageTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Binds only blosc_compress, which the blosc test needs to write a chunk.
   */
  interface Blosc extends Library {
    int blosc_compress(int clevel, int doshuffle, long typesize, long nbytes, byte[] src, byte[] dest, long destsize);
  }

  static void write(File f, byte[] data) throws IOException {
    // Parent folders are made so that keys such as 0/.zarray or c/0/0 can be written.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
  }

  static void write(File f, String text) throws IOException {
    write(f, text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A v2 .zarray in C order with no filters; shape, chunks, compressor and fill are placed as raw
   * JSON, while dtype is quoted.
   */
  static String zarray(String shape, String chunks, String dtype, String compressor, String fill) {
    return "{\"zarr_format\": 2, \"shape\": " + shape + ", \"chunks\": " + chunks + ", \"dtype\": \"" + dtype
        + "\", \"compressor\": " + compressor + ", \"fill_value\": " + fill + ", \"order\": \"C\", \"filters\": null}";
  }

  static ByteBuffer little(int bytes) {
    return ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Reads the whole array: start is zero on all five axes and end is each extent, given in the
   * order width, height, depth, channels, frames.
   */
  static Object[] readAll(File dir) {
    final ZarrImage z = ZarrImage.open(dir);
    return z.read(new long[5], new long[] {z.width(), z.height(), z.depth(), z.channels(), z.frames()});
  }

  @Test
  public void readsZlibChunksAcrossTheirEdgesWithAMissingOneAsFill() throws Exception {
    // A 3 x 5 uint16 array in 2 x 2 chunks, value 10 y + x; chunk 1.2 is not stored.
    final File dir = tmp.newFolder("zlib.zarr");
    // Shape [3, 5] in 2 x 2 chunks makes a grid of 2 x 3 chunks; the fill value is 7.
    write(new File(dir, ".zarray"), zarray("[3, 5]", "[2, 2]", "<u2", "{\"id\": \"zlib\", \"level\": 1}", "7"));
    for (int cy = 0; cy < 2; cy++)
      for (int cx = 0; cx < 3; cx++) {
        // Chunk 1.2 covers y 2 to 3 and x 4 to 5, of which only (x 4, y 2) lies in the array, so
        // the last element reads 7.
        if (cy == 1 && cx == 2) continue;
        final ByteBuffer chunk = little(8);
        for (int j = 0; j < 2; j++)
          for (int i = 0; i < 2; i++) chunk.putShort((short) (10 * (2 * cy + j) + 2 * cx + i));
        final Deflater deflater = new Deflater();
        deflater.setInput(chunk.array());
        deflater.finish();
        // 64 bytes hold the deflated 8 bytes; deflate returns the compressed length.
        final byte[] out = new byte[64];
        write(new File(dir, cy + "." + cx), Arrays.copyOf(out, deflater.deflate(out)));
      }
    final ZarrImage z = ZarrImage.open(dir);
    assertEquals(5, z.width());
    final short[] all = (short[]) readAll(dir)[0];
    assertArrayEquals(new short[] {0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 20, 21, 22, 23, 7}, all);
    // x 1 to 4, y 1 to 3: six chunks' parts.
    final short[] part = (short[]) z.read(new long[] {1, 1, 0, 0, 0}, new long[] {4, 3, 1, 1, 1})[0];
    assertArrayEquals(new short[] {11, 12, 13, 21, 22, 23}, part);
  }

  @Test
  public void readsAShardWithAChecksummedIndexAndAnEmptyChunk() throws Exception {
    // int16, 2 x 4 in one shard of four 1 x 2 chunks; the third is empty, so it reads as the fill value.
    final File dir = tmp.newFolder("shard.zarr");
    // One shard covers the whole 2 x 4 array and holds 2 x 2 inner chunks of 1 x 2; its index is
    // little-endian and followed by a CRC-32C.
    write(new File(dir, "zarr.json"), "{\"zarr_format\": 3, \"node_type\": \"array\", \"shape\": [2, 4],"
        + " \"data_type\": \"int16\", \"fill_value\": -3,"
        + " \"chunk_grid\": {\"name\": \"regular\", \"configuration\": {\"chunk_shape\": [2, 4]}},"
        + " \"chunk_key_encoding\": {\"name\": \"default\"},"
        + " \"codecs\": [{\"name\": \"sharding_indexed\", \"configuration\": {\"chunk_shape\": [1, 2],"
        + " \"codecs\": [{\"name\": \"bytes\", \"configuration\": {\"endian\": \"little\"}}],"
        + " \"index_codecs\": [{\"name\": \"bytes\", \"configuration\": {\"endian\": \"little\"}}, {\"name\": \"crc32c\"}]}}]}");
    // Three stored chunks of 4 bytes, four index entries of 16 bytes and 4 checksum bytes.
    final ByteBuffer shard = little(3 * 4 + 4 * 16 + 4);
    shard.putShort((short) -1000).putShort((short) 1).putShort((short) 32767).putShort((short) -32768);
    shard.putShort((short) 5).putShort((short) 6);
    final ByteBuffer index = little(4 * 16);
    // Entries are (offset, length): chunk 0 at 0, chunk 1 at 4, chunk 2 as -1, -1 for empty, chunk
    // 3 at 8.
    index.putLong(0).putLong(4).putLong(4).putLong(4).putLong(-1).putLong(-1).putLong(8).putLong(4);
    // The checksum covers the index bytes alone and follows them at the end of the shard.
    shard.put(index.array()).putInt(crc32c(index.array()));
    write(new File(dir, "c/0/0"), shard.array());
    final short[] plane = (short[]) readAll(dir)[0];
    final short[] stored = {-1000, 1, 32767, -32768, -3, -3, 5, 6};
    // Signed 16-bit values are shown shifted by 32768, so the low 16 bits are compared: -1000
    // gives 31768 and the fill -3 gives 32765.
    for (int i = 0; i < stored.length; i++) assertEquals(stored[i] + 32768, plane[i] & 0xffff);
  }

  /**
   * Bitwise CRC-32C with the reflected polynomial 0x82F63B78, starting from all ones and inverted
   * at the end.
   */
  static int crc32c(byte[] data) {
    int c = ~0;
    for (byte b : data) {
      c ^= b & 0xff;
      // -(c & 1) is all ones only when the low bit is set, so the polynomial is applied only then.
      for (int k = 0; k < 8; k++) c = (c >>> 1) ^ (0x82F63B78 & -(c & 1));
    }
    return ~c;
  }

  @Test
  public void readsBloscAndZstdChunks() throws Exception {
    final byte[] pixels = {1, 2, 3, 4, 5, (byte) 200};
    final Blosc blosc = Native.load("blosc", Blosc.class);
    // The extra 16 bytes leave room for blosc's header on data that does not shrink.
    final byte[] packed = new byte[pixels.length + 16];
    // Level 5, byte shuffle on, 1-byte elements; n is the compressed length.
    final int n = blosc.blosc_compress(5, 1, 1, pixels.length, pixels, packed, packed.length);
    final File b = tmp.newFolder("blosc.zarr"), z = tmp.newFolder("zstd.zarr");
    write(new File(b, ".zarray"), zarray("[2, 3]", "[2, 3]", "|u1", "{\"id\": \"blosc\", \"cname\": \"lz4\"}", "0"));
    write(new File(b, "0.0"), Arrays.copyOf(packed, n));
    write(new File(z, ".zarray"), zarray("[2, 3]", "[2, 3]", "|u1", "{\"id\": \"zstd\", \"level\": 3}", "0"));
    write(new File(z, "0.0"), Zstd.compress(pixels));
    assertArrayEquals(pixels, (byte[]) readAll(b)[0]);
    assertArrayEquals(pixels, (byte[]) readAll(z)[0]);
  }

  @Test
  public void widensHalfFloats() throws Exception {
    final File dir = tmp.newFolder("half.zarr");
    write(new File(dir, ".zarray"), zarray("[2, 2]", "[2, 2]", "<f2", "null", "\"NaN\""));
    final ByteBuffer chunk = little(8);
    // IEEE half bits for 1.5, -2, the largest finite half 65504, and the smallest subnormal 2^-24.
    chunk.putShort((short) 0x3e00).putShort((short) 0xc000).putShort((short) 0x7bff).putShort((short) 0x0001);
    write(new File(dir, "0.0"), chunk.array());
    final ZarrImage z = ZarrImage.open(dir);
    // Half floats are shown as 32-bit float.
    assertEquals(32, z.displayBits());
    assertArrayEquals(new float[] {1.5f, -2, 65504, 0x1p-24f}, (float[]) readAll(dir)[0], 0);
    // A reader may name the type as Zarr v3 does rather than as a typestring.
    assertEquals('f', ZarrImage.dtypeKind("float16"));
    assertEquals('i', ZarrImage.dtypeKind("int16"));
  }

  @Test
  public void metadataNamesAMalformedFileAndReadsAWellFormedOne() throws Exception {
    final File dir = tmp.newFolder("meta.zarr");
    // Cut-off JSON, which the parser refuses.
    write(new File(dir, ".zarray"), "{\"shape\": [2, }");
    try {
      ZarrMetadata.read(dir);
      fail("a malformed .zarray was read");
    } catch (IllegalArgumentException e) {
      // The message must name the metadata file by its full path.
      assertTrue(e.getMessage(), e.getMessage().contains(new File(dir, ".zarray").getPath() + " is not valid Zarr metadata"));
    }
    write(new File(dir, ".zarray"), zarray("[4, 6]", "[2, 3]", "<u2", "null", "0"));
    final ZarrMetadata m = ZarrMetadata.read(dir);
    // Shape and chunks come back in the order the metadata lists them.
    assertArrayEquals(new long[] {4, 6}, m.shape());
    assertArrayEquals(new long[] {2, 3}, m.chunks());
  }
}
