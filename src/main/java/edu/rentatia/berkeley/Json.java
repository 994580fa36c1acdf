package edu.rentatia.berkeley;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader for Zarr metadata: objects become maps that keep the
 * order of their keys, arrays lists, whole numbers Long and other numbers
 * Double. The bare NaN, Infinity and -Infinity that Python writes are read
 * as doubles.
 */
public final class Json
{
	private final String text;

	private int pos;

	private Json( final String text )
	{
		this.text = text;
	}

	/** The value the text holds; malformed text throws IllegalArgumentException. */
	public static Object parse( final String text )
	{
		final Json json = new Json( text );
		final Object value = json.value();
		json.space();
		if ( json.pos < text.length() )
			throw json.error( "text after the value" );
		return value;
	}

	/** The value as an object, or null when it is not one. */
	@SuppressWarnings( "unchecked" )
	public static Map< String, Object > object( final Object value )
	{
		return value instanceof Map ? ( Map< String, Object > ) value : null;
	}

	/** The value as an array, or null when it is not one. */
	@SuppressWarnings( "unchecked" )
	public static List< Object > list( final Object value )
	{
		return value instanceof List ? ( List< Object > ) value : null;
	}

	/** The value as a string, or null when it is not one. */
	public static String string( final Object value )
	{
		return value instanceof String ? ( String ) value : null;
	}

	/** An array of whole numbers, or null for anything else. */
	public static long[] longs( final Object value )
	{
		final List< Object > list = list( value );
		if ( list == null )
			return null;
		final long[] result = new long[ list.size() ];
		for ( int i = 0; i < result.length; ++i )
		{
			if ( !( list.get( i ) instanceof Long ) )
				return null;
			result[ i ] = ( Long ) list.get( i );
		}
		return result;
	}

	/** An array of numbers, or null for anything else. */
	public static double[] doubles( final Object value )
	{
		final List< Object > list = list( value );
		if ( list == null )
			return null;
		final double[] result = new double[ list.size() ];
		for ( int i = 0; i < result.length; ++i )
		{
			if ( !( list.get( i ) instanceof Number ) )
				return null;
			result[ i ] = ( ( Number ) list.get( i ) ).doubleValue();
		}
		return result;
	}

	private IllegalArgumentException error( final String what )
	{
		return new IllegalArgumentException( what + " at character " + ( pos + 1 ) );
	}

	private void space()
	{
		while ( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) )
			++pos;
	}

	private boolean skip( final String word )
	{
		if ( !text.startsWith( word, pos ) )
			return false;
		pos += word.length();
		return true;
	}

	private Object value()
	{
		space();
		if ( pos >= text.length() )
			throw error( "a value is missing" );
		final char c = text.charAt( pos );
		if ( c == '{' )
			return members();
		if ( c == '[' )
			return elements();
		if ( c == '"' )
			return string();
		if ( skip( "true" ) )
			return Boolean.TRUE;
		if ( skip( "false" ) )
			return Boolean.FALSE;
		if ( skip( "null" ) )
			return null;
		if ( skip( "NaN" ) )
			return Double.NaN;
		if ( skip( "Infinity" ) )
			return Double.POSITIVE_INFINITY;
		if ( skip( "-Infinity" ) )
			return Double.NEGATIVE_INFINITY;
		return number();
	}

	private Map< String, Object > members()
	{
		final Map< String, Object > map = new LinkedHashMap<>();
		++pos;
		space();
		if ( skip( "}" ) )
			return map;
		do
		{
			space();
			if ( pos >= text.length() || text.charAt( pos ) != '"' )
				throw error( "a key is missing" );
			final String key = string();
			space();
			if ( !skip( ":" ) )
				throw error( "':' is missing" );
			map.put( key, value() );
			space();
		}
		while ( skip( "," ) );
		if ( !skip( "}" ) )
			throw error( "'}' is missing" );
		return map;
	}

	private List< Object > elements()
	{
		final List< Object > list = new ArrayList<>();
		++pos;
		space();
		if ( skip( "]" ) )
			return list;
		do
		{
			list.add( value() );
			space();
		}
		while ( skip( "," ) );
		if ( !skip( "]" ) )
			throw error( "']' is missing" );
		return list;
	}

	private String string()
	{
		final StringBuilder b = new StringBuilder();
		++pos;
		while ( true )
		{
			if ( pos >= text.length() )
				throw error( "a string is not closed" );
			final char c = text.charAt( pos++ );
			if ( c == '"' )
				return b.toString();
			if ( c != '\\' )
			{
				b.append( c );
				continue;
			}
			if ( pos >= text.length() )
				throw error( "a string is not closed" );
			final char e = text.charAt( pos++ );
			final int i = "\"\\/bfnrt".indexOf( e );
			if ( i >= 0 )
				b.append( "\"\\/\b\f\n\r\t".charAt( i ) );
			else if ( e == 'u' && pos + 4 <= text.length() )
			{
				try
				{
					b.append( ( char ) Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
				}
				catch ( final NumberFormatException x )
				{
					throw error( "a bad \\u escape" );
				}
				pos += 4;
			}
			else
				throw error( "a bad escape" );
		}
	}

	private Object number()
	{
		final int start = pos;
		while ( pos < text.length() && "+-0123456789.eE".indexOf( text.charAt( pos ) ) >= 0 )
			++pos;
		final String s = text.substring( start, pos );
		try
		{
			if ( s.matches( "-?\\d+" ) )
				return Long.parseLong( s );
			if ( s.matches( "-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?" ) )
				return Double.parseDouble( s );
		}
		catch ( final NumberFormatException e )
		{
			// A whole number too large for a long.
			return Double.parseDouble( s );
		}
		pos = start;
		throw error( "an unexpected character '" + text.charAt( start ) + "'" );
	}
}
