/*
 * Decides whether a new data set design matches an old one, returning true on the first proof of
 * identity and false on the first difference found. ODA designs are first checked on the query
 * objects their visitors expose. Pairs that get past that check go through the shared base
 * comparison. Data mart pairs then recurse into their referenced designs, derived pairs compare
 * extension, query text and source names, and all other pairs fall through to the final host
 * comparison.
 */
package org.eclipse.birt.data.engine.executor;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;
import com.obvivio.birt.data.api.queryplan.model.Query;

import java.util.Arrays;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.impl.IQueryContextVisitor;
import org.eclipse.birt.data.engine.impl.QueryContextVisitorUtil;

public class DataSetDesignComparator {

	public static boolean isEqualDataSetDesign( IBaseDataSetDesign oldDataSet,
			IBaseDataSetDesign newDataSet )
	{
		// The same reference, including both being null, returns true before any later check runs.
		if ( oldDataSet == newDataSet )
			return true;

		if ( oldDataSet instanceof OdaDataSetDesign
				&& newDataSet instanceof OdaDataSetDesign )
		{
			IQueryContextVisitor oldQueryContextVisitor = (IQueryContextVisitor) ( (OdaDataSetDesign) oldDataSet ).getQueryContextVisitor( );
			IQueryContextVisitor newQueryContextVisitor = (IQueryContextVisitor) ( (OdaDataSetDesign) newDataSet ).getQueryContextVisitor( );
			
			// A visitor on only one side counts as a difference; with no visitor on either side
			// the query check is skipped.
			if ( oldQueryContextVisitor == null && newQueryContextVisitor != null )
				return false;
			if ( oldQueryContextVisitor != null && newQueryContextVisitor == null )
				return false;
			if ( oldQueryContextVisitor != null && newQueryContextVisitor != null )
			{
				Object oldQueryObject = QueryContextVisitorUtil.getVisitorQuery( oldQueryContextVisitor );
				Object newQueryObject = QueryContextVisitorUtil.getVisitorQuery( newQueryContextVisitor );
	
				// Queries of any other type, or a mix of types, are not compared here and leave
				// the decision to the later checks.
				if ( oldQueryObject instanceof Query
						&& newQueryObject instanceof Query )
					if ( !( (Query) oldQueryObject ).equals( (Query) newQueryObject ) )
						return false;
			}
		}
		if ( !OSDataSetDesignComparator.isEqualBaseDataSetDesign( oldDataSet,
				newDataSet ) )
			return false;
		
		// if it is a data mart dataset, check if its referenced dataset is same with
		// newDataSet's referenced dataset.
		if ( oldDataSet instanceof IDataMartDataSetDesign  && newDataSet instanceof IDataMartDataSetDesign )
		{
			IDataMartDataSetDesign dmDataSet = (IDataMartDataSetDesign) oldDataSet;
			IDataMartDataSetDesign newDmDataSet = (IDataMartDataSetDesign) newDataSet;
			if ( !ComparatorUtil.isEqualString( dmDataSet.getDataMartDataSetName( ),
					newDmDataSet.getDataMartDataSetName( ) ) )
				return false;
			// The recursion runs the whole comparison on the referenced designs, which may
			// themselves be data marts or ODA designs.
			if ( !isEqualDataSetDesign( dmDataSet.getReferencedDataSet( ),
					newDmDataSet.getReferencedDataSet( ) ) )
				return false;
			// Compared separately from the recursive call, because a match in the OS comparison
			// there can return true without reaching this check.
			if ( !ComparatorUtil.isEqualString( dmDataSet.getReferencedDataSet( )
					.getDataSourceName( ),
					newDmDataSet.getReferencedDataSet( )
							.getDataSourceName( ) ) )
				return false;
			return true;
		}
		if ( oldDataSet instanceof DerivedDataSetDesign
				&& newDataSet instanceof DerivedDataSetDesign )
		{
			DerivedDataSetDesign dmDataSet = (DerivedDataSetDesign) oldDataSet;
			DerivedDataSetDesign newDmDataSet = (DerivedDataSetDesign) newDataSet;
			
			// Source names are compared in order with deepEquals, so the same names in another
			// order count as different; this branch never reaches the host comparison below.
			if( ComparatorUtil.isEqualString( dmDataSet.getExtensionID( ), newDmDataSet.getExtensionID( ) ) &&
					ComparatorUtil.isEqualString(dmDataSet.getQueryText( ), newDmDataSet.getQueryText( )) &&
					( Arrays.deepEquals( dmDataSet.getSourceDataSetNames( ), newDmDataSet.getSourceDataSetNames( ))) )
				return true;
			else 
				return false;
		}
		// The host's comparison, which finds designs of kinds it does not know equal.
		return OSDataSetDesignComparator.isEqualOSDataSetDesign( oldDataSet, newDataSet );
	}
}
