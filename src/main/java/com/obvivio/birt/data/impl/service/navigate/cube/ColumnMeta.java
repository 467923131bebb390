package com.obvivio.birt.data.impl.service.navigate.cube;

/**
 * A column of a cube's fact table.
 */
public class ColumnMeta
{

	private String name;
	private Integer dataType;

	/**
	 * @param dataType
	 *            the BIRT data type, or null where it is unknown
	 */
	public ColumnMeta( String name, Integer dataType )
	{
		this.name = name;
		this.dataType = dataType;
	}

	public String getName( )
	{
		return name;
	}

	/**
	 * Null where the type is unknown, so check before unboxing it.
	 */
	public Integer getDataType( )
	{
		return dataType;
	}
}
