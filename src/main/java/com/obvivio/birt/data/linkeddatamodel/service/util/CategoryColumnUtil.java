/*
 * Resolves a column name to the categories and data sets behind it, following computed columns
 * through the column names their expressions reference. Three maps are supplied at construction
 * and only read afterwards. Alias columns give a data set directly, computed columns give an
 * expression to expand, and the category map gives a column's category. Both public searches start
 * a fresh visited set per call and recurse depth-first, so results keep discovery order and a
 * column reached twice, or through a cycle, is handled once.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;

public class CategoryColumnUtil
{
    private static final Logger logger = Logger.getLogger( CategoryColumnUtil.class.getName( ) );
    /**
     * Alias column definitions by column name; a hit here ends the data set search for that
     * column.
     */
    private Map<String, IAliasColumnDefinition> aliasColumnsMap;
    /**
     * Computed column expressions by column name, expanded recursively by both searches.
     */
    private Map<String, IScriptExpression> computedColumnsMap;
    private Map<String, String> categoriesMap;

    public CategoryColumnUtil( Map<String, IAliasColumnDefinition> aliasColumnsMap,
            Map<String, IScriptExpression> computedColumnsMap,
            Map<String, String> categoriesMap )
    {
        this.aliasColumnsMap = aliasColumnsMap;
        this.computedColumnsMap = computedColumnsMap;
        this.categoriesMap = categoriesMap;
    }

    /**
     * Direct lookup only: unlike findCategoriesFromExpr it does not look through computed columns,
     * and it returns null for an unmapped column.
     */
    public String findCategory( String column )
    {
        return categoriesMap.get( column );
    }

    /**
     * Collects the category of the column itself and of the columns its computed expression
     * reaches. For example, if computed column total uses row["price"] and row["qty"] and only
     * price maps to category Money, the call for total yields {Money}. An unknown column yields an
     * empty set.
     */
    public Set<String> findCategoriesFromExpr( String column )
    {
        Set<String> categories = new LinkedHashSet<>( );
        Set<String> usedNames = new HashSet<>( );
        findCategoriesFromExpr( column, categories, usedNames );
        return categories;
    }

    private void findCategoriesFromExpr( String columnName,
            Set<String> categories, 
            Set<String> usedNames )
    {
        // Marking a column before recursing stops cycles: if A references B and B references A,
        // the second visit to A returns here.
        if ( usedNames.contains( columnName ) )
        {
            return;
        }
        usedNames.add( columnName );

        String category = categoriesMap.get( columnName );
        if ( category != null )
        {
            categories.add( category );
        }

        // A column can both carry its own category and be computed, so both are collected.
        if ( computedColumnsMap.containsKey( columnName ) )
        {
            IScriptExpression expression = computedColumnsMap.get( columnName );
            try
            {
                List<String> columns =
                        ExpressionCompilerUtil.extractDataSetColumnExpression( expression );
                for ( String column : columns )
                {
                    findCategoriesFromExpr( column, categories, usedNames );
                }
            }
            catch ( DataException ex )
            {
                // A failed parse drops only this column's branch; categories already found are
                // kept and the search goes on.
                logger.log( Level.WARNING, ex.getMessage( ), ex );
            }
        }
    }

    /**
     * Returns the names of the data sets feeding the column, in discovery order; a column in
     * neither map yields an empty set.
     */
    public Set<String> findDataSets( String columnName )
    {
        Set<String> dataSets = new LinkedHashSet<>( );
        Set<String> usedNames = new HashSet<>( );
        findDataSets( columnName, dataSets, usedNames );
        return dataSets;
    }

    private void findDataSets( String columnName,
            Set<String> dataSets,
            Set<String> usedNames )
    {
        if ( usedNames.contains( columnName ) )
        {
            return;
        }
        usedNames.add( columnName );

        // Alias columns are checked first, so a name present in both maps is treated as an alias
        // and its expression is not expanded.
        if ( aliasColumnsMap.containsKey( columnName ) )
        {
            dataSets.add( aliasColumnsMap.get( columnName ).getDataSet( ).getName( ) );
        }
        else if ( computedColumnsMap.containsKey( columnName ) )
        {
            IScriptExpression expression = computedColumnsMap.get( columnName );
            try
            {
                List<String> columns =
                        ExpressionCompilerUtil.extractDataSetColumnExpression( expression );
                for ( String column : columns )
                {
                    findDataSets( column, dataSets, usedNames );
                }
            }
            catch ( DataException ex )
            {
                // As in the category search, a parse failure only drops this branch.
                logger.log( Level.WARNING, ex.getMessage( ), ex );
            }
        }
    }
}
