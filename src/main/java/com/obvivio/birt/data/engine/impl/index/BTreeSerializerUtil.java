package com.obvivio.birt.data.engine.impl.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.birt.core.btree.BTreeSerializer;
import org.eclipse.birt.core.btree.BTreeUtils;
import org.eclipse.birt.core.util.IOUtil;

/**
 * B-tree serializers by value type. Integers take a fixed four bytes, so a tree may declare a
 * value or key size of 4 for them; every other type is written with its type tag by IOUtil.
 */
public class BTreeSerializerUtil
{

	/**
	 * Integer gets the fixed four-byte form; every other type, Double included, is written with
	 * its type tag.
	 */
	public static <T> BTreeSerializer<T> createSerializer( Class<T> type )
	{
		if ( type == Integer.class )
			return (BTreeSerializer<T>) new IntegerSerializer( );
		return new ObjectSerializer<T>( );
	}

	private static class IntegerSerializer implements BTreeSerializer<Integer>
	{

		public byte[] getBytes( Integer value )
		{
			// Always four bytes, so a tree declaring a key or value size of 4 can hold these.
			byte[] bytes = new byte[4];
			BTreeUtils.integerToBytes( value.intValue( ), bytes );
			return bytes;
		}

		public Integer getObject( byte[] bytes )
		{
			return Integer.valueOf( BTreeUtils.bytesToInteger( bytes ) );
		}
	}

	private static class ObjectSerializer<T> implements BTreeSerializer<T>
	{

		public byte[] getBytes( T value ) throws IOException
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
			DataOutputStream out = new DataOutputStream( buffer );
			IOUtil.writeObject( out, value );
			// Flushes so every byte written reaches the buffer before it is copied out.
			out.flush( );
			return buffer.toByteArray( );
		}

		public T getObject( byte[] bytes ) throws IOException
		{
			// Reads back whatever getBytes wrote. The cast is unchecked, so a stored value of
			// another type fails only where it is used.
			return (T) IOUtil.readObject( new DataInputStream( new ByteArrayInputStream( bytes ) ) );
		}
	}
}
