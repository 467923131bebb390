/*
 * Checks how security assignments are found from the columns a query reads, turned into filters
 * and added to queries. It also checks how categories and data sets are traced through computed
 * columns. The first test builds a two-assignment model on the orders design and runs it through
 * findAssignmentsFromColumns, generateFilters and applySecurity in that order. The second test
 * builds a CategoryColumnUtil over a computed column that reads itself.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.api.security.ISecurityCondition;
import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.api.security.SecurityAssignment.SecurityScope;
import com.obvivio.birt.data.api.security.SecurityLogicCondition;
import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.api.security.SecurityRuleCondition;
import com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.junit.Test;

public class SecurityAssignmentsTest
{

	private static SecurityRuleCondition rule( String text )
	{
		return new SecurityRuleCondition( new ScriptExpression( text ) );
	}

	@Test
	public void rowRulesReachedByColumnsBecomeQueryFilters( ) throws BirtException
	{
		DataEngineFixture.startPlatform( );
		// Amount's rule reads City, whose category has a rule of its own that reads ID
		SecurityAssignment amountRule = new SecurityAssignment( SecurityScope.ROW, null, "Amount", rule( "dataSetRow[\"City\"] != 'Lyon'" ) );
		// The two-argument constructor puts an assignment on City whose condition joins two rules,
		// the second of which is blank.
		SecurityAssignment cityRule = new SecurityAssignment( "City",
				new SecurityLogicCondition( Arrays.<ISecurityCondition> asList( rule( "dataSetRow[\"ID\"] > 0" ), rule( " " ) ) ) );
		LinkedDataSetDesign design = LinkedModelFixture.ordersDesign( );
		design.setSecurityModel( new SecurityModel( Arrays.asList( amountRule, cityRule ) ) );
		design.setDataMartUrl( "mart://orders" );

		// Starting from Amount, the search reaches amountRule, then follows the City column that
		// rule reads to reach cityRule; the set keeps that order.
		Set<SecurityAssignment> reached = new LinkedDataModelUtil( design ).findAssignmentsFromColumns( Collections.singleton( "Amount" ) );
		assertEquals( Arrays.asList( amountRule, cityRule ), new ArrayList<SecurityAssignment>( reached ) );
		assertEquals( Collections.singleton( "City" ), SecurityAssignmentUtil.findUsedColumns( amountRule ) );
		// A SecurityModelUtil made with a null model finds no assignments.
		assertEquals( 0, new SecurityModelUtil( null ).findAssignmentsFromColumns( Collections.singleton( "Amount" ) ).size( ) );

		// one filter per rule that has text, each true where its rule holds
		List<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( SecurityAssignmentUtil.generateFilters( reached, "mart://orders" ) );
		assertEquals( 2, filters.size( ) );
		IConditionalExpression first = (IConditionalExpression) filters.get( 0 ).getExpression( );
		// Each filter is an OP_TRUE conditional on the rule's own script, so a row passes where
		// the rule evaluates to true. The data mart URL becomes the script's scope id.
		assertEquals( IConditionalExpression.OP_TRUE, first.getOperator( ) );
		assertEquals( "dataSetRow[\"City\"] != 'Lyon'", first.getExpression( ).getText( ) );
		assertEquals( "mart://orders", first.getExpression( ).getScopeId( ) );
		// an assignment with no condition adds no filter
		assertEquals( 0, SecurityAssignmentUtil.generateFilters( Collections.singleton( new SecurityAssignment( "City", null ) ), "mart://orders" ).size( ) );

		QueryDefinition table = new QueryDefinition( );
		table.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"Amount\"]" ) ) );
		// Both filters are added to a table query that binds Amount, and also to a cube query
		// whose SUM takes Amount as an argument, so binding arguments count as read columns.
		QueryModificationUtil.applySecurity( table, design );
		assertEquals( 2, table.getFilters( ).size( ) );
		CubeQueryDefinition cube = new CubeQueryDefinition( "cube" );
		Binding sum = new Binding( "sum" );
		sum.setAggrFunction( "SUM" );
		sum.addArgument( new ScriptExpression( "dataSetRow[\"Amount\"]" ) );
		cube.addBinding( sum );
		QueryModificationUtil.applySecurity( cube, design );
		assertEquals( 2, cube.getFilters( ).size( ) );

		QueryDefinition unreached = new QueryDefinition( );
		unreached.addBinding( new Binding( "id", new ScriptExpression( "dataSetRow[\"ID\"]" ) ) );
		// cityRule's condition reads ID, but no assignment is placed on ID, so a query reading
		// only ID reaches nothing and gets no filter.
		QueryModificationUtil.applySecurity( unreached, design );
		assertEquals( 0, unreached.getFilters( ).size( ) );
		try
		{
			// A subquery is refused with a BirtException; fail() runs only if no exception is
			// thrown.
			QueryModificationUtil.applySecurity( new SubqueryDefinition( "sub", table ), design );
			fail( );
		}
		catch ( BirtException expected )
		{
		}
	}

	@Test
	public void categoriesAndDataSetsAreFoundThroughComputedColumns( )
	{
		Map<String, IScriptExpression> computed = LinkedModelFixture.computedCategories( );
		// Loop reads both itself and Double, yet the lookups below still return.
		computed.put( "Loop", new ScriptExpression( "dataSetRow[\"Loop\"] + dataSetRow[\"Double\"]" ) );
		Map<String, String> categoryOf = new HashMap<String, String>( );
		categoryOf.put( "Amount", "Money" );
		categoryOf.put( "Double", "Derived" );
		CategoryColumnUtil util = new CategoryColumnUtil( LinkedModelFixture.categories( ), computed, categoryOf );

		// Loop's categories come out as Derived and then Money. findDataSets gives the single set
		// O for Loop and an empty set, not null, for a column it does not know.
		assertEquals( Arrays.asList( "Derived", "Money" ), new ArrayList<String>( util.findCategoriesFromExpr( "Loop" ) ) );
		assertEquals( Collections.singleton( "O" ), util.findDataSets( "Loop" ) );
		assertEquals( Collections.emptySet( ), util.findDataSets( "Unknown" ) );
		// Amount's category comes from the categoryOf map given to the constructor.
		assertEquals( "Money", util.findCategory( "Amount" ) );
	}
}
