/*
 * Supplies a one-table linked data model over the stored data set "orders" for tests of the linked
 * data model service. The alias ORDERS backs the categories, the design and the column metas the
 * provider creates. categories and computedCategories build new maps on each call, so callers may
 * add to them.
 */
package com.obvivio.birt.data.linkeddatamodel;

import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import example.DataMartExample.AliasColumn;
import example.DataMartExample.AliasDataSet;
import example.DataMartExample;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;

/**
 * A linked data model as the program running the engine hands it in: the alias data set "O"
 * over the stored data set "orders", with the categories ID, City, Amount and OrderDate, and
 * the computed category Double (twice the amount).
 */
public class LinkedModelFixture
{

	public static final AliasDataSet ORDERS = new AliasDataSet( "O", "orders" );

	/**
	 * Column metas named after the alias column, in its alias data set.
	 */
	public static final IQueryElementProvider PROVIDER = new IQueryElementProvider( ) {

		// Builds the meta from the alias data set, the column name and the original column's data
		// type, with -1 as the fourth argument, and uses decorator NONE when none is given.
		public IColumnMeta createColumnMeta( IAliasColumnDefinition column, IColumnMeta.ColumnDecorator decorator )
		{
			return new ColumnMeta( column.getDataSet( ),
					column.getName( ),
					column.getOriginal( ).getDataType( ),
					-1,
					decorator == null ? IColumnMeta.ColumnDecorator.NONE : decorator );
		}

		// Returns no joins, so the provider contributes no links of its own.
		public List<JoinDefinition> getLinks( )
		{
			return Collections.emptyList( );
		}
	};

	/**
	 * A LinkedHashMap keeps the order ID, City, Amount, OrderDate. Each category maps to the
	 * orders column of the same name in lower case, except OrderDate, which maps to date.
	 */
	public static Map<String, IAliasColumnDefinition> categories( )
	{
		Map<String, IAliasColumnDefinition> categories = new LinkedHashMap<String, IAliasColumnDefinition>( );
		categories.put( "ID", new AliasColumn( ORDERS, "id", "id", DataType.INTEGER_TYPE ) );
		categories.put( "City", new AliasColumn( ORDERS, "city", "city", DataType.STRING_TYPE ) );
		categories.put( "Amount", new AliasColumn( ORDERS, "amount", "amount", DataType.DOUBLE_TYPE ) );
		categories.put( "OrderDate", new AliasColumn( ORDERS, "date", "date", DataType.DATE_TYPE ) );
		return categories;
	}

	public static Map<String, IScriptExpression> computedCategories( )
	{
		Map<String, IScriptExpression> computed = new HashMap<String, IScriptExpression>( );
		// The computed category reads Amount through dataSetRow, so for an amount of 120.5 it
		// yields 241.0.
		computed.put( "Double", new ScriptExpression( "dataSetRow[\"Amount\"] * 2", DataType.DOUBLE_TYPE ) );
		return computed;
	}

	public static LinkedDataSetDesign ordersDesign( )
	{
		LinkedDataSetDesign design = new LinkedDataSetDesign( "linkedOrders" );
		design.setLinkedDataModeDefinition( DataMartExample.model( Arrays.<IAliasDataSetDefinition> asList( ORDERS ),
				Collections.<ILinkDefinition> emptyList( ) ) );
		design.setCategoryToAliasColumnMap( categories( ) );
		design.setCategoryToComputedColumnMap( computedCategories( ) );
		Map<String, String> columnToCategory = new HashMap<String, String>( );
		// The computed category Double is mapped here too, unlike in LinkedDataMartFixture.design,
		// which maps only the alias column categories.
		for ( String category : new String[]{"ID", "City", "Amount", "OrderDate", "Double"} )
			columnToCategory.put( category, category );
		design.setColumnToCategoryMap( columnToCategory );
		return design;
	}
}
