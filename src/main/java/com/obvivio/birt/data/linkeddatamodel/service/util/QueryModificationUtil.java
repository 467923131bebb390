/*
 * Adds row security filters to a data or cube query before it runs. applySecurity gathers the data
 * set columns that the query's bindings reference and expands them into security assignments
 * through LinkedDataModelUtil. It then turns each assignment's rule expressions into filters
 * scoped to the data mart URL and adds them to the query. The helpers share the static ldmUtil
 * field, which applySecurity sets before calling them, so they depend on being reached through it.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;

public class QueryModificationUtil
{
    /**
     * Set by each applySecurity call and read by getAllSecurityAssignments; being static, it is
     * one field shared by all calls.
     */
    private static LinkedDataModelUtil ldmUtil;

    public static void applySecurity( IDataQueryDefinition query,
            ILinkedDataSetDesign dataSetDesign ) throws BirtException
    {
        // Missing input, or a data set without a security model, leaves the query unchanged rather
        // than failing.
        if ( query == null || dataSetDesign == null )
        {
            return;
        }
        if ( dataSetDesign.getSecurityModel( ) == null )
        {
            return;
        }

        // Only the two query types whose bindings and filters are handled below are accepted; any
        // other type fails here, before any lookup.
        if ( !( query instanceof CubeQueryDefinition )
                && !( query instanceof QueryDefinition ) )
        {
            throw new BirtException( "Not supported query type - "
                    + query.getClass( ).getName( ) );
        }

        ldmUtil = new LinkedDataModelUtil( dataSetDesign );

        Set<String> columns = getAllColumnNames( query );
        Set<SecurityAssignment> assignments = getAllSecurityAssignments( columns );
        addAdditionalFilters( query,
                assignments,
                dataSetDesign.getDataMartURL( ) );
    }

    /**
     * Collects column names from the bindings. A binding without an expression is read through its
     * argument list instead, taking columns from each argument that is an expression and skipping
     * the others.
     */
    private static Set<String> getAllColumnNames( IDataQueryDefinition query )
            throws DataException
    {
        Set<String> columnNames = new HashSet<>( );
        Collection<IBinding> bindings = null;

        if ( query instanceof CubeQueryDefinition )
        {
            bindings = ( (CubeQueryDefinition) query ).getBindings( );
        }
        else if ( query instanceof QueryDefinition )
        {
            bindings = ( (QueryDefinition) query ).getBindings( ).values( );
        }

        // Stays null only for query types other than the two checked, which applySecurity already
        // rejects.
        if ( bindings != null )
        {
            for ( IBinding binding : bindings )
            {
                IBaseExpression expr = binding.getExpression( );
                if ( expr == null )
                {
                    List args = binding.getArguments( );
                    for ( int i = 0; i < args.size( ); i++ )
                    {
                        Object arg = args.get( i );
                        if ( arg instanceof IBaseExpression )
                        {
                            columnNames.addAll( ExpressionCompilerUtil.extractDataSetColumnExpression( (IBaseExpression) arg ) );
                        }
                    }
                }
                else
                {
                    columnNames.addAll( ExpressionCompilerUtil.extractDataSetColumnExpression( expr ) );
                }
            }
        }

        return columnNames;
    }

    private static Set<SecurityAssignment> getAllSecurityAssignments(
            Set<String> columns ) throws BirtException
    {
        return ldmUtil.findAssignmentsFromColumns( columns );
    }

    /**
     * Each generated filter is added to the query in place, in the order the assignments yielded
     * them; with no assignments the query is left untouched.
     */
    private static void addAdditionalFilters( IDataQueryDefinition query,
            Set<SecurityAssignment> assignments,
            String scopeId )
    {
        // The scope id passed here is the data set's data mart URL, and it is set on each filter
        // expression.
        Set<IFilterDefinition> filters = SecurityAssignmentUtil.generateFilters( assignments,
                scopeId );

        if ( query instanceof QueryDefinition )
        {
            for ( IFilterDefinition filter : filters )
            {
                ( (QueryDefinition) query ).addFilter( filter );
            }
        }
        else if ( query instanceof CubeQueryDefinition )
        {
            for ( IFilterDefinition filter : filters )
            {
                ( (CubeQueryDefinition) query ).addFilter( filter );
            }
        }
    }
}
