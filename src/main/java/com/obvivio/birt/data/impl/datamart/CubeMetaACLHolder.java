/*
 * Holds a cube's ACL ids and name through ACLHolder, plus its measure and dimension holders, each
 * dimension carrying its own level holders.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.List;

/**
 * The ACLs of a cube, its measures, and its dimensions with their levels and members.
 */
public class CubeMetaACLHolder extends ACLHolder
{

	/**
	 * Both lists keep the order of the add calls; their getters return these lists directly, so
	 * changes made through a getter show here.
	 */
	private List<MeasureACLHolder> measures = new ArrayList<MeasureACLHolder>( );
	private List<DimensionACLHolder> dimensions = new ArrayList<DimensionACLHolder>( );

	public CubeMetaACLHolder( List<Integer> acls, String name )
	{
		super( acls, name );
	}

	public List<MeasureACLHolder> getMeasures( )
	{
		return measures;
	}

	public List<DimensionACLHolder> getDimensions( )
	{
		return dimensions;
	}

	public void addMeasure( MeasureACLHolder measure )
	{
		measures.add( measure );
	}

	public void addDimension( DimensionACLHolder dimension )
	{
		dimensions.add( dimension );
	}
}
