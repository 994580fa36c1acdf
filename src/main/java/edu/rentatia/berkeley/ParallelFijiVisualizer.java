/*
 * Runs the plugin's ImageJ commands: run picks a command from its argument, asks for a path, and
 * passes it to one of three openers, or shows the Zarr axis order dialog. Each opener reads planes
 * into an ImageStack in channel, then slice, then frame order and hands it to hyperstack, which
 * sets the dimensions and signed calibration. An IllegalArgumentException raised while opening
 * becomes an ImageJ error message, and the Zarr opener also applies calibration from the store's
 * metadata.
 */
package edu.rentatia.berkeley;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.DirectoryChooser;
import ij.io.OpenDialog;
import ij.measure.Calibration;
import ij.plugin.PlugIn;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * The plugin's ImageJ commands (see plugins.config): open a TIFF file, a folder of TIFF files or
 * a Zarr store, or set the Zarr axis order.
 */
public class ParallelFijiVisualizer implements PlugIn {
  @Override
  public void run(String arg) {
    try {
      if ("axes".equals(arg)) {
        axisOrder();
        return;
      }
      // Any argument other than "axes", "tiff" or "folder" takes the directory chooser and opens
      // the choice as a Zarr store.
      final String path = "tiff".equals(arg) ? new OpenDialog("Open TIFF file").getPath()
          : new DirectoryChooser("folder".equals(arg) ? "Open folder of TIFF files" : "Open Zarr store").getDirectory();
      // A null path means the dialog was cancelled.
      if (path == null) return;
      final ImagePlus imp = "tiff".equals(arg) ? openTiff(path) : "folder".equals(arg) ? openFolder(path) : openZarr(path);
      imp.show();
    } catch (IllegalArgumentException e) {
      IJ.error("Parallel Fiji Visualizer", e.getMessage());
    }
  }

  /** One TIFF file: its samples as channels, its directories as slices. */
  public static ImagePlus openTiff(String path) {
    final TiffImage t = TiffImage.open(path);
    final ImageStack stack = new ImageStack(t.width, t.height);
    for (Object plane : t.read(0, t.planes(), "Reading " + t.title)) stack.addSlice(null, plane);
    // Passing 0 for unsigned data leaves the calibration untouched.
    return hyperstack(t.title, stack, t.channels(), (int) t.slices, 1, t.isSigned() ? t.bits : 0);
  }

  /**
   * The TIFF files of a folder: the channels, frames and tiles that their names give, or all of
   * them one after another when they are no grouped series.
   */
  public static ImagePlus openFolder(String dir) {
    final File folder = new File(dir);
    // The filter takes .tif and .tiff in any letter case; list gives null when the folder cannot
    // be listed.
    final String[] names = folder.list((d, n) -> n.toLowerCase(Locale.ROOT).matches(".*\\.tiff?"));
    if (names == null || names.length == 0)
      throw new IllegalArgumentException(folder.getName() + " holds no TIFF files");
    Arrays.sort(names);
    final SeriesLayout layout = SeriesLayout.detect(names);
    final String[] order = layout != null ? layout.order : names;
    final String[] labels = SeriesLayout.distinguishingNames(order);
    final int channels = layout != null ? layout.channels : 1;
    // Without a layout, every file counts as one cell, so all files stack along z in one channel
    // and one frame.
    final int perCell = layout != null ? layout.filesPerCell : order.length;
    final int frames = layout != null ? layout.frames : 1;
    final TiffImage first = TiffImage.open(new File(folder, order[0]).getPath());
    final int fileChannels = first.channels(), slices = (int) first.slices;
    // The channel count multiplies layout channels by samples per file, and z multiplies files per
    // cell by slices per file.
    final int c = channels * fileChannels, z = perCell * slices;
    final Object[] planes = new Object[c * z * frames];
    final String[] planeLabels = new String[planes.length];
    for (int k = 0; k < order.length; k++) {
      final TiffImage t = k == 0 ? first : TiffImage.open(new File(folder, order[k]).getPath());
      // All planes of one stack need the same size and type, so every file must match the first.
      if (t.width != first.width || t.height != first.height || t.slices != first.slices || t.bits != first.bits
          || t.samples != first.samples || t.sampleFormat != first.sampleFormat)
        throw new IllegalArgumentException(t.title + " is " + t.width + " x " + t.height + " x " + t.slices + " of "
            + t.samples + " " + t.bits + "-bit samples, unlike " + first.title);
      final Object[] read = t.read(0, t.planes(), "Reading " + t.title + " (" + (k + 1) + "/" + order.length + ")");
      for (int j = 0; j < read.length; j++) {
        // Within a file, planes run channel fastest. For example, with 2 layout channels, 3 files
        // per cell and one plane per file, file 7 gets channel (7/3)%2 = 0, slice 7%3 = 1 and
        // frame 7/6 = 1.
        final int channel = (k / perCell) % channels * fileChannels + j % fileChannels;
        final int slice = k % perCell * slices + j / fileChannels;
        // That example lands at 0 + 2*(1 + 3*1) = 8: channel fastest, then slice, then frame, as
        // an ImageJ hyperstack expects.
        final int i = channel + c * (slice + z * (k / (perCell * channels)));
        planes[i] = read[j];
        planeLabels[i] = labels[k];
      }
    }
    final ImageStack stack = new ImageStack(first.width, first.height);
    for (int i = 0; i < planes.length; i++) stack.addSlice(planeLabels[i], planes[i]);
    return hyperstack(folder.getName(), stack, c, z, frames, first.isSigned() ? first.bits : 0);
  }

