package edu.rentatia.berkeley;

import ij.ImagePlus;
import ij.measure.Calibration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Zarr array resolved to something ImageJ can display: a directory that is
 * an array, or a group that holds one (OME-Zarr multiscales, bioformats2raw,
 * or a group with a single image in it).
 *
 * <p>It answers the questions every importer needs: which dimension is which
 * (by name when there are names, by the user's axis order or a guess from the
 * layout otherwise), the full shape, the display bit depth, the pixel
 * calibration, and reads of any region.
 */
public final class ZarrImage {

    /** Canonical output axes, in ImageJ's own dimension order. */
    public static final int X = 0, Y = 1, Z = 2, C = 3, T = 4;

    /** Directory of the array the plane reads go to. */
    public final String path;
    /** Title (and error-message name) of the image. */
    public final String title;
    /** Zarr data type ("float16", "uint8", ...). */
    public final String dtype;
    /** Source bits per element. */
    public final int bits;

    private final char kind;            // numpy kind 'b', 'u', 'i', 'f', 'c'; 'h' = bfloat16
    private final long[] shape;         // source axis order
    private final long[] chunks;        // chunk shape, or null
    private final int[] axes;           // canonical axis -> source axis, -1 = absent
    /**
     * NaN marks a role with no scale. calibrate() sets a value only when it is > 0, and that test
     * is false for NaN.
     */
    private final double[] scale = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    private String spaceUnit;
    private String timeUnit;

    /**
     * @param dir a Zarr array or group directory
     * @throws IllegalArgumentException when the directory is not a Zarr array,
     *         is a complex array, or holds no image the plugin can show (a
     *         multi-image group lists its images in the message)
     */
    public static ZarrImage open(File dir) {
        ZarrMetadata m = ZarrMetadata.read(dir);
        if (m == null) {
            throw new IllegalArgumentException(dir.getName()
                    + " is not a Zarr array: it has no Zarr metadata (.zarray, zarr.json or .zgroup)");
        }
        return resolve(dir.getName(), m, 0);
    }

    private static ZarrImage resolve(String title, ZarrMetadata m, int depth) {
        if (m.array) {
            // An array: show it, with the enclosing group's multiscales
            // calibration if there is one.
            Ome ome = null;
            // The absolute file is used so that a relative directory still has a parent to look
            // at.
            File parent = m.dir.getAbsoluteFile().getParentFile();
            if (parent != null && ZarrMetadata.isZarr(parent)) {
                try {
                    ZarrMetadata pm = ZarrMetadata.read(parent);
                    if (pm.multiscales() != null)
                        ome = Ome.of(pm.multiscales(), m.dir.getName());
                } catch (IllegalArgumentException ignored) {
                }
            }
            return new ZarrImage(title, m, ome);
        }

        Map<String, Object> multiscales = m.multiscales();
        if (multiscales != null) {
            Ome ome = Ome.of(multiscales, null);
            if (ome == null)
                throw new IllegalArgumentException(title
                        + " is an OME-Zarr image without resolution levels");
            // The level path is relative to the group directory.
            ZarrMetadata level = ZarrMetadata.read(new File(m.dir, ome.path));
            if (level == null || !level.array)
                throw new IllegalArgumentException(title
                        + " is an OME-Zarr image whose full-resolution level (" + ome.path
                        + ") is not a Zarr array");
            return new ZarrImage(title, level, ome);
        }

        // The depth limit stops descent through nested groups after four levels.
        if (m.isBioformats2raw() && depth < 4) {
            ZarrMetadata first = ZarrMetadata.read(new File(m.dir, "0"));
            if (first != null)
                return resolve(title, first, depth + 1);
        }

        List<String> images = new ArrayList<>();
        String[] names = m.dir.list();
        if (names != null) {
            // Sorting keeps the listed names, and the single image picked, independent of
            // directory listing order.
            Arrays.sort(names);
            for (String n : names)
                if (ZarrMetadata.isImage(new File(m.dir, n))) images.add(n);
        }
        if (images.size() == 1 && depth < 4)
            return resolve(title, ZarrMetadata.read(new File(m.dir, images.get(0))), depth + 1);
        if (images.isEmpty())
            throw new IllegalArgumentException(title
                    + " is a Zarr group with no images in it");
        StringBuilder list = new StringBuilder();
        // At most ten names are listed. More are shown as "...".
        for (int i = 0; i < images.size() && i < 10; i++)
            list.append(i == 0 ? "" : ", ").append(images.get(i));
        if (images.size() > 10) list.append(", ...");
        throw new IllegalArgumentException(title
                + " is a Zarr group, not an image. Open one of the images in it: " + list);
    }

