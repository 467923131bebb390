package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition.JoinType;

/**
 * A link of a linked data model: rows of two alias data sets belong together where their
 * columns hold equal values.
 */
public interface ILinkDefinition
{

	public IAliasColumnDefinition getLeftColumn( );

	public IAliasColumnDefinition getRightColumn( );

	/**
	 * Sides mean what they mean in JoinDefinition; path finding in QueryElementProvider walks
	 * links in both directions.
	 */
	public JoinType getJoinType( );
}