  /** The image in a Zarr array or group, calibrated from its OME-Zarr metadata. */
  public static ImagePlus openZarr(String path) {
    final ZarrImage zarr = ZarrImage.open(new File(path));
    // Together with the zero origin, this covers every x, y, z, c and t position, so the whole
    // array is read.
    final long[] to = {zarr.width(), zarr.height(), zarr.depth(), zarr.channels(), zarr.frames()};
    final ImageStack stack = new ImageStack((int) zarr.width(), (int) zarr.height());
    for (Object plane : zarr.read(new long[5], to, "Reading " + zarr.title)) stack.addSlice(null, plane);
    final ImagePlus imp = hyperstack(zarr.title, stack, (int) zarr.channels(), (int) zarr.depth(),
        (int) zarr.frames(), 0);
    zarr.calibrate(imp);
    return imp;
  }

  // A hyperstack of the planes, with signed 8- or 16-bit data calibrated back to its values.
  private static ImagePlus hyperstack(String title, ImageStack stack, int c, int z, int t, int signedBits) {
    final ImagePlus imp = new ImagePlus(title, stack);
    // setDimensions needs c*z*t to equal the number of planes in the stack.
    imp.setDimensions(c, z, t);
    imp.setOpenAsHyperStack(true);
    final Calibration cal = imp.getLocalCalibration();
    // The straight line is value = -128 + raw, so raw 0 reads as -128 and raw 255 as 127.
    if (signedBits == 8) cal.setFunction(Calibration.STRAIGHT_LINE, new double[] {-128, 1}, "gray value");
    if (signedBits == 16) cal.setSigned16BitCalibration();
    return imp;
  }

  /** Shows the Zarr axis order setting, stores the answer and writes it to the log. */
  private static void axisOrder() {
    final String current = ZarrAxisOrder.get();
    // A stored order that is not a preset shows as AUTO in the choice.
    final String shown = Arrays.asList(ZarrAxisOrder.PRESETS).contains(current) ? current : ZarrAxisOrder.AUTO;
    final GenericDialog gd = new GenericDialog("Zarr Axis Order");
    gd.addChoice("Preset", ZarrAxisOrder.PRESETS, shown);
    gd.addStringField("Orders", current, 24);
    gd.addMessage("Orders of your own, one per number of axes (e.g. tzyxc, yxz), are used when you change them.");
    gd.showDialog();
    if (gd.wasCanceled()) return;
    final String preset = gd.getNextChoice();
    final String typed = gd.getNextString().trim();
    // An edited text field wins, then a changed preset, otherwise the current order is kept. For
    // example, with a custom order stored and the text left alone, picking a preset stores that
    // preset.
    ZarrAxisOrder.set(!typed.equals(current) ? typed : !preset.equals(shown) ? preset : current);
    IJ.log("Zarr axis order: " + ZarrAxisOrder.get());
  }
}
