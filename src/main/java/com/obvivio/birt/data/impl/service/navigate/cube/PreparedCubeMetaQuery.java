/*
 * Wraps a cube query definition and an already built cube metadata, so that executing the query
 * yields results carrying only that metadata. Each execute call makes a new results object that
 * reads the shared metadata and the definition's results id. No data is read at execution.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;

import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.IPreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.mozilla.javascript.Scriptable;

/**
 * A cube query that asks for the cube's metadata: its results give the metadata, and have
 * neither cells nor a fact table.
 */
public class PreparedCubeMetaQuery implements IPreparedCubeQuery
{

	private ICubeQueryDefinition cubeQuery;
	private ICubeMeta cubeMeta;

	public PreparedCubeMetaQuery( ICubeQueryDefinition cubeQuery, ICubeMeta cubeMeta )
	{
		this.cubeQuery = cubeQuery;
		this.cubeMeta = cubeMeta;
	}

	public ICubeQueryResults execute( Scriptable scope ) throws DataException
	{
		return execute( null, scope );
	}

	/**
	 * Ignores both the outer results and the scope, and builds a new results object on each call.
	 */
	public ICubeQueryResults execute( IBaseQueryResults outerResults, Scriptable scope ) throws DataException
	{
		return new CubeMetaResults( );
	}

	public IBaseCubeQueryDefinition getCubeQueryDefinition( )
	{
		return cubeQuery;
	}

	private class CubeMetaResults implements ICubeQueryResults, ICubeResults
	{

		private String name;

		public ICubeMeta getMeta( )
		{
			return cubeMeta;
		}

		/**
		 * These results have neither a fact table nor a cube cursor, so both getters give null.
		 * Cancel and close have nothing to release.
		 */
		public ITableNavigator getFactTable( )
		{
			return null;
		}

		public ICubeCursor getCubeCursor( )
		{
			return null;
		}

		public void cancel( )
		{
		}

		public String getID( )
		{
			return cubeQuery.getQueryResultsID( );
		}

		/**
		 * The name is kept per results object and stays null until it is set.
		 */
		public String getName( )
		{
			return name;
		}

		public void setName( String name )
		{
			this.name = name;
		}

		public void close( )
		{
		}
	}
}
