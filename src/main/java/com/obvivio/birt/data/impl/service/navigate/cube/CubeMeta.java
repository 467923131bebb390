/*
 * Copies a cube's metadata into plain collections when constructed: the measure names, then for
 * each dimension its levels and, per level, the distinct key values found across that dimension's
 * rows. All reading of the cube happens in the constructor, so later calls never touch it. Lookups
 * by an unknown dimension or level give empty lists rather than null.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.DimensionRow;
import org.eclipse.birt.data.engine.olap.data.util.IDiskArray;

/**
 * A snapshot of a cube's measures, dimensions, levels and members, taken when it is built, so
 * the cube may be closed right after.
 */
public class CubeMeta implements ICubeMeta
{

	private String name;
	protected List<String> measures;
	/** dimension → level → member values */
	protected Map<String, Map<String, List<String>>> dimensions = new LinkedHashMap<String, Map<String, List<String>>>( );

	public CubeMeta( String cubeName, ICube cube ) throws IOException
	{
		this.name = cubeName;
		this.measures = new ArrayList<String>( Arrays.asList( cube.getMeasureNames( ) ) );
		for ( IDimension dimension : cube.getDimesions( ) )
		{
			ILevel[] levels = dimension.getHierarchy( ).getLevels( );
			// One set per level, indexed like levels. LinkedHashSet drops repeats but keeps the
			// order in which values were first met; for example, rows (2020,Q1), (2020,Q2) and
			// (2021,Q1) give year [2020, 2021] and quarter [Q1, Q2].
			List<Set<String>> members = new ArrayList<Set<String>>( );
			for ( int i = 0; i < levels.length; i++ )
				members.add( new LinkedHashSet<String>( ) );
			IDiskArray rows = dimension.getAllRows( new StopSign( ) );
			for ( int row = 0; row < rows.size( ); row++ )
			{
				DimensionRow dimensionRow = (DimensionRow) rows.get( row );
				// Only the first key value of each member is kept, turned into a string, so a null
				// key becomes the text null. Values are deduplicated per level, not per parent
				// member.
				for ( int i = 0; i < levels.length; i++ )
					members.get( i ).add( String.valueOf( dimensionRow.getMembers( )[i].getKeyValues( )[0] ) );
			}
			// The disk array is closed once every row has been copied, since the snapshot no
			// longer needs it.
			rows.close( );
			Map<String, List<String>> levelMembers = new LinkedHashMap<String, List<String>>( );
			for ( int i = 0; i < levels.length; i++ )
				levelMembers.put( levels[i].getName( ), new ArrayList<String>( members.get( i ) ) );
			dimensions.put( dimension.getName( ), levelMembers );
		}
	}

	public String getName( )
	{
		return name;
	}

	public List<String> getMeasureNames( )
	{
		return measures;
	}

	public List<String> getDimensionNames( )
	{
		// Gives a new list on each call, in the order the dimensions were read.
		return new ArrayList<String>( dimensions.keySet( ) );
	}

	public List<String> getLevelNames( String dimensionName )
	{
		Map<String, List<String>> levels = dimensions.get( dimensionName );
		return levels == null ? new ArrayList<String>( ) : new ArrayList<String>( levels.keySet( ) );
	}

	public List<String> getMembers( String dimensionName, String levelName )
	{
		Map<String, List<String>> levels = dimensions.get( dimensionName );
		List<String> members = levels == null ? null : levels.get( levelName );
		// Returns the stored list itself, not a copy, so a caller's changes show in later calls. A
		// missing dimension or level gives a fresh empty list.
		return members == null ? new ArrayList<String>( ) : members;
	}
}
