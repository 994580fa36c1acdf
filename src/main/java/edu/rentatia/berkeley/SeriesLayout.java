package edu.rentatia.berkeley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works out how a set of TIFF files splits into channels, time points and tiles, from the
 * file names alone.
 *
 * <p>The channel of a file is the set of "CamX", "chN", "NNNnm" and "cN" tokens its name
 * contains, the time point an iteration number or a time index. Files that share both form
 * one cell, ordered by their "NNNx_NNNy_NNNz" tile position.
 *
 * <p>No pixels are opened here.
 */
public final class SeriesLayout {
  public final int channels;
  /** Time points, in natural order — the image's frame count. */
  public final int frames;
  /** Files at each (channel, time point) cell — the tiles of one frame. */
  public final int filesPerCell;
  /** The channel key of each channel, in natural order. */
  public final String[] channelNames;
  /** File names in reading order: time point, then channel, then tile position. */
  public final String[] order;

  private SeriesLayout(String[] channelNames, int frames, int filesPerCell, String[] order) {
    this.channels = channelNames.length;
    this.frames = frames;
    this.filesPerCell = filesPerCell;
    this.channelNames = channelNames;
    this.order = order;
  }

  /**
   * The file set is a multi-file series if either every file or no file has a time
   * component, there is more than one (channel, time) cell, every combination of channel and
   * time is present, and every cell holds the same number of files (the tiles).
   * @param names File names (not paths).
   * @return The layout, or {@code null} when the files are not a grouped series.
   */
  public static SeriesLayout detect(String[] names) {
    if (names == null || names.length < 2) return null;
    final String[] chan = new String[names.length];
    final String[] time = new String[names.length];
    int withTime = 0;
    for (int i = 0; i < names.length; i++) {
      chan[i] = channelKey(names[i]);
      time[i] = timeKey(names[i]);
      if (time[i] == null) time[i] = ""; else withTime++;
    }
    // A mix of timestamped and un-timestamped files is not a series we can order.
    if (withTime != 0 && withTime != names.length) return null;

    final List<String> channelList = new ArrayList<>();
    final List<String> timeList = new ArrayList<>();
    // One group of files per (channel, time point), holding the tiles of that cell.
    final Map<String, List<String>> cells = new LinkedHashMap<>();
    for (int i = 0; i < names.length; i++) {
      if (!channelList.contains(chan[i])) channelList.add(chan[i]);
      if (!timeList.contains(time[i])) timeList.add(time[i]);
      final String cell = chan[i] + " " + time[i];
      List<String> files = cells.get(cell);
      if (files == null) cells.put(cell, files = new ArrayList<String>());
      files.add(names[i]);
    }
    final int nC = channelList.size();
    final int nT = timeList.size();
    // A single cell is not a series.
    if (nC == 1 && nT == 1) return null;
    if (cells.size() != nC * nT) return null;
    final int perCell = names.length / cells.size();
    for (List<String> files : cells.values()) if (files.size() != perCell) return null;

    Collections.sort(channelList, NATURAL);
    Collections.sort(timeList, NATURAL);
    // Time point -> channel -> tile order, so the reader only needs the file list.
    final String[] order = new String[names.length];
    int k = 0;
    for (String t : timeList)
      for (String c : channelList) {
        final List<String> files = cells.get(c + " " + t);
        Collections.sort(files, TILE_ORDER);
        for (String f : files) order[k++] = f;
      }
    return new SeriesLayout(channelList.toArray(new String[0]), nT, perCell, order);
  }

  /** Orders names by their text, with every number compared by its own value. */
  private static final Comparator<String> NATURAL = new Comparator<String>() {
    @Override
    public int compare(String a, String b) {
      return naturalKey(a).compareTo(naturalKey(b));
    }
  };

