package com.obvivio.birt.data.api;

import com.obvivio.birt.data.util.ColumnOrExpressionVariable;

import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;

/**
 * A filter that can turn itself into an ODA filter expression, so push-down hands it to the
 * driver.
 */
public interface IOptimizableFilterDefinition extends IFilterDefinition
{

	/**
	 * Who can evaluate a filter: BIRT only, the driver only, or both.
	 */
	enum FilterDefinitionType
	{
		/**
		 * BIRT_SUPPORT_ONLY means BIRT alone evaluates the filter. EXTENSION_SUPPORT_ONLY means
		 * only the driver does. EXPR_MAPPING_SUPPORTED means both can, since the filter maps to an
		 * ODA expression.
		 */
		BIRT_SUPPORT_ONLY, EXTENSION_SUPPORT_ONLY, EXPR_MAPPING_SUPPORTED
	}

	/**
	 * Marks a query filter as one push-down tries to hand to the driver.
	 */
	void setNeedPushDown( boolean needPushDown );

	/**
	 * The filter as an ODA filter expression over the given columns, or null if it cannot be
	 * converted. filterPlaceHolder is false for a data set filter, true for a query filter.
	 */
	FilterExpression getOptimizedFilterExpression( String dataSourceId,
			String dataSetExtensionId, String declaringExtensionId,
			Map<String, ColumnOrExpressionVariable> validColumns,
			Map<String, ColumnOrExpressionVariable> bindingColumns,
			ValidationContext validationContext, DataEngineContext context,
			boolean filterPlaceHolder ) throws BirtException, OdaException;

	/**
	 * Who can evaluate the filter for the data set type; note the order of the ids.
	 */
	FilterDefinitionType getFilterType( String dataSetExtensionId, String dataSourceId );
}
