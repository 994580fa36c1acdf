/*
 * Tests TiffImage on stacks that ImageJ's own FileSaver writes, on files that are no readable
 * TIFF, and on the rate that a read records for its progress estimate. Float values, NaN included,
 * and RGB pixels must come back exactly; refusals must carry the file's name. The preference
 * pfv.readTiff is cleared before each read, so a rate found afterwards comes only from that read,
 * and a failed read must leave it unset.
 */
package edu.rentatia.berkeley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.io.FileSaver;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TiffImageTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Saves a two-slice stack with ImageJ's own writer. */
  private String save(ImageProcessor a, ImageProcessor b) throws Exception {
    final ImageStack stack = new ImageStack(a.getWidth(), a.getHeight());
    stack.addSlice(a);
    stack.addSlice(b);
    final String path = new File(tmp.getRoot(), "stack.tif").getPath();
    assertTrue(new FileSaver(new ImagePlus("stack", stack)).saveAsTiffStack(path));
    return path;
  }

  @Test
  public void readsFloatAndRgbStacksSavedByImageJ() throws Exception {
    // -1.5, 3e8 and NaN check that floats come back bit for bit, not rounded.
    final float[] f0 = {-1.5f, 0, 3e8f, Float.NaN, 7, -0.25f}, f1 = {1, 2, 3, 4, 5, 6};
    TiffImage t = TiffImage.open(save(new FloatProcessor(3, 2, f0), new FloatProcessor(3, 2, f1)));
    assertEquals(2, t.slices);
    Object[] planes = t.read(0, t.planes());
    assertArrayEquals(f0, (float[]) planes[0], 0);
    assertArrayEquals(f1, (float[]) planes[1], 0);

    final int[] c0 = {0xff123456, 0xffffffff, 0xff000000, 0xff00ff00}, c1 = {0xff0000ff, 0xff808080, 0xffabcdef, 0xff010203};
    t = TiffImage.open(save(new ColorProcessor(2, 2, c0), new ColorProcessor(2, 2, c1)));
    assertTrue(t.isRgb());
    // The range is half-open: read(1, 2) gives only the second slice.
    planes = t.read(1, 2);
    assertEquals(1, planes.length);
    assertArrayEquals(c1, (int[]) planes[0]);
  }

  @Test
  public void refusesFilesThatAreNoReadableTiff() throws Exception {
    final File text = tmp.newFile("notes.tif");
    Files.write(text.toPath(), "not an image at all".getBytes("UTF-8"));
    assertRefused(text.getPath(), "is not a TIFF");
    assertRefused(new File(tmp.getRoot(), "missing.tif").getPath(), "does not exist");

    // A little-endian header whose one directory says 70000 x 70000 pixels.
    final ByteBuffer b = ByteBuffer.allocate(8 + 2 + 3 * 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
    // "II" for little-endian, magic 42, first directory at byte 8, three entries.
    b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 3);
    // Width and height are LONG (type 4) values of 70000, so one plane would hold 4.9e9 pixels.
    b.putShort((short) 256).putShort((short) 4).putInt(1).putInt(70000);
    b.putShort((short) 257).putShort((short) 4).putInt(1).putInt(70000);
    // BitsPerSample is a SHORT (type 3) of 8; the four zero bytes left at the end end the
    // directory chain.
    b.putShort((short) 258).putShort((short) 3).putInt(1).putInt(8);
    final File large = tmp.newFile("large.tif");
    Files.write(large.toPath(), b.array());
    assertRefused(large.getPath(), "too large for ImageJ");
  }

  private static void assertRefused(String path, String why) {
    try {
      TiffImage.open(path);
      fail(path + " was opened");
    } catch (IllegalArgumentException e) {
      // The message must name the file as well as the reason.
      assertTrue(e.getMessage(), e.getMessage().contains(why) && e.getMessage().contains(new File(path).getName()));
    }
  }

  @Test
  public void aFinishedReadLeavesItsRateAndAFailedOneNone() throws Exception {
    final float[] pixels = new float[64 * 64];
    final String path = save(new FloatProcessor(64, 64, pixels), new FloatProcessor(64, 64, pixels));
    // Clearing the key first means a positive rate afterwards can only come from this read.
    Prefs.set("pfv.readTiff", (String) null);
    TiffImage.open(path).read(0, 2, "Reading");
    assertTrue(Prefs.get("pfv.readTiff", 0.0) > 0);

    Prefs.set("pfv.readTiff", (String) null);
    final TiffImage t = TiffImage.open(path);
    try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
      // The header and directories were read when the file was opened, so cutting its last 100
      // bytes only breaks the pixel read that follows.
      f.setLength(f.length() - 100);
    }
    try {
      t.read(0, 2, "Reading");
      fail("a cut file was read");
    } catch (IllegalArgumentException e) {
      // The failed read must end its estimate without recording a rate.
      assertNull(Prefs.get("pfv.readTiff", null));
    }
  }
}
