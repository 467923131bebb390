package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;

/**
 * Asks for the columns of a data set rather than its rows: no row ACLs apply, and columns the
 * user may not see are left out instead of failing the query.
 */
public class DataSetMetaQuery extends QueryDefinition
{
}