    private ZarrImage(String title, ZarrMetadata m, Ome ome) {
        this.title = title;
        path = m.dir.getPath();
        ParallelReadNative reader = new ParallelReadNative();
        shape = reader.getZarrDims(path);
        dtype = reader.getZarrDtype(path);
        bits = (int) reader.getZarrDataType(path);
        kind = dtypeKind(dtype);
        if (kind == 'c')
            throw new IllegalArgumentException(title + " holds complex numbers (" + dtype
                    + "), which ImageJ cannot show");
        // '?' covers any data type the pattern does not recognise.
        if (kind == '?')
            throw new IllegalArgumentException(title
                    + " has a data type the plugin cannot show: " + dtype);
        long[] c = m.chunks();
        // Chunks whose rank differs from the shape are dropped, so chunks can always be indexed by
        // source axis.
        chunks = (c != null && c.length == shape.length) ? c : null;

        // How to name the dimensions: OME axes first, then the array's own
        // dimension names, then the user's axis order, then a guess from the
        // layout — see axisRoles().
        String[] names = m.dimensionNames();
        String[] types = null;
        if (ome != null && ome.names != null && ome.names.length == shape.length) {
            names = ome.names;
            types = ome.types;
        }
        // Names are kept only when there is exactly one per source axis.
        if (names != null && names.length != shape.length) names = null;
        axes = axisRoles(shape, chunks, m.order(), m.format, names, types,
                ZarrAxisOrder.get(), title);
        for (long s : shape)
            if (s == 0)
                throw new IllegalArgumentException(title + " is empty: its shape is "
                        + Arrays.toString(shape));
        // One plane must fit a Java array, and so must the list of planes.
        if (width() * height() > Integer.MAX_VALUE - 8
                || channels() * depth() * frames() > Integer.MAX_VALUE)
            throw new IllegalArgumentException(title
                    + " is too large for ImageJ: its shape is " + Arrays.toString(shape));

        if (ome != null && ome.scale != null && ome.scale.length == shape.length)
            for (int role = 0; role < 5; role++)
                if (axes[role] >= 0) scale[role] = ome.scale[axes[role]];
        if (ome != null && ome.units != null && ome.units.length == shape.length) {
            // The space unit comes from the first of x, y, z that is present and has a non-null
            // unit.
            for (int role = X; role <= Z && spaceUnit == null; role++)
                if (axes[role] >= 0) spaceUnit = ome.units[axes[role]];
            if (axes[T] >= 0) timeUnit = ome.units[axes[T]];
        }
    }

    /** Source shape (store axis order). */
    public long[] shape() { return shape.clone(); }
    /** The source axis bound to each canonical axis (-1 = absent). */
    public int[] axes() { return axes.clone(); }
    /**
     * An absent axis has extent 1, so products of extents stay valid.
     */
    public long extent(int axis) { return axes[axis] >= 0 ? shape[axes[axis]] : 1; }
    public long width() { return extent(X); }
    public long height() { return extent(Y); }
    public long depth() { return extent(Z); }
    public long channels() { return extent(C); }
    public long frames() { return extent(T); }

    /** Bits per pixel of the resulting ImageJ image (float16 comes out float). */
    public int displayBits() {
        // 64-bit data is shown as 32-bit float. For example, int64 gives min(64, 32) = 32.
        return isFloat16() ? 32 : Math.min(bits, 32);
    }

