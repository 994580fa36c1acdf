package edu.rentatia.berkeley;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The metadata of one Zarr store, either a Zarr v2 directory (.zarray for an
 * array, .zgroup for a group, .zattrs for attributes) or a Zarr v3 node
 * (zarr.json).
 */
public final class ZarrMetadata
{
	public static final String V2_ARRAY = ".zarray";
	public static final String V2_GROUP = ".zgroup";
	public static final String V2_ATTRIBUTES = ".zattrs";
	public static final String V3 = "zarr.json";

	/** Which Zarr format: 2 or 3. */
	public final int format;

	/** True for an array, false for a group. */
	public final boolean array;

	/** The node's own attributes; never null. */
	public final Map< String, Object > attributes;

	public final File dir;

	private final Map< String, Object > meta;

	private ZarrMetadata( final File dir, final int format, final boolean array,
			final Map< String, Object > meta, final Map< String, Object > attributes )
	{
		this.dir = dir;
		this.format = format;
		this.array = array;
		this.meta = meta;
		this.attributes = attributes != null ? attributes : Collections.emptyMap();
	}

	/** True if the directory carries any Zarr metadata document. */
	public static boolean isZarr( final File dir )
	{
		return new File( dir, V2_ARRAY ).isFile()
				|| new File( dir, V3 ).isFile()
				|| new File( dir, V2_GROUP ).isFile();
	}

	/** True if the directory is (or wraps) an image volume. */
	public static boolean isImage( final File dir )
	{
		if ( !isZarr( dir ) )
			return false;
		if ( new File( dir, V2_ARRAY ).isFile() )
			return true;
		try
		{
			final ZarrMetadata m = read( dir );
			return m.array || m.multiscales() != null || m.isBioformats2raw();
		}
		catch ( final IllegalArgumentException e )
		{
			return false;
		}
	}

	/** Reads whichever metadata the directory carries; null if there is none. */
	public static ZarrMetadata read( final File dir )
	{
		final File zarray = new File( dir, V2_ARRAY );
		final File zarrJson = new File( dir, V3 );
		final File zgroup = new File( dir, V2_GROUP );
		if ( zarray.isFile() || ( !zarrJson.isFile() && zgroup.isFile() ) )
		{
			// Zarr v2: an .zarray wins over zarr.json; a .zgroup only counts without zarr.json.
			final boolean array = zarray.isFile();
			final Map< String, Object > meta = readObject( array ? zarray : zgroup );
			final File zattrs = new File( dir, V2_ATTRIBUTES );
			final Map< String, Object > attributes = zattrs.isFile() ? readObject( zattrs ) : null;
			return new ZarrMetadata( dir, 2, array, meta, attributes );
		}
		if ( zarrJson.isFile() )
		{
			final Map< String, Object > meta = readObject( zarrJson );
			final String node = Json.string( meta.get( "node_type" ) );
			if ( !"array".equals( node ) && !"group".equals( node ) )
				throw new IllegalArgumentException(
						dir.getName() + "'s zarr.json is not a Zarr v3 array or group"
								+ " (its node_type is " + meta.get( "node_type" ) + ")" );
			return new ZarrMetadata( dir, 3, "array".equals( node ), meta,
					Json.object( meta.get( "attributes" ) ) );
		}
		return null;
	}

	private static Map< String, Object > readObject( final File f )
	{
		final String text;
		try
		{
			text = new String( Files.readAllBytes( f.toPath() ), StandardCharsets.UTF_8 );
		}
		catch ( final IOException e )
		{
			throw new IllegalArgumentException( "Cannot read " + f.getPath() + ": " + e.getMessage(), e );
		}
		final Map< String, Object > m;
		try
		{
			m = Json.object( Json.parse( text ) );
		}
		catch ( final IllegalArgumentException e )
		{
			throw new IllegalArgumentException( f.getPath() + " is not valid Zarr metadata: " + e.getMessage(), e );
		}
		if ( m == null )
			throw new IllegalArgumentException( f.getPath() + " is not valid Zarr metadata: it is not a JSON object" );
		return m;
	}

	/** The array shape, or null for a group. */
	public long[] shape()
	{
		return array ? Json.longs( meta.get( "shape" ) ) : null;
	}

	/** The shape of one chunk, or null. */
	public long[] chunks()
	{
		if ( !array )
			return null;
		if ( format == 2 )
			return Json.longs( meta.get( "chunks" ) );
		final Map< String, Object > grid = Json.object( meta.get( "chunk_grid" ) );
		final Map< String, Object > config = grid == null ? null : Json.object( grid.get( "configuration" ) );
		return config == null ? null : Json.longs( config.get( "chunk_shape" ) );
	}

