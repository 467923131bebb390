/*
 * Computes the closure of row security assignments that apply to a set of columns, and the data
 * sets those columns draw on. A column contributes the assignment keyed on it and the assignments
 * of the categories reached through its computed expressions. An assignment's condition may use
 * further columns, which are fed back in until no new assignment appears. Lookups go through a
 * SecurityModelUtil over the security model and a CategoryColumnUtil over the column maps, both
 * built once in the constructor.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IScriptExpression;

public class LinkedDataModelUtil
{
    private SecurityModelUtil securityUtil;
    private CategoryColumnUtil columnUtil;

    public LinkedDataModelUtil( ILinkedDataModelDefinition dataModel,
            SecurityModel securityModel,
            Map<String, IAliasColumnDefinition> aliasColumns,
            Map<String, IScriptExpression> computedColumns,
            Map<String, String> categoryColumns )
    {
        securityUtil = new SecurityModelUtil( securityModel );
        columnUtil = new CategoryColumnUtil( aliasColumns,
                computedColumns,
                categoryColumns );
    }

    public LinkedDataModelUtil( ILinkedDataSetDesign dataSet )
    {
        // Pulls the security model and the three column maps from the linked data set and passes
        // them, in this order, as the alias, computed and category maps.
        this( dataSet.getLinkedDataModelDefinition( ),
                dataSet.getSecurityModel( ),
                dataSet.getCategoryToAliasColumMap( ),
                dataSet.getCategoryToComputedColumnMap( ),
                dataSet.getColumnToCategoryMap( ) );
    }

    /**
     * Seeds the search with the assignments reached directly from the requested columns, by column
     * name and by category, then expands them. An empty column set gives an empty result.
     */
    public Set<SecurityAssignment> findAssignmentsFromColumns( Set<String> columns )
            throws BirtException
    {
        Set<SecurityAssignment> result = new LinkedHashSet<>( );
        Set<SecurityAssignment> delta = new LinkedHashSet<>( );

        Set<SecurityAssignment> columnAssignments = securityUtil.findAssignmentsFromColumns( columns );

        Set<String> categories = new HashSet<>( );
        for ( String column : columns )
        {
            categories.addAll( columnUtil.findCategoriesFromExpr( column ) );
        }
        Set<SecurityAssignment> categoryAssignments = securityUtil.findAssignmentsFromCategories( categories );

        delta.addAll( columnAssignments );
        delta.addAll( categoryAssignments );

        getAllLinkedAssignments( result, delta );

        return result;
    }

    /**
     * Works in rounds: each round adds the current delta to result, gathers the assignments
     * reachable from the columns used by the delta's conditions, and keeps only those not yet in
     * result as the next delta. Example: column sales maps to A1, whose condition uses region,
     * which maps to A2. Round one gives result {A1} and delta {A2}. Round two gives {A1, A2}, and
     * if A2's columns lead only back to A1 or A2 the delta is empty and the loop ends.
     */
    private void getAllLinkedAssignments( Set<SecurityAssignment> result,
            Set<SecurityAssignment> delta ) throws BirtException
    {
        while ( delta.size( ) > 0 )
        {
            result.addAll( delta );
            Set<SecurityAssignment> newDelta = new LinkedHashSet<>( );

            for ( SecurityAssignment assignment : delta )
            {
                Set<String> columns =
                        SecurityAssignmentUtil.findUsedColumns( assignment );
                Set<SecurityAssignment> columnAssignments = securityUtil.findAssignmentsFromColumns( columns );

                Set<String> categories = new HashSet<>( );
                for ( String column : columns )
                {
                    categories.addAll( columnUtil.findCategoriesFromExpr( column ) );
                }
                Set<SecurityAssignment> categoryAssignments = securityUtil.findAssignmentsFromCategories( categories );

                newDelta.addAll( columnAssignments );
                newDelta.addAll( categoryAssignments );
            }
            // Removing what is already collected is what lets the loop end; without it two
            // assignments using each other's columns would be revisited forever.
            newDelta.removeAll( result );
            delta = newDelta;
        }
    }

    /**
     * Unions the data sets of each column, in the iteration order of the given set.
     */
    public Set<String> findUsedDataSet( Set<String> columns )
    {
        Set<String> datasets = new LinkedHashSet<>( );
        for ( String column : columns )
        {
            datasets.addAll( columnUtil.findDataSets( column ) );
        }
        return datasets;
    }
}