  /**
   * Orders tile file names by the x, then y, then z position of their "NNNx_NNNy_NNNz" token;
   * names without one, or at the same position, fall back to natural order.
   */
  private static final Comparator<String> TILE_ORDER = new Comparator<String>() {
    @Override
    public int compare(String a, String b) {
      final Matcher ma = TILE.matcher(a);
      final Matcher mb = TILE.matcher(b);
      if (ma.find() && mb.find())
        for (int g = 1; g <= 3; g++) {
          final int d = Long.compare(Long.parseLong(ma.group(g)), Long.parseLong(mb.group(g)));
          if (d != 0) return d;
        }
      return NATURAL.compare(a, b);
    }
  };

  /** A name's numeric groups widened to a fixed width, so plain string order is numeric order. */
  private static String naturalKey(String s) {
    final StringBuffer out = new StringBuffer();
    final Matcher m = DIGITS.matcher(s);
    while (m.find()) {
      String digits = m.group();
      if (digits.length() > 12) digits = digits.substring(digits.length() - 12);
      m.appendReplacement(out, String.format("%012d", Long.parseLong(digits)));
    }
    m.appendTail(out);
    return out.toString();
  }

  /**
   * Shortens each name to the "_"-separated tokens that differ between the names. Returns the
   * names unchanged when there are fewer than two, they split into different numbers of
   * tokens, or no token differs.
   */
  public static String[] distinguishingNames(String[] names) {
    final String[] out = names.clone();
    if (names.length < 2) return out;
    final String[][] tokens = new String[names.length][];
    for (int i = 0; i < names.length; i++) {
      tokens[i] = names[i].split("_");
      if (tokens[i].length != tokens[0].length) return out;
    }
    final boolean[] keep = new boolean[tokens[0].length];
    int kept = 0;
    for (int k = 0; k < keep.length; k++) {
      for (int i = 1; i < names.length && !keep[k]; i++) keep[k] = !tokens[i][k].equals(tokens[0][k]);
      if (keep[k]) kept++;
    }
    if (kept == 0) return out;
    for (int i = 0; i < names.length; i++) {
      final StringBuilder b = new StringBuilder();
      for (int k = 0; k < keep.length; k++) {
        if (!keep[k]) continue;
        if (b.length() > 0) b.append('_');
        b.append(tokens[i][k]);
      }
      out[i] = b.toString();
    }
    return out;
  }

  // Channel: "CamB", "chN", "NNNnm" or a bare "cN".
  private static final Pattern CHANNEL = Pattern
      .compile("Cam[A-Z](?![A-Za-z])|(?<![A-Za-z])ch\\d+|(?<![A-Za-z0-9])\\d+nm(?![A-Za-z])|(?<![A-Za-z0-9])[cC]\\d+(?![A-Za-z0-9])");
  // Time (highest priority): "Iter_N" or "Iter_N_M".
  private static final Pattern ITER = Pattern.compile("Iter_(\\d+(?:_\\d+)*)");
  // Time (medium): a "_NNNt" suffix.
  private static final Pattern T_SUFFIX = Pattern.compile("_(\\d+)t(?=\\.|_|$)");
  // Time (low): a bare "tN" token.
  private static final Pattern GENERIC_T = Pattern.compile("(?<![A-Za-z0-9])[tT](\\d+)(?![A-Za-z0-9])");
  // Tile position: "NNNx_NNNy_NNNz".
  private static final Pattern TILE = Pattern.compile("(\\d+)x_(\\d+)y_(\\d+)z");
  private static final Pattern DIGITS = Pattern.compile("\\d+");

  /** The channel tokens in the name joined by '_', or "" when the name carries none. */
  static String channelKey(String name) {
    final StringBuilder key = new StringBuilder();
    final Matcher m = CHANNEL.matcher(name);
    while (m.find()) {
      if (key.length() > 0) key.append('_');
      key.append(m.group());
    }
    return key.toString();
  }

  /** The natural key of the name's time point, or null when the name carries none. */
  static String timeKey(String name) {
    Matcher m = ITER.matcher(name);
    if (m.find()) return naturalKey(m.group(1));
    m = T_SUFFIX.matcher(name);
    if (m.find()) return naturalKey(m.group(1));
    m = GENERIC_T.matcher(name);
    if (m.find()) return naturalKey(m.group(1));
    return null;
  }
}
