/*
 * Tests that open a TIFF stack, a folder of TIFF files and OME-Zarr or plain Zarr stores through
 * ParallelFijiVisualizer and ZarrImage, checking the hyperstack dimensions, chosen pixels,
 * calibration and the messages of refused inputs. Zarr stores are written file by file with
 * ZarrImageTest's write and zarray helpers. The axis order set through ZarrAxisOrder outlives a
 * test, so resetAxisOrder returns it to AUTO after each one. Refusals go through assertRefused,
 * which passes only on an IllegalArgumentException whose message holds the given phrase.
 */
package edu.rentatia.berkeley;

import static edu.rentatia.berkeley.ZarrImageTest.write;
import static edu.rentatia.berkeley.ZarrImageTest.zarray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParallelFijiVisualizerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void resetAxisOrder() {
    // Without this reset, the "xy" order that theAxisOrderBindsAnUnnamedArray sets would change
    // how later tests bind a store's axes.
    ZarrAxisOrder.set(ZarrAxisOrder.AUTO);
  }

  /**
   * Writes a width x 2 8-bit TIFF whose pixels all hold value; the anonymous subclass fills itself
   * in its initializer, and a failed save fails the test.
   */
  private static void save(File f, int width, int value) {
    assertTrue(new FileSaver(new ImagePlus(f.getName(), new ByteProcessor(width, 2, new byte[width * 2]) {
      {
        setValue(value);
        fill();
      }
    })).saveAsTiff(f.getPath()));
  }

  @Test
  public void opensATiffSavedByImageJ() throws Exception {
    final ImageStack stack = new ImageStack(3, 2);
    // The last pixel of slice z is 60000 + z, above the signed 16-bit range, so the read must keep
    // 16-bit values unsigned: slice 3 holds 60002 at (2, 1).
    for (int z = 0; z < 4; z++) stack.addSlice(new ShortProcessor(3, 2, new short[] {0, 1, 2, 3, 4, (short) (60000 + z)}, null));
    final String path = new File(tmp.getRoot(), "stack.tif").getPath();
    assertTrue(new FileSaver(new ImagePlus("stack", stack)).saveAsTiffStack(path));
    final ImagePlus imp = ParallelFijiVisualizer.openTiff(path);
    // The order is width, height, channels, slices, frames, so the four saved slices become Z.
    assertArrayEquals(new int[] {3, 2, 1, 4, 1}, imp.getDimensions());
    assertEquals(16, imp.getBitDepth());
    assertEquals(60002, imp.getStack().getProcessor(3).get(2, 1));
    // (1, 1) is element 1 * 3 + 1 = 4 of the row-major plane, which holds 4.
    assertEquals(4, imp.getStack().getProcessor(3).get(1, 1));
  }

  @Test
  public void opensAFolderAsTheHyperstackItsNamesGive() throws Exception {
    final File dir = tmp.newFolder("series");
    for (int c = 0; c < 2; c++)
      for (int t = 0; t < 3; t++) save(new File(dir, "cell_ch" + c + "_t" + t + ".tif"), 4, 10 * c + t);
    final ImagePlus imp = ParallelFijiVisualizer.openFolder(dir.getPath());
    // Two channels and three frames from the _ch and _t parts of the names, one slice each.
    assertArrayEquals(new int[] {4, 2, 2, 1, 3}, imp.getDimensions());
    for (int c = 0; c < 2; c++)
      for (int t = 0; t < 3; t++) {
        final int i = imp.getStackIndex(c + 1, 1, t + 1);
        assertEquals(10 * c + t, imp.getStack().getProcessor(i).get(0, 0));
        // The label keeps the name after the shared "cell_" part.
        assertEquals("ch" + c + "_t" + t + ".tif", imp.getStack().getSliceLabel(i));
      }
  }

  @Test
  public void opensAnOmeZarrImageCalibrated() throws Exception {
    final File dir = tmp.newFolder("image.zarr");
    write(new File(dir, ".zgroup"), "{\"zarr_format\": 2}");
    write(new File(dir, ".zattrs"), "{\"multiscales\": [{\"version\": \"0.4\", \"axes\": ["
        + "{\"name\": \"c\", \"type\": \"channel\"}, {\"name\": \"y\", \"type\": \"space\", \"unit\": \"micrometer\"},"
        + " {\"name\": \"x\", \"type\": \"space\", \"unit\": \"micrometer\"}], \"datasets\": [{\"path\": \"0\","
        + " \"coordinateTransformations\": [{\"type\": \"scale\", \"scale\": [1, 0.5, 0.25]}]}]}]}");
    // Shape [2, 3, 4] in chunks [1, 3, 4]: one chunk per channel, stored as 0.0.0 and 1.0.0.
    write(new File(dir, "0/.zarray"), zarray("[2, 3, 4]", "[1, 3, 4]", "|u1", "null", "0"));
    for (int c = 0; c < 2; c++) {
      final byte[] plane = new byte[12];
      for (int i = 0; i < 12; i++) plane[i] = (byte) (100 * c + i);
      write(new File(dir, "0/" + c + ".0.0"), plane);
    }
    final ImagePlus imp = ParallelFijiVisualizer.openZarr(dir.getPath());
    assertArrayEquals(new int[] {4, 3, 2, 1, 1}, imp.getDimensions());
    // Slice 2 is channel 1; (3, 1) is element 1 * 4 + 3 = 7, which holds 100 + 7.
    assertEquals(107, imp.getStack().getProcessor(2).get(3, 1));
    final Calibration cal = imp.getCalibration();
    assertEquals(0.25, cal.pixelWidth, 0);
    assertEquals(0.5, cal.pixelHeight, 0);
    // ImageJ shows the unit "micrometer" as "micron".
    assertEquals("micron", cal.getUnit());
  }

  @Test
  public void theAxisOrderBindsAnUnnamedArray() throws Exception {
    final File dir = tmp.newFolder("plain.zarr");
    // A 3 x 4 array with no axis names; by default the last axis is x, so the width is 4.
    write(new File(dir, ".zarray"), zarray("[3, 4]", "[3, 4]", "|u1", "null", "0"));
    write(new File(dir, "0.0"), new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
    assertEquals(4, ParallelFijiVisualizer.openZarr(dir.getPath()).getWidth());
    // "xy" binds the first axis to x: the width becomes 3, and (2, 1) is element 2 * 4 + 1 = 9 of
    // the stored row-major data.
    ZarrAxisOrder.set("xy");
    final ImagePlus imp = ParallelFijiVisualizer.openZarr(dir.getPath());
    assertEquals(3, imp.getWidth());
    assertEquals(9, imp.getProcessor().get(2, 1));
    assertRefused(() -> {
      ZarrAxisOrder.set("yxy");
      return null;
    }, "has y twice");
    // A refused order leaves the one set before it in place.
    assertEquals("xy", ZarrAxisOrder.get());
  }

  @Test
  public void refusesWhatTheJobsCannotShow() throws Exception {
    // Each list is refused: a name with no _t part, a grid that lacks a_ch1_t1, and a name with
    // more after its _t part.
    assertNull(SeriesLayout.detect(new String[] {"a_ch0_t0.tif", "a_ch1_t0.tif", "a_ch0.tif"}));
    assertNull(SeriesLayout.detect(new String[] {"a_ch0_t0.tif", "a_ch1_t0.tif", "a_ch0_t1.tif"}));
    assertNull(SeriesLayout.detect(new String[] {"a_ch0_t0.tif", "a_ch0_t0_b.tif", "a_ch1_t0.tif", "a_ch0_t1.tif",
        "a_ch1_t1.tif"}));

    final File dir = tmp.newFolder("loose");
    save(new File(dir, "b.tif"), 4, 2);
    save(new File(dir, "a.tif"), 4, 1);
    // Names without the pattern become slices in name order, so a.tif (value 1) comes before b.tif
    // (value 2) though it was saved later.
    final ImagePlus imp = ParallelFijiVisualizer.openFolder(dir.getPath());
    assertArrayEquals(new int[] {4, 2, 1, 2, 1}, imp.getDimensions());
    assertEquals(2, imp.getStack().getProcessor(2).get(0, 0));
    save(new File(dir, "c.tif"), 5, 3);
    // One file of another width refuses the whole folder, and the message gives its name and size.
    assertRefused(() -> ParallelFijiVisualizer.openFolder(dir.getPath()), "c.tif is 5 x 2");

    final File group = tmp.newFolder("group.zarr");
    write(new File(group, ".zgroup"), "{\"zarr_format\": 2}");
    for (String name : new String[] {"left", "right"})
      write(new File(group, name + "/.zarray"), zarray("[2, 2]", "[2, 2]", "|u1", "null", "0"));
    // A group of several arrays is refused with the names of the arrays it holds.
    assertRefused(() -> ZarrImage.open(group), "Open one of the images in it: left, right");
    assertRefused(() -> ZarrImage.open(tmp.newFolder("empty")), "empty is not a Zarr array");
  }

  /**
   * Passes only when the job throws an IllegalArgumentException whose message contains why; any
   * other exception is passed on.
   */
  private static void assertRefused(Callable<?> job, String why) throws Exception {
    try {
      job.call();
      fail("not refused: " + why);
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(why));
    }
  }
}
