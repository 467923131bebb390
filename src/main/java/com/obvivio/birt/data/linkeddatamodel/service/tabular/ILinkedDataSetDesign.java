/*
 * Declares the data set design for a linked data model. It extends the base BIRT data set design
 * with accessors for the model definition, access type, data mart URL, name and version, data
 * object, data source, category maps, data mart parameters, computed columns and security model.
 * Callers fill it through the setters before the design is used. The data mart version is only
 * settable through this interface.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * LinkedDataSetDesign service interface.
 */
public interface ILinkedDataSetDesign extends IBaseDataSetDesign
{
	public ILinkedDataModelDefinition getLinkedDataModelDefinition( );

	public void setLinkedDataModeDefinition(
			ILinkedDataModelDefinition dataModel );
	
	public String getAccessType( );
	
	public void setAccessType( String accessType );

	public String getDataMartURL( );

	public void setDataMartUrl( String dataMartURL );

	public String getDataObject( );

	public void setDataObject( String dataObject );

	public String getDataMartName( );

	public void setDataMartName( String datamartName );
	
	public void setDataMartVersion( int dataMartVersion );
	
	public void setDataSource( String dataSource );
	
	public String getDataSource( );
	
	/**
	 * Maps each category key to its alias column definition; getCategoryToAliasColumMap returns
	 * it.
	 */
	public void setCategoryToAliasColumnMap(
			Map<String, IAliasColumnDefinition> categoryToAliasColumnMap );
	
	public void setColumnToCategoryMap(
			Map<String, String> columnToCategoryMap );
	
	public Map<String, String> getColumnToCategoryMap( );
	
	public Map<String, IAliasColumnDefinition> getCategoryToAliasColumMap( );
	
	/**
	 * Each parameter key holds a list of expressions, so one key can carry several values.
	 */
	public void setDataMartParameters(
			Map<String, List<IScriptExpression>> paramMap );
	
	public Map<String, List<IScriptExpression>> getDataMartParameters( );
	
	public void setCategoryToComputedColumnMap(
			Map<String, IScriptExpression> categoryToComputedColumnMap );
	
	public Map<String, IScriptExpression> getCategoryToComputedColumnMap( );
	
	public void setSecurityModel( SecurityModel securityModel );

	public SecurityModel getSecurityModel( );
	
}
