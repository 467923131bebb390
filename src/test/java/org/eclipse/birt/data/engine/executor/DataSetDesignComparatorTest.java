/*
 * Checks when two data set designs would count as the same cache entry. Each pair is wrapped, with
 * one shared JDBC-type ODA source, into DataSourceAndDataSet keys, and the keys are compared with
 * equals. The helpers build three kinds of design: plain ODA designs, data-mart designs that take
 * a stored name and another design, and derived designs over named sources. This lets each kind's
 * equality rule be probed by changing one field at a time.
 */
package org.eclipse.birt.data.engine.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;

import example.DataMartExample.DataMartDataSet;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.junit.Test;

/**
 * Designs compared as the host compares the keys of its data set cache.
 */
public class DataSetDesignComparatorTest
{

	private static boolean sameCacheKey( IBaseDataSetDesign a, IBaseDataSetDesign b )
	{
		// Both keys share this one source object and the same null and false arguments, so any
		// inequality the test sees comes from the data set designs alone.
		OdaDataSourceDesign source = new OdaDataSourceDesign( "source" );
		source.setExtensionID( "org.eclipse.birt.report.data.oda.jdbc" );
		return DataSourceAndDataSet.newInstance( source, a, null, null, false )
				.equals( DataSourceAndDataSet.newInstance( source, b, null, null, false ) );
	}

	private static OdaDataSetDesign oda( String queryText )
	{
		OdaDataSetDesign design = new OdaDataSetDesign( "orders" );
		design.setDataSource( "db" );
		design.setExtensionID( "org.eclipse.birt.report.data.oda.jdbc" );
		design.setQueryText( queryText );
		return design;
	}

	private static DataMartDataSet dataMart( String storedName, IBaseDataSetDesign referenced )
	{
		return new DataMartDataSet( "orders", "mart", storedName, referenced );
	}

	private static DerivedDataSetDesign derived( String queryText, String... sources )
	{
		return new DerivedDataSetDesign( "joined", "joint", queryText, sources );
	}

	@Test
	public void designsAreEqualByTheirKindsRules( )
	{
		assertEquals( true, sameCacheKey( oda( "select * from orders" ), oda( "select * from orders" ) ) );
		assertEquals( false, sameCacheKey( oda( "select * from orders" ), oda( "select id from orders" ) ) );

		// For data-mart pairs, the next two checks change first the stored name and then only the
		// query text of the referenced design, and each change alone is expected to break
		// equality.
		assertEquals( true, sameCacheKey( dataMart( "orders", oda( "q" ) ), dataMart( "orders", oda( "q" ) ) ) );
		assertEquals( false, sameCacheKey( dataMart( "orders", oda( "q" ) ), dataMart( "orders2", oda( "q" ) ) ) );
		assertEquals( false, sameCacheKey( dataMart( "orders", oda( "q" ) ), dataMart( "orders", oda( "q2" ) ) ) );

		// Derived designs are expected to match only with the same query text and the same source
		// list: dropping source "b" or changing "q" to "q2" breaks equality.
		assertEquals( true, sameCacheKey( derived( "q", "a", "b" ), derived( "q", "a", "b" ) ) );
		assertEquals( false, sameCacheKey( derived( "q", "a", "b" ), derived( "q", "a" ) ) );
		assertEquals( false, sameCacheKey( derived( "q", "a" ), derived( "q2", "a" ) ) );
		// Designs of two kinds go straight to DataSetDesignComparator rather than through cache
		// keys. A derived design is expected not to match a data-mart design here, even though
		// both use query text "q".
		assertFalse( DataSetDesignComparator.isEqualDataSetDesign( derived( "q", "a" ), dataMart( "orders", oda( "q" ) ) ) );
	}
}
