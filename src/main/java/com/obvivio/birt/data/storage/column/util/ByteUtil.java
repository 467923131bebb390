/*
 * Provides a pass-through serializer and an unsigned, byte-by-byte comparator so that byte arrays
 * can serve as B-tree keys. The serializer hands back the given array itself in both directions.
 */
package com.obvivio.birt.data.storage.column.util;

import java.util.Comparator;

import org.eclipse.birt.core.btree.BTreeSerializer;

/**
 * Byte-array keys for B-trees: stored as they are, ordered byte by byte as unsigned values.
 */
public class ByteUtil
{

	public static BTreeSerializer<byte[]> getByteArraySerializer( )
	{
		return new BTreeSerializer<byte[]>( ) {

			public byte[] getBytes( byte[] value )
			{
				return value;
			}

			public byte[] getObject( byte[] bytes )
			{
				return bytes;
			}
		};
	}

	public static Comparator getComparator( )
	{
		return new Comparator<byte[]>( ) {

			public int compare( byte[] a, byte[] b )
			{
				for ( int i = 0; i < a.length && i < b.length; i++ )
				{
					// Masking with 0xff makes bytes above 127 sort after the small ones: 0x80
					// counts as 128, not -128.
					int diff = ( a[i] & 0xff ) - ( b[i] & 0xff );
					if ( diff != 0 )
						return diff;
				}
				// When one array is a prefix of the other, the shorter one sorts first, so {1}
				// comes before {1, 0}.
				return a.length - b.length;
			}
		};
	}
}
