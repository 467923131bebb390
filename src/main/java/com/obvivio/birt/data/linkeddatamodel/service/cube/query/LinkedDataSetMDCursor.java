package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.service.ILinkedDataModelValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.CursorAccessor;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.MDCursorImpl;

import java.util.ArrayList;
import java.util.Map;

import javax.olap.OLAPException;

import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.mozilla.javascript.Scriptable;

/**
 * The cube cursor of a linked data cube query: the edges of its result, and the values of the
 * query's bindings at their current positions.
 */
public class LinkedDataSetMDCursor extends MDCursorImpl implements ICubeCursor
{

	private Scriptable scope;

	public LinkedDataSetMDCursor( IBaseQueryResults outerResults, IMultiDimensionalCursor cursor,
			IMultiDimensionalQuery query, LinkedDataValueFetcher fetcher, Scriptable scope,
			ScriptContext scriptContext, ICubeQueryDefinition cubeQuery, DataEngineContext context,
			Map appContext ) throws DataException
	{
		// Binding values are read through the fetcher, not straight from the result.
		super( cursor, new BindingAccessor( outerResults, fetcher ) );
		// From here on, the fetcher's multi-dimensional getters read this result's cursor.
		fetcher.bind( cursor );
		this.scope = scope;
	}

	public Scriptable getScope( )
	{
		return scope;
	}

	/**
	 * Reads the bindings through the fetcher; a level's member keeps the type of its values, so
	 * that it equals them. The binding "_outer" is the outer results.
	 */
	private static class BindingAccessor extends CursorAccessor
	{

		private IBaseQueryResults outerResults;
		private LinkedDataValueFetcher fetcher;
		BindingAccessor( IBaseQueryResults outerResults, LinkedDataValueFetcher fetcher )
		{
			this.outerResults = outerResults;
			this.fetcher = fetcher;
		}

		public Object getObject( String name ) throws OLAPException
		{
			// Checked before the fetcher, so a binding named "_outer" always yields the outer
			// results.
			if ( "_outer".equals( name ) )
				return outerResults;
			ILinkedDataModelValueGetter getter = fetcher.getValueGetter( name );
			// An unknown name fails instead of returning null.
			if ( getter == null )
				throw new OLAPException( "The cube query has no binding " + name + "." );
			try
			{
				return getter.get( );
			}
			catch ( DataException e )
			{
				// DataException is a BirtException, so it is wrapped like any other BIRT failure.
				throw wrap( e );
			}
		}

		public Object getObject( int index ) throws OLAPException
		{
			// Index i is the i-th binding in the order it was added. Names are copied on every
			// call, and an index out of range throws IndexOutOfBoundsException.
			return getObject( new ArrayList<String>( fetcher.getBindingNames( ) ).get( index ) );
		}
	}
}
