package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.List;

import org.eclipse.birt.core.data.DataType;

/**
 * The value of a column or an aggregation where a condition holds, and null elsewhere, so that
 * an aggregation over it skips the rows the condition leaves out. Without a target, it gives
 * true where the condition holds, for a count of rows.
 */
public class ConditionalFormula extends BaseFormula
{

	private IColumnMeta targetColumn;
	private IAggregationDefinition targetAggregation;
	private IFormula condition;

	/**
	 * @param condition
	 *            null for always
	 */
	public ConditionalFormula( IColumnMeta target, IFormula condition ) throws LinkedDataModelException
	{
		// The name is the target's name, plus " where " and the condition's name, for example
		// "sales where margin". Without a target the data type is BOOLEAN.
		super( name( target == null ? "rows" : target.getName( ), condition ),
				target == null ? DataType.BOOLEAN_TYPE : target.getDataType( ),
				referredColumns( target ),
				referredAggregations( target ) );
		// The aggregation target stays null here, so evaluate reads the column.
		this.targetColumn = target;
		this.condition = condition;
		addReferences( condition );
	}

	public ConditionalFormula( IAggregationDefinition target, IFormula condition )
			throws LinkedDataModelException
	{
		// The type follows the aggregation's target column, else DOUBLE, as for an aggregation
		// over another aggregation.
		super( name( target.getName( ), condition ),
				target.getTargetColumn( ) == null ? DataType.DOUBLE_TYPE : target.getTargetColumn( )
						.getDataType( ),
				referredColumns( ),
				referredAggregations( ) );
		this.targetAggregation = target;
		this.condition = condition;
		getReferredAggregation( ).add( target );
		addReferences( condition );
	}

	private static String name( String target, IFormula condition )
	{
		return condition == null ? target : target + " where " + condition.getName( );
	}

	private void addReferences( IFormula condition ) throws LinkedDataModelException
	{
		if ( condition == null )
			return;
		// addAll skips references already present, so one shared by target and condition is listed
		// once.
		addAll( getReferredColumn( ), condition.getReferredColumn( ) );
		addAll( getReferredAggregation( ), condition.getReferredAggregation( ) );
	}

	private static <T> void addAll( List<T> list, List<T> more )
	{
		for ( T item : more )
		{
			if ( !list.contains( item ) )
				list.add( item );
		}
	}

	public Object evaluate( ) throws LinkedDataModelException
	{
		// Only Boolean.TRUE passes; false, null or any other value gives null.
		if ( condition != null && !Boolean.TRUE.equals( evaluate( condition ) ) )
			return null;
		if ( targetAggregation != null )
			return getValueGetter( targetAggregation ).get( );
		return targetColumn == null ? Boolean.TRUE : valueOf( targetColumn );
	}
}
