/*
 * Tests DataSetRowExprUtil, which finds the dataSetRow columns an expression uses and follows row
 * and data references into a bindings map. The constructor fills that map with script bindings
 * that refer to each other, one that refers to itself, an aggregation with an argument and a
 * filter, and a DataSetRow under "c". A time part such as year, quarter or week-of-year after a
 * column becomes that column's decorator, and an unknown part leaves no decorator.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.junit.Test;

/**
 * dataSetRow references found in expressions, directly and through bindings.
 */
public class DataSetRowExprUtilTest
{

	/**
	 * Binding names mapped to Binding objects or, for c, directly to a DataSetRow.
	 */
	private Map<String, Object> bindings = new HashMap<String, Object>( );

	private static ScriptExpression expr( String text )
	{
		return new ScriptExpression( text );
	}

	private static DataSetRow ref( String name, ColumnDecorator decorator )
	{
		return new DataSetRow( name, decorator );
	}

	/**
	 * A null text gives a binding with no expression, used for the aggregation total, whose column
	 * comes from an added argument.
	 */
	private void bind( String name, String text, String aggrFunction ) throws DataException
	{
		Binding binding = new Binding( name, text == null ? null : expr( text ) );
		binding.setAggrFunction( aggrFunction );
		bindings.put( name, binding );
	}

	public DataSetRowExprUtilTest( ) throws DataException
	{
		bind( "a", "dataSetRow[\"A\"] + row.b", null );
		bind( "b", "dataSetRow.B", null );
		bind( "viaB", "row[\"b\"]", null );
		// cycle refers to itself, and the first test still expects it to yield E, so the search
		// must end on a binding it has already seen.
		bind( "cycle", "row[\"cycle\"] + dataSetRow[\"E\"]", null );
		bind( "total", null, "SUM" );
		( (Binding) bindings.get( "total" ) ).addArgument( expr( "dataSetRow[\"G\"]" ) );
		( (Binding) bindings.get( "total" ) ).setFilter( expr( "dataSetRow[\"H\"] > 0" ) );
		// c holds a DataSetRow directly, so data["c"] and row.c resolve to column C without
		// parsing any text.
		bindings.put( "c", ref( "C", null ) );
	}

	@Test
	public void referencesThroughBindingsAndTimeParts( ) throws DataException
	{
		// row["a"] gives A, and B through row.b; data["c"] gives C; row.missing adds nothing; D
		// carries YEAR; F's unknown part leaves no decorator; cycle adds E.
		assertEquals( new HashSet<DataSetRow>( Arrays.asList( ref( "A", null ),
				ref( "B", null ),
				ref( "C", null ),
				ref( "D", ColumnDecorator.YEAR ),
				ref( "E", null ),
				ref( "F", null ) ) ),
				DataSetRowExprUtil.getReferencedDataSetRow( expr( "row[\"a\"] + data[\"c\"] + row.missing"
						+ " + dataSetRow[\"D\"][\"year\"] + dataSetRow[\"F\"][\"unknown\"] + row[\"cycle\"]" ),
						bindings ) );
		// An aggregation contributes the columns of its argument, G, and of its filter, H.
		assertEquals( new HashSet<DataSetRow>( Arrays.asList( ref( "G", null ), ref( "H", null ) ) ),
				DataSetRowExprUtil.getReferencedDataSetRow( expr( "row[\"total\"]" ), bindings ) );
		// An IN condition adds the columns of its operand and of each value: here X with
		// WEEKOFYEAR, and B through row["b"].
		IBaseExpression in = new ConditionalExpression( "dataSetRow[\"X\"][\"week-of-year\"]",
				IConditionalExpression.OP_IN,
				Arrays.asList( "row[\"b\"]", "3" ) );
		assertEquals( new HashSet<DataSetRow>( Arrays.asList( ref( "X", ColumnDecorator.WEEKOFYEAR ),
				ref( "B", null ) ) ), DataSetRowExprUtil.getReferencedDataSetRow( in, bindings ) );
	}

	@Test
	public void directReferenceIsTheWholeExpression( ) throws DataException
	{
		// A direct reference is found only when the whole expression is one column, either itself
		// or through a chain of bindings such as viaB to b to B. An aggregation, a binding that
		// adds to a column, and arithmetic on a column all give null.
		assertEquals( ref( "D", ColumnDecorator.QUARTER ),
				DataSetRowExprUtil.getDirectReferencedDataSetRow( expr( "dataSetRow[\"D\"][\"quarter\"]" ), null ) );
		assertEquals( ref( "B", null ),
				DataSetRowExprUtil.getDirectReferencedDataSetRow( expr( "row[\"viaB\"]" ), bindings ) );
		assertEquals( ref( "C", null ),
				DataSetRowExprUtil.getDirectReferencedDataSetRow( expr( "row.c" ), bindings ) );
		assertNull( DataSetRowExprUtil.getDirectReferencedDataSetRow( expr( "row[\"total\"]" ), bindings ) );
		assertNull( DataSetRowExprUtil.getDirectReferencedDataSetRow( expr( "row[\"a\"]" ), bindings ) );
		assertNull( DataSetRowExprUtil.getDirectReferencedDataSetRow( expr( "dataSetRow[\"A\"] + 1" ), bindings ) );
	}

	@Test
	public void referenceNotInAggregation( ) throws DataException
	{
		// Columns used only inside an aggregation do not count, whether through the total binding
		// or a Total.sum call. Dividing by viaB, or by a bare dataSetRow.A, does count.
		assertFalse( DataSetRowExprUtil.referToDataSetRowThatIsNotInAggr( expr( "row[\"total\"] * 2" ), bindings ) );
		assertFalse( DataSetRowExprUtil.referToDataSetRowThatIsNotInAggr( expr( "Total.sum( row[\"b\"] )" ), bindings ) );
		assertTrue( DataSetRowExprUtil.referToDataSetRowThatIsNotInAggr( expr( "row[\"total\"] / row[\"viaB\"]" ), bindings ) );
		assertTrue( DataSetRowExprUtil.referToDataSetRowThatIsNotInAggr( expr( "Total.sum( dataSetRow.A ) / dataSetRow.A" ), null ) );
	}

	@Test
	public void nullAndEmptyInputs( ) throws DataException
	{
		// A null expression, and a row reference with no bindings map to resolve it, both give an
		// empty set.
		assertTrue( DataSetRowExprUtil.getReferencedDataSetRow( null, null ).isEmpty( ) );
		assertTrue( DataSetRowExprUtil.getReferencedDataSetRow( expr( "row[\"a\"] + 1" ), null ).isEmpty( ) );
		// A script with null text has no direct reference, and a null expression refers to nothing
		// outside an aggregation.
		assertNull( DataSetRowExprUtil.getDirectReferencedDataSetRow( expr( null ), null ) );
		assertFalse( DataSetRowExprUtil.referToDataSetRowThatIsNotInAggr( null, bindings ) );
	}

	@Test( expected = DataException.class )
	public void unparsableTextThrows( ) throws DataException
	{
		// Text that does not parse throws a DataException instead of returning an empty set.
		DataSetRowExprUtil.getReferencedDataSetRow( expr( "dataSetRow[\"A\" +" ), null );
	}
}
