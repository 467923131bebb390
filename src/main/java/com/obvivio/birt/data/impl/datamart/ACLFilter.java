package com.obvivio.birt.data.impl.datamart;

import java.util.Collections;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.odi.IResultObjectEvent;

/**
 * Keeps a fetched row only when it is open, or when one of its ACL ids is the user's.
 */
public class ACLFilter implements IResultObjectEvent
{

	private IRowACL rowACLs;
	private List<Integer> userACLs;
	private List<Integer> originalIndex;

	public ACLFilter( IRowACL rowACLs, List<Integer> userACLs )
	{
		this.rowACLs = rowACLs;
		this.userACLs = userACLs;
	}

	/**
	 * @param originalIndex
	 *            the stored row of each fetched row, when only some stored rows are fetched
	 */
	public void setOriginalIndex( List<Integer> originalIndex )
	{
		this.originalIndex = originalIndex;
	}

	public boolean process( IResultObject row, int rowIndex ) throws DataException
	{
		// With a row map, rowIndex is a position among the fetched rows and must be below the
		// map's size. Without one, fetched and stored rows line up.
		List<Integer> acls = rowACLs.getACLs( originalIndex == null ? rowIndex
				: originalIndex.get( rowIndex ) );
		// A row with no ACL ids is open to all. Otherwise the user needs at least one of its ids.
		return acls.isEmpty( ) || !Collections.disjoint( acls, userACLs );
	}
}
