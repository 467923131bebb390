/*
 * Adapts a LinkedDataSetResult's cursor to BIRT's IResultIterator. A four-value state guards every
 * access: navigation and group-level calls need only an open iterator, while values, row ids,
 * group skipping and subqueries need a current row. Values come from the result's fetchers, except
 * for bindings whose expression or filter the ACL helper finds to mention an inaccessible column;
 * those read as null. A subquery iterator is built over the result's sub-result and shares this
 * iterator's query results, session, ACL helper and application context. close closes the cursor
 * once.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataACLUtil;

import java.math.BigDecimal;
import java.sql.Blob;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataScriptEngine;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.ISubqueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.i18n.ResourceConstants;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.mozilla.javascript.Scriptable;

/**
 * The rows of a linked data set query, as the report engine reads them: one row at a time, with
 * the binding values of the current row, its group boundaries and its subqueries.
 */
public class LinkedDataSetResultIterator implements IResultIterator
{

	/**
	 * next sets ON_ROW or AFTER_LAST from the cursor's answer, moveTo and a successful findGroup
	 * set ON_ROW, and close sets CLOSED for good.
	 */
	private static final int BEFORE_FIRST = 0, ON_ROW = 1, AFTER_LAST = 2, CLOSED = 3;

	private LinkedDataSetResult result;
	private ITabularCursor cursor;
	private Scriptable scope;
	private IBaseQueryDefinition queryDefn;
	private IQueryResults queryResults;
	/**
	 * Neither the session nor the application context is read here; they are only passed on to
	 * subquery iterators.
	 */
	private DataEngineSession session;
	private LinkedDataACLUtil aclUtil;
	private Map appContext;

	/**
	 * Built on the first getResultMetaData call and reused afterwards.
	 */
	private IResultMetaData metaData;
	private int state = BEFORE_FIRST;
	/**
	 * Bindings that refer to a column the user may not see; their values are null.
	 */
	private Set<String> hiddenBindings = new HashSet<String>( );

	public LinkedDataSetResultIterator( LinkedDataSetResult result, Scriptable scope,
			IQueryDefinition queryDefn, IQueryResults queryResults, DataEngineSession session,
			LinkedDataACLUtil aclUtil, Map appContext ) throws DataException
	{
		this( result, scope, (IBaseQueryDefinition) queryDefn, queryResults, session, aclUtil,
				appContext );
	}

	/**
	 * A subquery's iterator has a subquery definition, which is no IQueryDefinition.
	 */
	private LinkedDataSetResultIterator( LinkedDataSetResult result, Scriptable scope,
			IBaseQueryDefinition queryDefn, IQueryResults queryResults, DataEngineSession session,
			LinkedDataACLUtil aclUtil, Map appContext ) throws DataException
	{
		this.result = result;
		this.cursor = result.getCursor( );
		this.scope = scope;
		this.queryDefn = queryDefn;
		this.queryResults = queryResults;
		this.session = session;
		this.aclUtil = aclUtil;
		this.appContext = appContext;
		// Without an ACL helper no binding is hidden. The scan runs once per iterator, so a
		// subquery iterator checks the subquery definition's own bindings.
		if ( aclUtil != null )
		{
			for ( IBinding b : (Collection<IBinding>) queryDefn.getBindings( ).values( ) )
			{
				// A binding is hidden when either its expression or its filter mentions an
				// inaccessible column.
				if ( aclUtil.containsInaccessibleColumn( b.getExpression( ) )
						|| aclUtil.containsInaccessibleColumn( b.getFilter( ) ) )
					hiddenBindings.add( b.getBindingName( ) );
			}
		}
	}

	public IQueryResults getQueryResults( )
	{
		return queryResults;
	}

	public Scriptable getScope( )
	{
		return scope;
	}

	public IResultMetaData getResultMetaData( ) throws BirtException
	{
		if ( metaData == null )
			metaData = new LinkedDataBindingMetadata( queryDefn, aclUtil );
		return metaData;
	}

