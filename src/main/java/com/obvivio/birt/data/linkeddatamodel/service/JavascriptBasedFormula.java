package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Javascript based formula. Based on Mozilla rhino script engine.
 *
 */

public class JavascriptBasedFormula extends BaseFormula
{
	/**
	 * compiled formula
	 */
	private Script compiled;
	
	/** 
	 * Javascript execution context 
	 */
	private Context cx;
	
	/**
	 * scope bound to this formula
	 */
	private Scriptable scope;
	
	/**
	 * data object used to hold connection to value getters
	 */
	private Column column;
	
	/**
	 * data object used to hold connection to Data
	 */
	private Data data;
	
	
	/**
	 * hasUserACL() returns true when there is no data context or no in-document ACLs. It returns
	 * false when called with no argument. Otherwise it returns true if any user ACL equals the
	 * argument, or any element of an array argument, ignoring case. For example, ACLs ["Sales"]
	 * with hasUserACL("SALES") gives true.
	 */
	private static final String SCRIPT_HAS_USER_ACL = 
		"function () {"+
		"    var dataContext = reportContext && reportContext.getAppContext() && reportContext.getAppContext().get(\"com.obvivio.birt.data.api.IDataContext\");"+
		"    if (dataContext == null) {"+
		"        return true;"+
		"    }"+
		"    var userAcls = dataContext && dataContext.getSecurity() && dataContext.getSecurity().getInDocumentAclsAsArray( ); " +
		"    if (userAcls == null) {"+
		"        return true;"+
		"    }"+
		"    if (arguments.length == 0) {"+
		"        return false;"+
		"    }"+
		"    var arg = arguments[0];"+
		"    if (arg.constructor == Array) {"+
		"        return userAcls.some(function(v) {"+
		"            for (var i in arg) {"+
		"                if (v.toUpperCase() == String(arg[i]).toUpperCase()) {"+
		"                    return true;"+
		"                }"+
		"            }"+
		"            return false;"+
		"        });"+
		"    }"+
		"    else {"+
		"        return userAcls.some(function(v) {"+
		"            return v.toUpperCase() == String(arg).toUpperCase();"+
		"        });" +
		"    }" +
		"    return false;"+
		"}";
		

	/**
	 * @param context the javascript execution context
	 * @param expression the javascript expression to be evaluated
	 * @param referredColumn the columns referred. A column could be used 
	 * only if the value getter bound to that column can not be null. 
	 * @param referredAggregation The aggregations used in the expression
	 * @param binding2AggrOrColumn the mapping from name to a grouping level or 
	 * a column from another data set. Similar to data binding or joined column
	 * in data designer. The name severes as the javascript element name.
	 * @throws LinkedDataModelException 
	 * 
	 */
	public JavascriptBasedFormula( 	
			String name,
			int dataType,
			String expression, 
			Context context, 
			Scriptable parentScope,
			List<IColumnMeta> referredColumn,
			List<IAggregationDefinition> referredAggregation,
			Map<String, Map<String, Set<String>>> dataSet2Column2Category,// category tag to columns or joined columns
			Map<String, Object> binding2AggrOrColumn, 
			Scriptable outer,
			Map<String, IFormula> computedColumnToFormula
			) throws LinkedDataModelException
	{
		// The superclass receives the referred columns with each formula column replaced by that
		// formula's own referred columns.
		super( name, dataType, 
				getRealReferredColumn( referredColumn ),
				referredAggregation );
		// parentScope serves as both parent and prototype, so names not defined here, such as
		// reportContext, resolve there. The names put below exist only on this scope.
		this.scope = context.newObject( parentScope );
		this.scope.setParentScope( parentScope );
		this.scope.setPrototype( parentScope );
		this.data = new Data( binding2AggrOrColumn, this, outer );
		// "data" and "row" are the same object, so both names reach the same bindings.
		this.scope.put( "data", scope, data );
		this.scope.put( "row", scope, data );
		this.column = new Column( this, dataSet2Column2Category, computedColumnToFormula );
		this.scope.put( "dataSetRow", scope, column );
		this.scope.put( "hasUserACL", scope, context.compileFunction( scope, SCRIPT_HAS_USER_ACL, name, 0, null ));
		this.cx = context;
		// The expression is compiled once here. evaluate runs it repeatedly with this Context and
		// scope.
		this.compiled = context.compileString(  expression, name, 0, null );
	}
	
