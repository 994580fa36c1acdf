package edu.rentatia.berkeley;

import ij.Prefs;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Which order the axes of a Zarr array are in, kept in the ImageJ preferences.
 *
 * <p>The order is kept per number of axes, so one setting may hold an order for each.
 */
public final class ZarrAxisOrder {
  public static final String KEY = "pfv.zarrAxisOrder";
  public static final String AUTO = "Auto";
  public static final String PRESETS[] = {AUTO, "tzyxc", "tczyx", "yxzct", "zyx", "yxz"};

  private ZarrAxisOrder() {
  }

  public static String get() {
    final String s = Prefs.get(KEY, AUTO);
    try {
      return normalize(s);
    } catch (IllegalArgumentException e) {
      return AUTO;
    }
  }

  public static void set(String orders) {
    Prefs.set(KEY, normalize(orders));
  }

  /** The orders as one list, for the field and the log. */
  public static String normalize(String orders) {
    final Map<Integer, String> parsed = parse(orders);
    if (parsed.isEmpty()) return AUTO;
    final StringBuilder b = new StringBuilder();
    for (final String o : parsed.values()) b.append(b.length() == 0 ? "" : ", ").append(o);
    return b.toString();
  }

  /**
   * The dimensions in which the plugin's axes lie, for an array with this many axes, or
   * {@code null} when no order is set for that many axes.
   * Indexed by the plugin's own order, {@code x y z c t}; -1 is an axis the order does not name.
   */
  static int[] roles(String orders, int axes) {
    final String order = parse(orders).get(axes);
    return order == null ? null : roles(order);
  }

  /** As {@link #roles(String, int)}, for a single order. */
  static int[] roles(String order) {
    final int[] roles = {-1, -1, -1, -1, -1};
    for (int d = 0; d < order.length(); d++) roles["xyzct".indexOf(order.charAt(d))] = d;
    return roles;
  }

  /**
   * The orders keyed by how many axes they name; empty for "Auto" or no setting.
   */
  static Map<Integer, String> parse(String orders) {
    final Map<Integer, String> parsed = new TreeMap<Integer, String>();
    final String s = orders == null ? "" : orders.trim().toLowerCase(Locale.ROOT);
    if (s.isEmpty() || s.equals("auto")) return parsed;
    for (final String order : s.split("[\\s,;]+")) {
      if (order.isEmpty()) continue;
      if (!order.matches("[xyzct]+"))
        throw new IllegalArgumentException("\"" + order + "\" is not an axis order: write the axes with the letters x, y, z, c and t, e.g. tzyxc");
      for (int i = 0; i < order.length(); i++) if (order.indexOf(order.charAt(i)) != i)
        throw new IllegalArgumentException("The axis order \"" + order + "\" has " + order.charAt(i) + " twice");
      if (order.indexOf('x') < 0 || order.indexOf('y') < 0)
        throw new IllegalArgumentException("The axis order \"" + order + "\" needs both an x and a y axis");
      if (parsed.put(order.length(), order) != null)
        throw new IllegalArgumentException("Give one axis order per number of axes: there are two for " + order.length() + " axes");
    }
    return parsed;
  }
}
