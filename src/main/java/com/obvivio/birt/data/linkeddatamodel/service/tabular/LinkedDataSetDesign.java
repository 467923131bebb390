/*
 * Holds the state behind ILinkedDataSetDesign, plus query plan data keyed by query. Besides the
 * interface's properties, it stores the query plan model, original data set names, and
 * per-query-ID optimized data models and category-to-alias maps. Setters keep the references they
 * are given, and getters return them as they are, so later changes made by a caller through a
 * returned map are visible here. The per-query maps are created on first use.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;

/**
 *  Implementation of ILinkedDataSetDesign.
 *  This class is a simple state-bean.
 */
public class LinkedDataSetDesign extends BaseDataSetDesign implements
		ILinkedDataSetDesign
{
	private ILinkedDataModelDefinition dataModel;
	private Map<String, IAliasColumnDefinition> categoryToAliasColumnMap;
	private String accessType;
	private String dataMartURL;
	private String dataObject;
	private String dataMartName;
	private String dataSource;
	/**
	 * Stays 0 until setDataMartVersion(int) is called.
	 */
	private int dataMartVersion;
	private Map<String, List<IScriptExpression>> paramMap;
	private List<String> originalDataSetNames;
	private Query queryModel;
	/**
	 * Optimized model per query ID; null until the first setOptimizedDataModel call.
	 */
	private Map<String, ILinkedDataModelDefinition> optimizedDataModel;
	/**
	 * Category-to-alias map per query ID; null until the first setOptmizedCategory2AliasMap call.
	 */
	private Map<String, Map<String, IAliasColumnDefinition>> optimizedCategory2AliasMap;
	private Map<String, String> columnToCategoryMap;
	private Map<String, IScriptExpression> categoryToComputedColumnMap;
	private SecurityModel securityModel;

	/**
	 * Constructor.
	 * 
	 * @param name 
	 */
	public LinkedDataSetDesign( String name )
	{
		super( name );
	}

	public ILinkedDataModelDefinition getLinkedDataModelDefinition( )
	{
		return this.dataModel;
	}

	public void setLinkedDataModeDefinition(
			ILinkedDataModelDefinition dataModel )
	{
		this.dataModel = dataModel;
	}

	public String getAccessType( )
	{
		return this.accessType;
	}

	public void setAccessType( String accessType )
	{
		this.accessType = accessType;
	}

	public String getDataMartURL( )
	{
		return this.dataMartURL;
	}

	public void setDataMartUrl( String dataMartURL )
	{
		this.dataMartURL = dataMartURL;
	}

	public String getDataObject( )
	{
		return this.dataObject;
	}

	public void setDataObject( String dataObject )
	{
		this.dataObject = dataObject;
	}

	public String getDataMartName( )
	{
		return this.dataMartName;
	}

	public void setDataMartName( String dataMartName )
	{
		this.dataMartName = dataMartName;
	}
	
	public void setDataMartVersion( int dataMartVersion )
	{
		this.dataMartVersion = dataMartVersion;
	}
	
	/**
	 * The no-argument form returns the stored version rather than setting it.
	 */
	public int setDataMartVersion( )
	{
		return this.dataMartVersion;
	}

	public Map<String, IAliasColumnDefinition> getCategoryToAliasColumMap( )
	{
		return this.categoryToAliasColumnMap;
	}

	public void setCategoryToAliasColumnMap(
			Map<String, IAliasColumnDefinition> categoryToAliasColumnMap )
	{
		this.categoryToAliasColumnMap = categoryToAliasColumnMap;
	}

	public String getDataSource( )
	{
		return this.dataSource;
	}

	public void setDataSource( String dataSource )
	{
		this.dataSource = dataSource;
	}
	
	public void setDataMartParameters(
			Map<String, List<IScriptExpression>> paramMap )
	{
		this.paramMap = paramMap;
	}
	
	public Map<String, List<IScriptExpression>> getDataMartParameters( )
	{
		return paramMap;
	}
	

	public void setCategoryToComputedColumnMap(
			Map<String, IScriptExpression> map )
	{
		this.categoryToComputedColumnMap = map;
	}

	public Map<String, IScriptExpression> getCategoryToComputedColumnMap( )
	{
		return this.categoryToComputedColumnMap;
	}
	
	public void setColumnToCategoryMap(
			Map<String, String> columnToCategoryMap )
	{
		this.columnToCategoryMap = columnToCategoryMap;
	}
	
	public Map<String, String> getColumnToCategoryMap( )
	{
		return this.columnToCategoryMap;
	}

	public Query getQueryPlanModel( )
	{
		return this.queryModel;
	}
	
	public void setQueryPlanModel( Query queryModel )
	{
		this.queryModel = queryModel;
	}
	
	public List<String> getOriginalDataSets( )
	{
		return this.originalDataSetNames;
	}

	public void setOriginalDataSets( List<String> originalNames )
	{
		this.originalDataSetNames = originalNames;
	}
	
	/**
	 * Setting the same query ID again replaces the earlier model; after setting q1 to m,
	 * getOptimizedDataModel("q1") gives m and getOptimizedDataModel("q2") gives null.
	 */
	public void setOptimizedDataModel( String queryID,
			ILinkedDataModelDefinition optimizedDataModel )
	{
		if( this.optimizedDataModel ==null )
			this.optimizedDataModel = new HashMap<String, ILinkedDataModelDefinition>( );
		this.optimizedDataModel.put( queryID, optimizedDataModel );
	}
	
	/**
	 * Returns null both when no model was ever stored and when the query ID has no entry.
	 */
	public ILinkedDataModelDefinition getOptimizedDataModel( String queryID )
	{
		if( this.optimizedDataModel == null )
			return null;
		return this.optimizedDataModel.get(  queryID );
	}
	
	/**
	 * Creates the outer map on first call, then stores or replaces the map for this query ID.
	 */
	public void setOptmizedCategory2AliasMap(
			String queryID,
			Map<String, IAliasColumnDefinition> map )
	{
		if( this.optimizedCategory2AliasMap == null )
			this.optimizedCategory2AliasMap = new HashMap<String, Map<String, IAliasColumnDefinition>>( );
		this.optimizedCategory2AliasMap.put( queryID, map );
	}
	
	/**
	 * Returns null if nothing was stored yet or the ID is unknown.
	 */
	public Map<String, IAliasColumnDefinition> getOptimizedCategory2AliasMap(
			String queryID )
	{
		if( this.optimizedCategory2AliasMap == null )
			return null;
		return this.optimizedCategory2AliasMap.get( queryID );
	}

	public void setSecurityModel( SecurityModel securityModel )
	{
		this.securityModel = securityModel;
	}

	public SecurityModel getSecurityModel( )
	{
		return this.securityModel;
	}
}