    private boolean isFloat16() {
        return (kind == 'f' && bits == 16) || kind == 'h';
    }

    /**
     * Read a region as planes: byte[] planes for 8-bit data, short[] planes
     * for 16-bit data, float[] planes for everything else.
     *
     * @param from start of the region in canonical axes (see {@link #X}, ...)
     * @param to end (exclusive)
     */
    public Object[] read(long[] from, long[] to) {
        long[] start = new long[shape.length];
        long[] end = new long[shape.length];
        // Source axes bound to no role read only index 0 (start 0, end 1), so dropped size-1
        // dimensions still give a valid region.
        Arrays.fill(end, 1);
        for (int role = 0; role < 5; role++)
            if (axes[role] >= 0) {
                start[axes[role]] = from[role];
                end[axes[role]] = to[role];
            }
        ParallelReadNative r = new ParallelReadNative();
        long planes = ParallelReadNative.planes(start, end, axes);
        long n = ParallelReadNative.planeElements(start, end, axes);
        if (isFloat16())
            // The native reader widens half floats to float; the flag marks bfloat16.
            return r.parallelReadZarrFLOAT16(path, start, end, axes, kind == 'h',
                    ParallelReadNative.newFloatPlanes(planes, n));
        // Integer data wider than 16 bits goes into float planes. A float holds integers exactly
        // only up to 2^24 in magnitude.
        switch (bits) {
            case 8:
                if (kind == 'i')
                    return r.parallelReadZarrINT8(path, start, end, axes,
                            ParallelReadNative.newBytePlanes(planes, n));
                return r.parallelReadZarrUINT8(path, start, end, axes,
                        ParallelReadNative.newBytePlanes(planes, n));
            case 16:
                if (kind == 'i')
                    return r.parallelReadZarrINT16(path, start, end, axes,
                            ParallelReadNative.newShortPlanes(planes, n));
                return r.parallelReadZarrUINT16(path, start, end, axes,
                        ParallelReadNative.newShortPlanes(planes, n));
            case 32:
                if (kind == 'i')
                    return r.parallelReadZarrINT32(path, start, end, axes,
                            ParallelReadNative.newFloatPlanes(planes, n));
                if (kind == 'u')
                    return r.parallelReadZarrUINT32(path, start, end, axes,
                            ParallelReadNative.newFloatPlanes(planes, n));
                return r.parallelReadZarrFLOAT(path, start, end, axes,
                        ParallelReadNative.newFloatPlanes(planes, n));
            case 64:
                if (kind == 'i')
                    return r.parallelReadZarrINT64(path, start, end, axes,
                            ParallelReadNative.newFloatPlanes(planes, n));
                if (kind == 'u')
                    return r.parallelReadZarrUINT64(path, start, end, axes,
                            ParallelReadNative.newFloatPlanes(planes, n));
                return r.parallelReadZarrDOUBLE(path, start, end, axes,
                        ParallelReadNative.newFloatPlanes(planes, n));
            default:
                throw new IllegalArgumentException(title
                        + " has a data type the plugin cannot show: " + dtype);
        }
    }

    /**
     * {@link #read(long[], long[])} with a progress estimate shown under the
     * given name.
     */
    public Object[] read(long[] from, long[] to, String what) {
        long elements = 1, units = 1;
        for (int role = 0; role < 5; role++) {
            // Absent axes must be passed as 0 to 1, so that n is 1 and they do not change the
            // products.
            long n = to[role] - from[role];
            elements *= n;
            // Chunks read along this axis; without chunk info, assume 256
            // along x, y and z and one along the other axes.
            long chunk = axes[role] < 0 ? 1
                    : (chunks != null ? Math.max(1, chunks[axes[role]])
                                      : (role <= Z ? 256 : 1));
            // This is ceiling division. For example, 1000 pixels in chunks of 256 is 4 units.
            units *= (n + chunk - 1) / chunk;
        }
        ProgressEstimator progress = ProgressEstimator.begin("readZarr",
                elements * Math.max(1, bits / 8), units, what);
        try {
            Object[] planes = read(from, to);
            progress.finish();
            return planes;
        } finally {
            // Ends the estimate also when the read fails.
            progress.abort();
        }
    }

