/*
 * Looks up row-scope security assignments in a security model by category or by column name,
 * singly or for a whole set. Without a model, single lookups give null and set lookups give an
 * empty set. Set lookups drop names with no assignment and keep the input's iteration order.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.api.security.SecurityModel;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;

public class SecurityModelUtil
{
    private static final Logger logger = Logger.getLogger( SecurityModelUtil.class.getName( ) );
    private SecurityModel model;

    public SecurityModelUtil( SecurityModel model )
    {
        this.model = model;
    }

    /**
     * Asks the model with only the category given and the column left null; returns null when
     * there is no model.
     */
    public SecurityAssignment findAssignmentFromCategory( String category )
            throws BirtException
    {
        if ( model != null )
        {
            return model.getAssignment( category,
                    null,
                    SecurityAssignment.SecurityScope.ROW );
        }
        return null;
    }

    public Set<SecurityAssignment> findAssignmentsFromCategories(
            Set<String> categories ) throws BirtException
    {
        Set<SecurityAssignment> assignments = new LinkedHashSet<>( );
        for ( String category : categories )
        {
            SecurityAssignment assignment = findAssignmentFromCategory( category );
            if ( assignment != null )
            {
                assignments.add( assignment );
            }
        }
        return assignments;
    }

    /**
     * Mirror of the category lookup: the column is given, the category is null, and the scope is
     * the same row scope.
     */
    public SecurityAssignment findAssignmentFromColumn( String column )
            throws BirtException
    {
        if ( model != null )
        {
            return model.getAssignment( null,
                    column,
                    SecurityAssignment.SecurityScope.ROW );
        }
        return null;
    }

    /**
     * Looks up each column on its own; an assignment returned for several columns is kept once, as
     * a set entry, at its first position.
     */
    public Set<SecurityAssignment> findAssignmentsFromColumns( Set<String> columns )
            throws BirtException
    {
        Set<SecurityAssignment> assignments = new LinkedHashSet<>( );
        for ( String column : columns )
        {
            SecurityAssignment assignment = findAssignmentFromColumn( column );
            if ( assignment != null )
            {
                assignments.add( assignment );
            }
        }
        return assignments;
    }
}