	public boolean next( ) throws BirtException
	{
		checkOpen( );
		try
		{
			// The cursor's answer alone decides the state; next after the end is not refused here
			// but asks the cursor again.
			state = cursor.next( ) ? ON_ROW : AFTER_LAST;
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
		return state == ON_ROW;
	}

	public int getRowIndex( ) throws BirtException
	{
		checkOpen( );
		// Allowed before the first row and after the last; the index is whatever the cursor
		// reports there.
		return cursor.getRowIndex( );
	}

	public int getRowId( ) throws BirtException
	{
		checkOnRow( );
		return cursor.getRowId( );
	}

	public void moveTo( int rowIndex ) throws BirtException
	{
		checkOpen( );
		// With 5 rows, indexes 0 to 4 pass, while 5 or -1 throw before the cursor moves and leave
		// the state unchanged.
		if ( rowIndex < 0 || rowIndex >= cursor.getRowCount( ) )
			throw new DataException( ResourceConstants.INVALID_ROW_INDEX, Integer.valueOf( rowIndex ) );
		try
		{
			cursor.moveTo( rowIndex );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
		// Set only after the cursor moved without error, so a failed move keeps the earlier state.
		state = ON_ROW;
	}

	public boolean isEmpty( ) throws BirtException
	{
		checkOpen( );
		return cursor.getRowCount( ) == 0;
	}

	/**
	 * As BIRT's iterator, false for an empty result.
	 */
	public boolean isFirst( ) throws BirtException
	{
		// isEmpty throws on a closed iterator, so this does too; first means being on a row whose
		// cursor index is 0.
		return !isEmpty( ) && state == ON_ROW && cursor.getRowIndex( ) == 0;
	}

	public boolean isBeforeFirst( ) throws BirtException
	{
		// True only until the first successful next, moveTo or findGroup; an empty result answers
		// false.
		return !isEmpty( ) && state == BEFORE_FIRST;
	}

	public Object getValue( String name ) throws BirtException
	{
		checkOnRow( );
		// A hidden binding gives null without ever reaching the result's fetcher.
		if ( hiddenBindings.contains( name ) )
			return null;
		return result.getValue( name );
	}

	public Boolean getBoolean( String name ) throws BirtException
	{
		// The typed getters convert the raw value with DataTypeUtil, so a hidden binding yields
		// whatever the converter makes of null.
		return DataTypeUtil.toBoolean( getValue( name ) );
	}

	public Integer getInteger( String name ) throws BirtException
	{
		return DataTypeUtil.toInteger( getValue( name ) );
	}

	public Double getDouble( String name ) throws BirtException
	{
		return DataTypeUtil.toDouble( getValue( name ) );
	}

	public String getString( String name ) throws BirtException
	{
		return DataTypeUtil.toString( getValue( name ) );
	}

	public BigDecimal getBigDecimal( String name ) throws BirtException
	{
		return DataTypeUtil.toBigDecimal( getValue( name ) );
	}

	public Date getDate( String name ) throws BirtException
	{
		return DataTypeUtil.toDate( getValue( name ) );
	}

	public Blob getBlob( String name ) throws BirtException
	{
		return DataTypeUtil.toBlob( getValue( name ) );
	}

	public byte[] getBytes( String name ) throws BirtException
	{
		return DataTypeUtil.toBytes( getValue( name ) );
	}

	/**
	 * Moves to the last row of the current group at the level; the next row starts the next
	 * group.
	 */
	public void skipToEnd( int groupLevel ) throws BirtException
	{
		checkOnRow( );
		try
		{
			// The cursor decides where the group ends; the state stays ON_ROW.
			cursor.skipToGroupEnd( groupLevel );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	public int getStartingGroupLevel( ) throws BirtException
	{
		checkOpen( );
		return cursor.getStartingGroupLevel( );
	}

	public int getEndingGroupLevel( ) throws BirtException
	{
		checkOpen( );
		return cursor.getEndingGroupLevel( );
	}

	public boolean findGroup( Object[] groupKeyValues ) throws BirtException
	{
		checkOpen( );
		try
		{
			// A miss returns false and leaves the state as it was; a hit puts the iterator on the
			// cursor's new row.
			if ( !cursor.findGroup( groupKeyValues ) )
				return false;
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
		state = ON_ROW;
		return true;
	}

	/**
	 * @return the rows of the subquery for the current row or its group
	 */
	public IResultIterator getSecondaryIterator( String subQueryName, Scriptable scope )
			throws BirtException
	{
		checkOnRow( );
		// Looked up in this iterator's own definition first, so an unknown name fails before the
		// result is asked for a sub-result.
		ISubqueryDefinition subquery = findSubquery( subQueryName );
		if ( subquery == null )
			throw new DataException( ResourceConstants.SUBQUERY_NOT_FOUND, subQueryName );
		// The new iterator gets the scope passed to this call, not this iterator's scope.
		return new LinkedDataSetResultIterator( result.getSubResult( subQueryName ),
				scope,
				subquery,
				queryResults,
				session,
				aclUtil,
				appContext );
	}

	public IResultIterator getSecondaryIterator( ScriptContext context, String subQueryName )
			throws BirtException
	{
		// Takes the JavaScript scope from the context's data script engine, then uses the other
		// overload.
		return getSecondaryIterator( subQueryName,
				( (IDataScriptEngine) context.getScriptEngine( IDataScriptEngine.ENGINE_NAME ) ).getJSScope( context ) );
	}

	/**
	 * Looks among the subqueries of the groups first, then among the query's own.
	 */
	private ISubqueryDefinition findSubquery( String name )
	{
		// Group subqueries win over a query-level subquery with the same name; within groups, the
		// first match in group order is returned.
		for ( IGroupDefinition g : (List<IGroupDefinition>) queryDefn.getGroups( ) )
		{
			for ( ISubqueryDefinition sub : (Collection<ISubqueryDefinition>) g.getSubqueries( ) )
			{
				if ( name.equals( sub.getName( ) ) )
					return sub;
			}
		}
		for ( ISubqueryDefinition sub : (Collection<ISubqueryDefinition>) queryDefn.getSubqueries( ) )
		{
			if ( name.equals( sub.getName( ) ) )
				return sub;
		}
		return null;
	}

	/**
	 * Closes the cursor; later calls do nothing.
	 */
	public void close( ) throws BirtException
	{
		if ( state == CLOSED )
			return;
		// The state is set before the cursor closes, so the iterator counts as closed even if
		// cursor.close throws.
		state = CLOSED;
		cursor.close( );
	}

	private void checkOpen( ) throws DataException
	{
		if ( state == CLOSED )
			throw new DataException( ResourceConstants.RESULT_CLOSED );
	}

	private void checkOnRow( ) throws DataException
	{
		checkOpen( );
		// BEFORE_FIRST and AFTER_LAST fail here, and so does CLOSED through checkOpen.
		if ( state != ON_ROW )
			throw new DataException( ResourceConstants.NO_CURRENT_ROW );
	}
}