    /** Copy the scale, units and signed-data function to the image's calibration. */
    public void calibrate(ImagePlus imp) {
        Calibration cal = imp.getLocalCalibration();
        if (scale[X] > 0) cal.pixelWidth = scale[X];
        if (scale[Y] > 0) cal.pixelHeight = scale[Y];
        if (scale[Z] > 0) cal.pixelDepth = scale[Z];
        if (scale[T] > 0) cal.frameInterval = scale[T];
        if (spaceUnit != null) cal.setUnit(spaceUnit(spaceUnit));
        if (timeUnit != null) cal.setTimeUnit(timeUnit(timeUnit));
        // Signed 8-bit data: show the stored values shifted back by 128.
        if (kind == 'i' && bits == 8)
            cal.setFunction(Calibration.STRAIGHT_LINE, new double[]{-128, 1}, "gray value");
        // ImageJ shows a signed 16-bit calibration as the stored value minus 32768.
        if (kind == 'i' && bits == 16) cal.setSigned16BitCalibration();
    }

    /** OME-Zarr space unit -> the ImageJ unit name. */
    private static String spaceUnit(String unit) {
        // Locale.ROOT keeps lower-casing from depending on the default locale.
        switch (unit.toLowerCase(Locale.ROOT)) {
            case "micrometer":
            case "micron":
            case "um":
            case "\u00b5m":
                return "micron";
            case "nanometer":
                return "nm";
            case "millimeter":
                return "mm";
            case "centimeter":
                return "cm";
            case "meter":
                return "m";
            case "angstrom":
                return "\u00c5";
            default:
                return unit;
        }
    }

    private static String timeUnit(String unit) {
        switch (unit.toLowerCase(Locale.ROOT)) {
            case "second":
                return "sec";
            case "millisecond":
                return "ms";
            case "microsecond":
                return "\u00b5s";
            case "nanosecond":
                return "ns";
            case "minute":
                return "min";
            case "hour":
                return "hour";
            default:
                return unit;
        }
    }

    /**
     * Bind the dimensions of a Zarr array on disk to the canonical axes
     * ({@link #X}, ...): by dimension names when they name x and y, by the
     * user's axis order otherwise, and by a guess from the layout when there
     * is neither.
     */
    static int[] axisRoles(long[] shape, long[] chunks, char order, int format,
                           String[] names, String[] types, String userOrder, String title) {
        int dims = shape.length;
        if (dims < 2)
            throw new IllegalArgumentException(title + " is a " + dims
                    + "D array; only images (2D to 5D arrays) can be opened");
        if (names != null) {
            int[] named = namedRoles(shape, names, types, title);
            if (named != null) return named;
            // names without x and y fall through to the configured order
        }
        // The user order is used only when there are no names, or when the names lack x or y.
        int[] user = ZarrAxisOrder.roles(userOrder, dims);
        if (user != null) return user;
        // Above 5D: drop the size-1 dimensions, bind what is left like a
        // smaller array, and map the result back to the source axes.
        if (dims > 5) {
            List<Integer> kept = new ArrayList<>();
            for (int d = 0; d < dims; d++)
                if (shape[d] > 1) kept.add(d);
            if (kept.size() > 5 || kept.size() < 2)
                throw new IllegalArgumentException(title + " is a " + dims
                        + "D array without axis names; only images (2D to 5D arrays) can be opened");
            long[] subShape = new long[kept.size()];
            long[] subChunks = (chunks == null) ? null : new long[kept.size()];
            for (int k = 0; k < kept.size(); k++) {
                subShape[k] = shape[kept.get(k)];
                if (chunks != null) subChunks[k] = chunks[kept.get(k)];
            }
            // kept has 2 to 5 entries, so this call never re-enters the above-5D branch. A user
            // order that fits the reduced rank can still apply here.
            int[] roles = axisRoles(subShape, subChunks, order, format, null, null,
                    userOrder, title);
            for (int r = 0; r < 5; r++)
                if (roles[r] >= 0) roles[r] = kept.get(roles[r]);
            return roles;
        }
        // No usable names and no user order: guess from the layout.
        return ZarrAxisOrder.roles(guessedOrder(shape, chunks, order, format));
    }

