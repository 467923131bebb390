package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.impl.datamart.CubeMetaACLHolder;
import com.obvivio.birt.data.impl.datamart.DimensionACLHolder;
import com.obvivio.birt.data.impl.datamart.LevelACLHolder;
import com.obvivio.birt.data.impl.datamart.MeasureACLHolder;
import com.obvivio.birt.data.impl.datamart.MemberACLHolder;
import com.obvivio.birt.data.impl.service.navigate.cube.CubeMeta;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;

/**
 * A cube's metadata as a user sees it: a measure, dimension, level or member whose ACL list is
 * not empty and shares no id with the user's is left out, and so is everything of a cube whose
 * own ACL list is such.
 */
public class SecuredCubeMeta extends CubeMeta
{

	public SecuredCubeMeta( String cubeName, ICube cube, List<Integer> userAcls, CubeMetaACLHolder aclHolder )
			throws IOException
	{
		super( cubeName, cube );
		// A hidden cube shows nothing: both maps are emptied before any finer ACL is checked.
		if ( isHidden( aclHolder.getACLs( ), userAcls ) )
		{
			measures.clear( );
			dimensions.clear( );
			return;
		}
		for ( MeasureACLHolder measure : aclHolder.getMeasures( ) )
		{
			if ( isHidden( measure.getACLs( ), userAcls ) )
				measures.remove( measure.getName( ) );
		}
		for ( DimensionACLHolder dimension : aclHolder.getDimensions( ) )
		{
			if ( isHidden( dimension.getACLs( ), userAcls ) )
			{
				dimensions.remove( dimension.getName( ) );
				continue;
			}
			Map<String, List<String>> levels = dimensions.get( dimension.getName( ) );
			// A dimension that has ACLs but is absent from the cube's metadata is skipped.
			if ( levels == null )
				continue;
			for ( LevelACLHolder level : dimension.getLevels( ) )
			{
				if ( isHidden( level.getACLs( ), userAcls ) )
				{
					levels.remove( level.getName( ) );
					continue;
				}
				List<String> members = levels.get( level.getName( ) );
				// Member ACLs are checked only when the level says it has some.
				if ( members == null || !level.hasMemberACL( ) )
					continue;
				for ( MemberACLHolder member : level.getMemberHolders( ) )
				{
					if ( isHidden( member.getACLs( ), userAcls ) )
						members.remove( member.getName( ) );
				}
			}
		}
	}

	private static boolean isHidden( List<Integer> acls, List<Integer> userAcls )
	{
		// An empty ACL list hides from no one; otherwise one shared id is enough to show the item.
		// Example: [3, 7] is shown to a user holding [7] and hidden from one holding [2].
		return !acls.isEmpty( ) && Collections.disjoint( acls, userAcls );
	}
}