	/** The memory order of the chunks, C (row-major) or F (column-major). */
	public char order()
	{
		if ( format == 2 )
			return "F".equals( Json.string( meta.get( "order" ) ) ) ? 'F' : 'C';
		// In Zarr v3 a leading transpose codec that reverses the axes means F order.
		final long[] shape = shape();
		List< Object > codecs = Json.list( meta.get( "codecs" ) );
		// With sharding, look at the codecs inside the shard instead.
		if ( codecs != null && !codecs.isEmpty()
				&& "sharding_indexed".equals( codecName( codecs.get( 0 ) ) ) )
		{
			final Map< String, Object > config = codecConfiguration( codecs.get( 0 ) );
			codecs = config == null ? null : Json.list( config.get( "codecs" ) );
		}
		if ( codecs == null || codecs.isEmpty() || shape == null || shape.length < 2 )
			return 'C';
		if ( !"transpose".equals( codecName( codecs.get( 0 ) ) ) )
			return 'C';
		final Map< String, Object > config = codecConfiguration( codecs.get( 0 ) );
		final Object order = config == null ? null : config.get( "order" );
		if ( "F".equals( order ) )
			return 'F';
		final long[] axes = Json.longs( order );
		if ( axes == null || axes.length != shape.length )
			return 'C';
		for ( int d = 0; d < axes.length; ++d )
			if ( axes[ d ] != axes.length - 1 - d )
				return 'C';
		return 'F';
	}

	private static String codecName( final Object codec )
	{
		final Map< String, Object > m = Json.object( codec );
		return m != null ? Json.string( m.get( "name" ) ) : Json.string( codec );
	}

	private static Map< String, Object > codecConfiguration( final Object codec )
	{
		final Map< String, Object > m = Json.object( codec );
		return m == null ? null : Json.object( m.get( "configuration" ) );
	}

	/** The uncompressed size of the array in bytes. */
	public long bytes()
	{
		final long[] shape = shape();
		if ( shape == null )
			return 0;
		final Object type = format == 2 ? meta.get( "dtype" ) : meta.get( "data_type" );
		long n = elementBytes( Json.string( type ) );
		for ( final long s : shape )
			n *= s;
		return n;
	}

	/**
	 * The size of one element of the given data type, in bytes. Zarr v2 has
	 * numpy typestrings like "{@code <u2}"; Zarr v3 has names like "uint16"
	 * or "bfloat16".
	 */
	static long elementBytes( final String type )
	{
		if ( type == null )
			return 0;
		if ( type.endsWith( "bfloat16" ) || type.equals( "float16" ) )
			return 2;
		// Zarr v2 typestring: byte order, kind, item bytes.
		final Matcher v2 = Pattern.compile( "[<>|=]?[biufc](\\d+)" ).matcher( type );
		if ( v2.matches() )
			return Long.parseLong( v2.group( 1 ) );
		if ( type.equals( "bool" ) )
			return 1;
		// Zarr v3 data type names: uint8, float32, ...
		final Matcher v3 = Pattern.compile( "(u?int|float|complex)(\\d+)" ).matcher( type );
		if ( v3.matches() )
			return Long.parseLong( v3.group( 2 ) ) / 8;
		return 0;
	}

	/** The per-axis dimension names, or null. */
	public String[] dimensionNames()
	{
		if ( !array )
			return null;
		final List< Object > names = Json.list( format == 3
				? meta.get( "dimension_names" )
				: attributes.get( "_ARRAY_DIMENSIONS" ) );
		if ( names == null )
			return null;
		final String[] result = new String[ names.size() ];
		boolean any = false;
		for ( int d = 0; d < result.length; ++d )
		{
			result[ d ] = Json.string( names.get( d ) );
			any |= result[ d ] != null && !result[ d ].isEmpty();
		}
		return any ? result : null;
	}

	/** The "ome" block of the attributes if there is one, else the attributes themselves. */
	Map< String, Object > ome()
	{
		final Map< String, Object > ome = Json.object( attributes.get( "ome" ) );
		return ome != null ? ome : attributes;
	}

	/** The first multiscales entry of an image group, or null. */
	public Map< String, Object > multiscales()
	{
		if ( array )
			return null;
		final List< Object > list = Json.list( ome().get( "multiscales" ) );
		return list != null && !list.isEmpty() ? Json.object( list.get( 0 ) ) : null;
	}

	/** True for a group carrying a bioformats2raw.layout attribute. */
	public boolean isBioformats2raw()
	{
		return !array && ome().get( "bioformats2raw.layout" ) != null;
	}
}