    /**
     * These tables are indexed by rank. Slots 0 and 1 stay null because axisRoles rejects arrays
     * below 2D, and ranks above 5 are reduced before any lookup.
     */
    private static final String[] MATLAB = {null, null, "yx", "yxz", "yxzt", "yxzct"};
    private static final String[] NUMPY = {null, null, "yx", "zyx", "tzyx", "tczyx"};
    private static final String[] CHANNELS_LAST = {null, null, "yx", "yxc", "zyxc", "tzyxc"};

    /**
     * The default order for an unnamed array. Format 3 arrays are channels-last
     * when the last axis is short, numpy order otherwise. Other arrays are in
     * numpy order when only the first axis has chunks of 1, in MATLAB order
     * when only the last one does, and otherwise by memory order (C order
     * above 3D means numpy).
     */
    static String guessedOrder(long[] shape, long[] chunks, char order, int format) {
        int n = shape.length;
        if (format == 3)
            return n >= 3 && shape[n - 1] <= 8 ? CHANNELS_LAST[n] : NUMPY[n];
        boolean leading = chunks != null && chunks[0] == 1;
        boolean trailing = chunks != null && chunks[n - 1] == 1;
        // A chunk of 1 on only one end decides the order: chunks [1,256,256] give numpy "zyx". If
        // both ends or neither have it, C order above 3D gives numpy, and anything else gives
        // MATLAB.
        boolean numpy = (leading != trailing) ? leading
                : (n > 3 && order == 'C');
        return numpy ? NUMPY[n] : MATLAB[n];
    }

    /**
     * Bind by axis names; null when two axes claim the same role or x or y
     * is missing (then the caller falls back to the user's ordering).
     * Unrecognised axes longer than 1 take the free z, then t, then c role.
     */
    private static int[] namedRoles(long[] shape, String[] names, String[] types,
                                    String title) {
        int[] roles = {-1, -1, -1, -1, -1};
        List<Integer> others = new ArrayList<>();
        for (int d = 0; d < shape.length; d++) {
            // Types may be absent. Then only the name decides the role.
            int r = role(names[d], types == null ? null : types[d]);
            if (r < 0) {
                // unrecognised size-1 axes are dropped
                if (shape[d] > 1) others.add(d);
                continue;
            }
            // Two axes with the same role leave the names unusable.
            if (roles[r] >= 0) return null; // duplicate names: nothing to trust
            roles[r] = d;
        }
        if (roles[X] < 0 || roles[Y] < 0) return null;
        for (int d : others) {
            // Free roles fill in the order z, t, c. For example, names x, y, "foo" with "foo" of
            // size 10 bind "foo" to z.
            int r = roles[Z] < 0 ? Z : roles[T] < 0 ? T : roles[C] < 0 ? C : -1;
            if (r < 0)
                throw new IllegalArgumentException(title
                        + " has more axes than ImageJ can show (x, y, z, channels and time): "
                        + Arrays.toString(names) + " of sizes " + Arrays.toString(shape));
            roles[r] = d;
        }
        return roles;
    }

