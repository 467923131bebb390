package com.obvivio.birt.data.linkeddatamodel.api.query;

import java.util.List;

/**
 * A group of a table query. The interval constants have BIRT's values.
 */
public interface IGroupDefinition
{

	/**
	 * Same numbers as BIRT's interval constants, so they pass to BIRT unchanged; renumbering
	 * breaks that mapping.
	 */
	public static final int NO_INTERVAL = 0;
	public static final int YEAR_INTERVAL = 1;
	public static final int MONTH_INTERVAL = 2;
	public static final int QUARTER_INTERVAL = 3;
	public static final int WEEK_INTERVAL = 4;
	public static final int DAY_INTERVAL = 5;
	public static final int HOUR_INTERVAL = 6;
	public static final int MINUTE_INTERVAL = 7;
	public static final int SECOND_INTERVAL = 8;
	public static final int NUMERIC_INTERVAL = 99;
	public static final int STRING_PREFIX_INTERVAL = 100;

	/**
	 * @return the group key
	 */
	public IColumnMeta getColumn( );

	/**
	 * True where instances are ordered by ascending key.
	 */
	public boolean isAsc( );

	/**
	 * @return the filters on the group's aggregated values
	 */
	public List<IFilterDefinition> getFilters( );

	/**
	 * @return the sorts of the group's instances by aggregated values
	 */
	public List<ISortDefinition> getSorts( );
}
