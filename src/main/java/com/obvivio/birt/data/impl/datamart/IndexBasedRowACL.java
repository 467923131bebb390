/*
 * Loads the whole row security index into memory when built, turning its map from ACL id to rows
 * into one from row to ACL ids, so each getACLs call is a single map look-up.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.engine.impl.index.BTreeIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;

/**
 * Row ACLs kept as a B-tree from ACL id to rows in the data set's row security index stream;
 * rows the index does not name are open.
 */
public class IndexBasedRowACL implements IRowACL
{

	private Map<Integer, List<Integer>> rowACLs = new HashMap<Integer, List<Integer>>( );
	private int size;

	public IndexBasedRowACL( StreamManager manager ) throws DataException, IOException
	{
		BTreeIndex index = new BTreeIndex( manager.getInStream( DataEngineContext.ROW_SECURITY_STREAM_INDEX,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE ), Integer.class );
		// An equality look-up on each key yields every row under that ACL id; a row under ids 3
		// and 7 ends up with both in its list.
		for ( Object acl : index.getAllKeyValues( ) )
		{
			for ( IOrderedIntSetIterator it = index.getKeyIndex( acl, IConditionalExpression.OP_EQ ).iterator( ); it.hasNext( ); )
			{
				int row = it.next( );
				if ( !rowACLs.containsKey( row ) )
					rowACLs.put( row, new ArrayList<Integer>( ) );
				rowACLs.get( row ).add( (Integer) acl );
				// size is one past the highest row the index names, so rows 2 and 9 give 10; with
				// no keys it stays 0.
				size = Math.max( size, row + 1 );
			}
		}
	}

	public int size( )
	{
		return size;
	}

	public List<Integer> getACLs( int rowIndex )
	{
		List<Integer> acls = rowACLs.get( rowIndex );
		// Rows the index never names get an empty list, which marks them open.
		return acls == null ? Collections.<Integer> emptyList( ) : acls;
	}
}