    /** The canonical role of a dimension: by its name or, failing that, by
     *  the OME axis type. */
    private static int role(String name, String type) {
        // A null name matches no case here, so only the OME type can give it a role.
        String s = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "x": return X;
            case "y": return Y;
            case "z": return Z;
            case "c": case "ch": case "channel": case "channels": return C;
            case "t": case "time": case "frame": case "frames": return T;
        }
        if ("channel".equalsIgnoreCase(type)) return C;
        if ("time".equalsIgnoreCase(type)) return T;
        return -1; // no role
    }

    /**
     * The first alternative is a typestring such as "<u2" or "|b1", with an optional byte-order
     * sign. The second is a numpy name such as "uint16". matches() needs the whole string to fit
     * one of them.
     */
    private static final Pattern DTYPE = Pattern.compile("[<>|=]?([biufc])\\d+|(bool|u?int\\d+|float\\d+|complex\\d+)");

    /** The numpy kind of a Zarr data type: b, i, u, f, c, h for bfloat16, or ? for anything else. */
    static char dtypeKind(String dtype) {
        if (dtype == null) return '?';
        // "bfloat16" fits neither alternative of the pattern, so it is checked first.
        if (dtype.endsWith("bfloat16")) return 'h';
        Matcher m = DTYPE.matcher(dtype);
        // A typestring's kind letter, or the first letter of bool, uint8, int16, float32, complex64.
        return m.matches() ? (m.group(1) != null ? m.group(1) : m.group(2)).charAt(0) : '?';
    }

    /** The OME-Zarr multiscales metadata of a group: axes, level path, scale. */
    static final class Ome {
        final String path;
        final String[] names;     // per source axis; t, c, z, y, x when no axes list
        final String[] types;
        final String[] units;
        final double[] scale;     // per source axis; null = none

        private Ome(String path, String[] names, String[] types, String[] units, double[] scale) {
            this.path = path;
            this.names = names;
            this.types = types;
            this.units = units;
            this.scale = scale;
        }

        /** {@code null} when the multiscale has no dataset with the given
         *  path (or, for a null path, no dataset with any path). */
        static Ome of(Map<String, Object> multiscale, String path) {
            List<Object> datasets = Json.list(multiscale.get("datasets"));
            if (datasets == null) return null;
            // Calibrate against the dataset that is the requested level,
            // or the first one listed when no level is requested.
            Map<String, Object> level = null;
            for (Object o : datasets) {
                Map<String, Object> d = Json.object(o);
                // Datasets without a string path are skipped. A null path takes the first dataset
                // that has one.
                if (d != null && Json.string(d.get("path")) != null
                        && (path == null || path.equals(Json.string(d.get("path"))))) {
                    level = d;
                    break;
                }
            }
            if (level == null) return null;

            String[] names = null, types = null, units = null;
            List<Object> axes = Json.list(multiscale.get("axes"));
            if (axes != null) {
                names = new String[axes.size()];
                types = new String[axes.size()];
                units = new String[axes.size()];
                for (int d = 0; d < names.length; d++) {
                    Map<String, Object> a = Json.object(axes.get(d));
                    // An axis given as a bare string is taken as its name. That axis then has a
                    // null type and unit.
                    names[d] = (a != null) ? Json.string(a.get("name")) : Json.string(axes.get(d));
                    if (a != null) {
                        types[d] = Json.string(a.get("type"));
                        units[d] = Json.string(a.get("unit"));
                    }
                }
            } else {
                // Without an axes list the names are fixed at five. The constructor uses them only
                // when the array is 5D, because it checks that the lengths match.
                names = new String[]{"t", "c", "z", "y", "x"};
            }

            double[] scale = scaleOf(level.get("coordinateTransformations"));
            double[] shared = scaleOf(multiscale.get("coordinateTransformations"));
            // A per-level scale is multiplied by the multiscale-wide one when their lengths agree.
            // For example, [1,0.5,0.5] times [1,2,2] gives [1,1,1]. A shared scale of a different
            // length is ignored.
            if (scale == null) scale = shared;
            else if (shared != null && shared.length == scale.length)
                for (int d = 0; d < scale.length; d++) scale[d] *= shared[d];
            return new Ome(Json.string(level.get("path")), names, types, units, scale);
        }

        private static double[] scaleOf(Object transformations) {
            List<Object> list = Json.list(transformations);
            if (list == null) return null;
            for (Object o : list) {
                Map<String, Object> t = Json.object(o);
                if (t == null) continue;
                // Only the first transformation of type "scale" counts. Others, such as
                // translations, are skipped.
                if ("scale".equals(Json.string(t.get("type"))))
                    return Json.doubles(t.get("scale"));
            }
            return null;
        }
    }

}
