/*
 * Reads security assignment conditions in two ways: it lists the data set columns their rule
 * expressions reference, and it turns those rule expressions into query filters. A condition is
 * either a rule holding one script expression or a logic condition holding child conditions. Both
 * walks recurse through the children depth-first, so rules nested at any depth are reached. The
 * column lists feed LinkedDataModelUtil's expansion of assignments, and the filters are added to
 * the query by QueryModificationUtil.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import com.obvivio.birt.data.api.security.ISecurityCondition;
import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.api.security.SecurityLogicCondition;
import com.obvivio.birt.data.api.security.SecurityRuleCondition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;

public class SecurityAssignmentUtil
{
    private static final Logger logger = Logger.getLogger( SecurityAssignmentUtil.class.getName( ) );

    /**
     * Returns columns in first-seen order with duplicates dropped; a condition of any other type
     * adds nothing.
     */
    public static Set<String> findUsedColumns( SecurityAssignment assignment )
    {
        Set<String> columns = new LinkedHashSet<>( );

        analysisCondition( assignment.getSecurityCondition( ), columns );

        return columns;
    }

    /**
     * Dispatches on the condition type; a null condition or an unknown type matches neither branch
     * and is ignored.
     */
    private static void analysisCondition( ISecurityCondition condition,
            Set<String> columns )
    {
        if ( condition instanceof SecurityRuleCondition )
        {
            analysisRuleCondition( (SecurityRuleCondition) condition, columns );
        }
        else if ( condition instanceof SecurityLogicCondition )
        {
            analysisLogicalCondition( (SecurityLogicCondition) condition,
                    columns );
        }
    }

    /**
     * A rule whose expression cannot be parsed is logged and contributes no columns, so
     * assignments linked only through it are not found by the caller.
     */
    private static void analysisRuleCondition( SecurityRuleCondition rule,
            Set<String> columns )
    {
        try
        {
            List<String> usedColumns = ExpressionCompilerUtil.extractDataSetColumnExpression( rule.getExpression( ) );
            // Guards against a null list from the column extraction before merging.
            if ( usedColumns != null )
            {
                columns.addAll( usedColumns );
            }
        }
        catch ( DataException ex )
        {
            logger.log( Level.WARNING, "failed to compile the expression", ex );
        }
    }

    private static void analysisLogicalCondition( SecurityLogicCondition logicCondition,
            Set<String> columns )
    {
        List<ISecurityCondition> conditions = logicCondition.getConditions( );
        // A logic condition without a child list contributes nothing.
        if ( conditions != null )
        {
            for ( ISecurityCondition condition : conditions )
            {
                analysisCondition( condition, columns );
            }
        }
    }

    /**
     * Each non-blank rule expression of each assignment becomes its own filter, which passes a row
     * when the expression evaluates true. For example, an assignment whose logic condition holds
     * two rules yields two filters, each added to the query separately. Null or blank expressions
     * yield none.
     */
    public static Set<IFilterDefinition> generateFilters( Set<SecurityAssignment> assignments,
            String scopeId )
    {
        Set<IFilterDefinition> filters = new LinkedHashSet<>( );

        for ( SecurityAssignment assignment : assignments )
        {
            ISecurityCondition condition = assignment.getSecurityCondition( );
            List<IScriptExpression> expressions = getExpressions( condition );

            for ( IScriptExpression expr : expressions )
            {
                if ( expr == null )
                {
                    continue;
                }

                // Null text or text of only whitespace would give an empty filter, so it is
                // skipped.
                String exprText = expr.getText( );
                if ( exprText == null || exprText.trim( ).length( ) <= 0 )
                {
                    continue;
                }

                // Sets the scope on the assignment's own expression object, so it stays set after
                // this call.
                expr.setScopeId( scopeId );
                IBaseExpression cExpr = new ConditionalExpression( expr,
                        IConditionalExpression.OP_TRUE,
                        null,
                        null );

                filters.add( new FilterDefinition( cExpr ) );
            }
        }

        return filters;
    }

    /**
     * Flattens the condition tree into its rule expressions in depth-first order; a rule with no
     * expression contributes a null entry, which generateFilters skips.
     */
    private static List<IScriptExpression> getExpressions(
            ISecurityCondition condition )
    {
        List<IScriptExpression> exprs = new ArrayList<>( );
        getExpressions( condition, exprs );
        return exprs;
    }

    private static void getExpressions( ISecurityCondition condition,
            List<IScriptExpression> exprs )
    {
        if ( condition instanceof SecurityRuleCondition )
        {
            exprs.add( ( (SecurityRuleCondition) condition ).getExpression( ) );
        }
        else if ( condition instanceof SecurityLogicCondition )
        {
            List<ISecurityCondition> conditions = ( (SecurityLogicCondition) condition ).getConditions( );
            // Children are visited in list order, so the filters follow the order in which rules
            // appear in the tree.
            for ( int counter = 0; counter < conditions.size( ); counter++ )
            {
                ISecurityCondition securityCondition = conditions.get( counter );
                getExpressions( securityCondition, exprs );
            }
        }
    }
}