	/**
	 * The getter is passed to the base class, to formulas behind dataSetRow categories and to
	 * formulas behind data bindings, so nested formulas read the same sources.
	 */
	public void setValueGetter(IColumnMeta meta, IValueGetter getter) throws LinkedDataModelException 
	{
		super.setValueGetter( meta, getter );
		this.column.setValueGetter( meta, getter );
		this.data.setValueGetter( meta, getter );
	}
	
	/**
	 * Collects the referred columns. A referred formula column is replaced
	 * by the columns its formula refers to.
	 * 
	 */
	private static List<IColumnMeta> getRealReferredColumn( 
			List<IColumnMeta> referredColumn ) throws LinkedDataModelException
	{
		// Only one level is expanded, and duplicates are kept. For example, [A, F] where F refers
		// to [B, C] gives [A, B, C].
		List<IColumnMeta> result = new ArrayList<IColumnMeta>();
		Iterator<IColumnMeta> it = referredColumn.iterator( );
		while( it.hasNext( ) )
		{
			IColumnMeta meta = it.next( );
			if ( meta.getDecorateType( ) == ColumnDecorator.FORMULA
					|| meta.getDecorateType( ) == ColumnDecorator.PERSIST_FORMULA )
			{
				ColumnMeta cMeta = (ColumnMeta) meta;
				result.addAll( cMeta.getFormula( ).getReferredColumn( ) );
			}
			else 
			{
				result.add( meta );
			}
		}
		return result;
	}
	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IFormula#evaluate()
	 */
	public Object evaluate( ) throws LinkedDataModelException 
	{
		// Script errors propagate as Rhino runtime exceptions. Only failures in converting to the
		// declared data type are wrapped.
		Object result = this.compiled.exec( cx, scope );
		try
		{
			return DataTypeUtil.convert( result, getDataType( ) );
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}
	
	/**
	 * This class is used as the Javascript proxy for data. 
	 * A binding name resolves to the value of the aggregation
	 * or column bound to it.
	 *
	 */
	private class Data extends ScriptableObject
	{
		/**
		 * all aggregations(in certain phase) that could be accessed from javascript  
		 */
		private Map<String, Object> bindings;
		
		/**
		 * formula contains the data object
		 */
		private IFormula formula;
		
		/**
		 * outer scriptable for dynamic join
		 */
		private Scriptable outer;
		
		/**
		 * formulas that is referred by this data
		 */
		private Set<IFormula> referredFormula;

		/**
		 * @param bindings
		 * @param referringFormula
		 * @param outer
		 */
		public Data(Map<String, Object> bindings, IFormula referringFormula, Scriptable outer)
		{
			this.bindings = bindings;
			this.formula = referringFormula;
			this.outer = outer;
			this.referredFormula = new HashSet<IFormula>();
			// The formulas behind column bindings are collected so setValueGetter can forward
			// getters to them. Aggregation bindings contribute none.
			for ( Object o : this.bindings.values( ) )
			{
				if ( o instanceof ColumnMeta )
				{
					ColumnMeta cm = (ColumnMeta) o;
					if ( cm.getFormula( ) != null )
						this.referredFormula.add( cm.getFormula( ) );
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
		 */
		public Object get( String name, Scriptable scriptable )
		{
			// A bound name wins. "_outer" applies only when no binding uses that name. An unknown
			// name raises a script error instead of returning undefined.
			Object o = bindings.get( name );
			try
			{
				// outer
				if ( o == null && "_outer".equals( name ) )
				{
					return this.outer;
				}
				if ( o == null )
				{
					throw Context.throwAsScriptRuntimeEx( new IllegalArgumentException( "Binding name or property [" //$NON-NLS-1$
							+ name + "] either does not exist, or not supported." ) ); //$NON-NLS-1$
				}
				if ( o instanceof IAggregationDefinition )
				{
					return this.formula.getValueGetter( (IAggregationDefinition) o ).get( );
				}
				ColumnMeta cm = (ColumnMeta) o;
				// Only FORMULA columns are evaluated on the spot; PERSIST_FORMULA and other
				// columns are read through a getter. This formula's getters for every referred
				// aggregation and column are copied into the nested formula first. The nested
				// formula must therefore need no getter this formula lacks.
				if ( cm.getDecorateType( ) == ColumnDecorator.FORMULA )
				{
					for ( IAggregationDefinition aggr : this.formula.getReferredAggregation( ) )
					{
						cm.getFormula( )
								.setValueGetter( aggr,
										this.formula.getValueGetter( aggr ) );
					}
					for ( IColumnMeta meta : this.formula.getReferredColumn( ) )
					{
						cm.getFormula( )
								.setValueGetter( meta,
										this.formula.getValueGetter( meta ) );
					}
					return cm.getFormula( ).evaluate( );
				}
				return this.formula.getValueGetter( (IColumnMeta) o ).get( );
			}
			catch ( LinkedDataModelException e )
			{
				throw Context.throwAsScriptRuntimeEx( e );
			}
		}
		
		/* (non-Javadoc)
		 * @see org.mozilla.javascript.ScriptableObject#getClassName()
		 */
		public String getClassName( )
		{
			return Data.class.getName( );
		}
		
		/**
		 * @param meta
		 * @param getter
		 * @throws LinkedDataModelException
		 */
		public void setValueGetter( IColumnMeta meta, IValueGetter getter ) throws LinkedDataModelException
		{
			// Only nested formulas receive the getter. This object reads through the owning
			// formula.
			for ( IFormula o : this.referredFormula )
			{
				o.setValueGetter( meta, getter );
			}
		}
	}

	/**
	 * This class is used to reference current row in javascript scripts.
	 * 
	 */
	private class Column extends ScriptableObject
	{
		/**
		 * map from category tag to columns
		 */
		private Map<String, Object> category2Scriptable;

		private IFormula formula;
		
		/**
		 * @param referringFormula
		 * @param dataSet2Column2Category
		 * @param categoryToFormula
		 * @throws LinkedDataModelException
		 */
		public Column( IFormula referringFormula,
				Map<String, Map<String, Set<String>>> dataSet2Column2Category,
				Map<String, IFormula> categoryToFormula
			) throws LinkedDataModelException
		{
			// The map starts with the computed columns keyed by category. Each referred column is
			// then added under every category its data set assigns to it.
			this.formula = referringFormula;
			this.category2Scriptable = new HashMap<String, Object>();
			this.category2Scriptable.putAll( categoryToFormula );
			for ( IColumnMeta meta : referringFormula.getReferredColumn( ) )
			{
				// the computed columns has been handled in categoryToFormula,
				// here we only care about direct bindings.
				Map<String, Set<String>> column2Category = dataSet2Column2Category.get( meta.getDataSet().getName() );
				if ( column2Category == null )
				{
					// unregistered column
					continue;
				}
				// Every referred column of a data set that has a category map must have an entry
				// in that map.
				Iterator<String> categoryIterator = column2Category.get( meta.getName() ).iterator();
				while ( categoryIterator.hasNext( ) )
				{
					String category = categoryIterator.next( );
					// If the category is already taken, an existing TimeDecorator gains this
					// column under its decorator value. A plain existing column is merged with this
					// column into a new TimeDecorator only when this column is time-decorated.
					// Otherwise, as for a computed column's formula, the first entry stays.
					if ( this.category2Scriptable.containsKey( category ) )
					{
						Object o = this.category2Scriptable.get( category );
						if ( o instanceof TimeDecorator )
						{
							TimeDecorator time = (TimeDecorator) o;
							time.register( meta.getDecorateType( ).getValue( ), meta );
							continue;
						}
						if ( meta.getDecorateType( ) == ColumnDecorator.JOINED
								|| meta.getDecorateType( ) == ColumnDecorator.PERSIST_FORMULA
								|| meta.getDecorateType( ) == ColumnDecorator.FORMULA
								|| meta.getDecorateType( ) == ColumnDecorator.NONE
								|| o instanceof IFormula )
							continue;
						TimeDecorator time = new TimeDecorator( referringFormula );
						time.register( meta.getDecorateType( ).getValue( ),
								meta );
						time.register( ( (IColumnMeta) o ).getDecorateType( )
								.getValue( ),
								(IColumnMeta) o );
						this.category2Scriptable.put( category, time );
						continue;
					}
					IColumnMeta original = meta;
					// For a joined column, the decision is based on the column it points to in the
					// joined data set. If that column is a formula or undecorated, the joined
					// column itself is stored.
					if ( meta.getDecorateType( ) == ColumnDecorator.JOINED )
					{
						IColumnMeta joinedMeta = ((ColumnMeta )meta).getColumnInJoinedDataSet( );
						// only deal with the first level joined column, such a tag will not correspond to 
						// persisted formula or a joined column. also if the column in joined data set is 
						// a computed column, then the original column is registered.
						if ( joinedMeta.getDecorateType( ) == ColumnDecorator.PERSIST_FORMULA
								|| joinedMeta.getDecorateType( ) == ColumnDecorator.FORMULA 
								|| joinedMeta.getDecorateType( ) == ColumnDecorator.NONE )
						{
							this.category2Scriptable.put( category, meta );
							continue;
						}
						meta = joinedMeta;
						
					}
					if ( meta.getDecorateType( ) == ColumnDecorator.PERSIST_FORMULA
							|| meta.getDecorateType( ) == ColumnDecorator.FORMULA
							|| meta.getDecorateType( ) == ColumnDecorator.NONE )
					{
						this.category2Scriptable.put( category, meta );
						continue;
					}
					// The key is the decorator value of the joined-side column, but the original
					// column is registered, because getters are looked up by the referred column.
					TimeDecorator time = new TimeDecorator( referringFormula );
					time.register( meta.getDecorateType( ).getValue( ),
							original );
					this.category2Scriptable.put( category, time );
				}
			}
		}

		/* (non-Javadoc)
		 * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
		 */
		public Object get( String name, Scriptable scriptable )
		{
			try
			{
				// An unknown category gives null rather than an error. A TimeDecorator is returned
				// as it is, so the script selects a column with a second property name.
				Object o = this.category2Scriptable.get( name );
				if ( o instanceof IColumnMeta )
				{
					return this.formula.getValueGetter( (IColumnMeta)o ).get( );
				}
				else if ( o instanceof IFormula )
				{
					return ((IFormula)o ).evaluate( );
				}
				return o;
			}
			catch ( LinkedDataModelException e )
			{
				throw Context.throwAsScriptRuntimeEx( e );
			}
		}

		/**
		 * @param meta
		 * @param getter
		 * @throws LinkedDataModelException
		 */
		public void setValueGetter( IColumnMeta meta, IValueGetter getter ) throws LinkedDataModelException
		{
			// Only formula entries receive getters. Plain columns are read through the owning
			// formula.
			for ( Object o : this.category2Scriptable.values( ) )
			{
				if ( o instanceof IFormula )
				{
					((IFormula)o ).setValueGetter( meta, getter );
				}
			}
		}
		
		
		/* (non-Javadoc)
		 * @see org.mozilla.javascript.ScriptableObject#getClassName()
		 */
		public String getClassName( )
		{
			return Column.class.getName( );
		}
	}

	/**
	 * this class is used to return different columns with different decorator tags
	 *
	 */
	private class TimeDecorator extends ScriptableObject
	{
		private Map<String, IColumnMeta> decorator2ColumnMeta;
		private IFormula formula;
		
		public TimeDecorator(IFormula referringFormula)
		{
			this.formula = referringFormula;
			decorator2ColumnMeta = new HashMap<String, IColumnMeta>( );
		}
		
		public void register( String key, IColumnMeta columnMeta )
		{
			this.decorator2ColumnMeta.put( key, columnMeta );
		}
		
		/**
		 * The property name is a decorator value. An unregistered name passes null to
		 * getValueGetter.
		 */
		public Object get( String value, Scriptable scriptable )
		{
			try
			{
				return this.formula.getValueGetter( this.decorator2ColumnMeta.get( value ) )
						.get( );
			}
			catch ( LinkedDataModelException e )
			{
				throw Context.throwAsScriptRuntimeEx( e );
			}
		}
		
		public String getClassName( )
		{
			return TimeDecorator.class.getName( );
		}
	}

}
