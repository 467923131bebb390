/*
 * Reads and writes access-control data in a data engine's document streams. getMergedACLs and
 * getACLMap upper-case ACL names and map them to integer ids, and the table streams store those
 * ids rather than names. For tables, saveTableRowACLs evaluates a row ACL script on each result
 * row and indexes row positions by ACL id in a B-tree, while saveTableMetaACLs writes data-set and
 * column ids that loadTableDataSetColumnACLs reads back. Cube, measure, dimension, level and
 * member ACLs are written as nested holders, and each save method is mirrored field for field by a
 * load method. populateInDocumentACL picks the active ACL list for a run and records it on the
 * caller's Security.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.ISecurity;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.ibm.icu.text.Collator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ICompiledScript;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;
import org.eclipse.birt.data.engine.cache.Constants;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.odi.IResultIterator;
import org.eclipse.birt.data.engine.script.JSResultSetRow;
import org.eclipse.birt.data.engine.script.JSRowObject;
import org.mozilla.javascript.Scriptable;

public class ACLUtil
{

	/**
	 * Names the B-tree index that saveTableRowACLs writes under "Index/$$ROW_ACL$$/btreeIndex".
	 */
	public static final String ROW_ACL_INDEX_NAME = "$$ROW_ACL$$";


	/**
	 * Reads the ACL collection stream as an int count followed by that many strings. A context
	 * without that stream gives an empty list, and any failure while reading is rethrown as
	 * DataException.
	 */
	public static List<String> loadGeneralACL( DataEngineContext context )
			throws DataException
	{
		List<String> acls = new ArrayList<String>( );
		if ( !context.hasInStream( "DataEngine", null, DataEngineContext.ACL_COLLECTION_STREAM ) )
			return acls;

		try
		{
			DataInputStream aclCollectionStream = new DataInputStream( context.getInputStream( "DataEngine",
					null,
					DataEngineContext.ACL_COLLECTION_STREAM ) );
			int count = IOUtil.readInt( aclCollectionStream );

			for ( int i = 0; i < count; i++ )
			{
				acls.add( IOUtil.readString( aclCollectionStream ) );
			}

			aclCollectionStream.close( );
			
		}
		catch ( Exception e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		return acls;
	}

	public static void saveTableRowACLs( DataEngineSession session,
			IResultIterator odiResult, StreamManager manager,
			ScriptContext context, Map<String, Integer> availableACLs,
			BaseDataSetDesign design ) throws BirtException, DataException,
			IOException
	{
		ICompiledScript compiledRowExpr;
		// The row ACL script is compiled once and then evaluated for each row below. A design
		// without a row ACL gives null here.
		compiledRowExpr = design.getRowACL( ) == null ? null
				: context.compile( design.getRowACL( ).getScriptId( ),
						null,
						0,
						design.getRowACL( ).getText( ) );

		// Even with no row ACL script, the result is read to its end, leaving the iterator in the
		// same state as the indexed branch below.
		if ( compiledRowExpr == null )
		{
			// Do not have row ACL expression
			while ( odiResult.getCurrentResult( ) != null )
				odiResult.next( );
			return;
		}

		Scriptable scriptObject = odiResult.getExecutorHelper( )
				.getScriptable( );

		// The current row's scriptable is bound as "row" in the shared scope, so the ACL script
		// can read row values. Only JSResultSetRow and JSRowObject are bound. The binding is
		// removed once indexing ends.
		if ( scriptObject instanceof JSResultSetRow )
			session.getSharedScope( ).put( "row",
					session.getSharedScope( ),
					(JSResultSetRow) scriptObject );
		else if ( scriptObject instanceof JSRowObject )
			session.getSharedScope( ).put( "row",
					session.getSharedScope( ),
					(JSRowObject) scriptObject );

		// The script context is rebound to the shared scope so that each evaluation sees the "row"
		// binding.
		context = context.newContext( session.getSharedScope( ) );

		// Index keys are compared using the design's null ordering and, when a compare locale is
		// set, an ICU collator for that locale.
		String nullOrdering = design.getNullsOrdering( );
		Collator collator = design.getCompareLocale( ) == null ? null
				: Collator.getInstance( design.getCompareLocale( ) );
		CompareHints compareHints = new CompareHints( collator, nullOrdering );

		// The index is kept in the StreamManager under the row ACL index name and is keyed by
		// Integer ACL ids.
		BTreeIndex bi = new BTreeIndex( Constants.isAggressiveMemoryUsage( ) ? 0L
				: 1048576L,
				"Index/" + ROW_ACL_INDEX_NAME + "/btreeIndex",
				manager,
				Integer.class,
				compareHints );
		
		while ( odiResult.getCurrentResult( ) != null )
		{
			// The script's value is cast to String. It is a comma-separated ACL list, and null
			// gives the row no index entries.
			String aclString = (String) context.evaluate( compiledRowExpr );

			List<String> rowACLs = getMergedACLs( aclString,
					availableACLs );
			
			// Each ACL of the row adds one entry mapping its id to the row position, so a row
			// whose script yields "A,B" can be found under both ids. getMergedACLs has already
			// registered every name, so the id lookup finds each one.
			for(String acl: rowACLs)
			{
				bi.put( availableACLs.get( acl ),
					odiResult.getCurrentResultIndex( ) );
			}
			
			odiResult.next( );
		}

		bi.close( );
		session.getSharedScope( ).delete( "row" );

	}
	
	/**
	 * Splits an ACL string into upper-cased, trimmed names in order, and gives any name not yet in
	 * availableACLs the next id, equal to the map's size before insertion. Example: with {"A"=0},
	 * the string "a, b ,a" returns ["A","B","A"] and adds "B"=1. Duplicates stay in the result,
	 * empty parts stay as empty names, and null input returns an empty list without touching the
	 * map.
	 */
	public static List<String> getMergedACLs( String aclString, Map<String,Integer>availableACLs )
	{
		List<String> result = new ArrayList<String>( );
		
		if ( aclString == null )
		{
			return result;
		}
		// Upper-casing here puts names in the same case as the lists populateInDocumentACL builds,
		// so the two can be compared directly.
		aclString = aclString.toUpperCase( );
		String[] acls = aclString.split( "," );
		for ( int i = 0; i < acls.length; i++ )
		{
			// trim
			acls[i] = acls[i] == null ? acls[i] : acls[i].trim( );
			result.add( acls[i] );

			// Remember each acl
			if ( !availableACLs.containsKey( acls[i] ) )
			{
				int size = availableACLs.size( );
				availableACLs.put( acls[i], size );
			}
		}
		
		return result;
	}

	public static IRowACL loadTableRowACLs( StreamManager manager )
			throws DataException
	{
		try
		{
			// When the row security index stream exists, row ACLs are read through the B-tree index.
			// Otherwise the list layout in the row security stream is read.
			boolean exist = manager.hasInStream( DataEngineContext.ROW_SECURITY_STREAM_INDEX,
					StreamManager.ROOT_STREAM,
					StreamManager.SELF_SCOPE );
			if ( !exist )
			{
				RAInputStream rowSecurityStream = manager.getInStream( DataEngineContext.ROW_SECURITY_STREAM,
						StreamManager.ROOT_STREAM,
						StreamManager.SELF_SCOPE );
				// The list layout is an entry count, then for each entry an id count and that many
				// int ids, read into one inner list per entry in stream order.
				List<List<Integer>> result = new ArrayList<List<Integer>>( );
				int size = IOUtil.readInt( rowSecurityStream );
				for ( int i = 0; i < size; i++ )
				{
					int aclSize = IOUtil.readInt( rowSecurityStream );
					List<Integer> list = new ArrayList<Integer>( );
					for ( int j = 0; j < aclSize; j++ )
					{
						list.add( Integer.valueOf( IOUtil.readInt( rowSecurityStream ) ) );
					}
					result.add( list );
				}
				rowSecurityStream.close( );

				return new ListBasedRowACL( result );
			}

			// Use BTreeIndex
			return new IndexBasedRowACL( manager );
		}
		catch ( IOException e )
		{
			// I/O failures from either layout surface as DataException.
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * Reads an int count and that many int ACL ids, the same leading block that saveTableMetaACLs
	 * writes for the data set. The stream is left open for the caller.
	 */
	public static List<Integer> loadTableDataSetACLs(
			DataInputStream metaSecurityStream ) throws DataException
	{
		try
		{
			int size = IOUtil.readInt( metaSecurityStream );
			List<Integer> dataSetACLs = new ArrayList<Integer>( );
			for ( int i = 0; i < size; i++ )
			{
				dataSetACLs.add( Integer.valueOf( IOUtil.readInt( metaSecurityStream ) ) );
			}

			return dataSetACLs;
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}

	}
	
	
	/**
	 * Data objects are listed by name in the SecurityEnabledDataObjects stream, with cubes
	 * prefixed "$$CUBE$$_" so that a cube and a data set of the same name stay distinct. A null
	 * context, a missing reader or a missing stream gives false.
	 */
	public static boolean isDataObjectSecurityEnabledInGeneration( DataEngineContext context,
			String dataSetName, boolean isCube )
			throws IOException
	{
		if ( context == null )
		{
			return false;
		}
		List<String> securityEnabledDataObjects = new ArrayList<String>( );
		IDocArchiveReader reader = context.getDocReader( );
		if ( reader != null
				&& reader.exists( "DataEngine/SecurityEnabledDataObjects" ) )
		{
			DataInputStream input = new DataInputStream( reader.getInputStream( "DataEngine/SecurityEnabledDataObjects" ) );
			securityEnabledDataObjects = IOUtil.readList( input ); 
			input.close( );
		}
		return securityEnabledDataObjects.contains( ( isCube ? "$$CUBE$$_" : "" ) + dataSetName );
	}
	
	/**
	 * Adds the data object to the same list by re-reading the stream, dropping it and writing it
	 * back, so each name appears once. Without a context or writer nothing is recorded.
	 */
	public static void saveDataSetSecurityStatusInGeneration( DataEngineContext context, String dataSetName, boolean isCube ) throws IOException
	{
		if ( context == null )
		{
			return;
		}
		
		if ( isCube )
		{
			dataSetName = "$$CUBE$$_" + dataSetName;
		}
		IDocArchiveWriter writer = context.getDocWriter( );
		if ( writer != null )
		{
			
			List<String> securityEnabledDataObjects = new ArrayList<String>( );
			if ( writer.exists( "DataEngine/SecurityEnabledDataObjects" ) )
			{
				DataInputStream in = new DataInputStream( writer.getInputStream( "DataEngine/SecurityEnabledDataObjects" ) );
				securityEnabledDataObjects = IOUtil.readList( in );
				in.close( );
				writer.dropStream( "DataEngine/SecurityEnabledDataObjects" );
			}
			if ( !securityEnabledDataObjects.contains( dataSetName ) )
			{
				securityEnabledDataObjects.add( dataSetName );
			}
			DataOutputStream out = new DataOutputStream( writer.getOutputStream( "DataEngine/SecurityEnabledDataObjects" ) );
			IOUtil.writeList( out, securityEnabledDataObjects );
			out.close( );
		}
	}
	
	/**
	 * The all-access ACL, upper-cased as every ACL list it is looked up in.
	 */
	public static String ALL_ACL="__ALL";
	/**
	 * Map key under which loadTableDataSetColumnACLs puts the data-set ACL ids, next to one entry
	 * for each column name.
	 */
	public static String DATASET_KEY="__DATASET";
	
	/**
	 * Returns the upper-cased active ACL list for this run, or null when none can be determined,
	 * and stores it on the Security through updateInDocumentAcls. A null context returns null
	 * before the Security is touched. In generation mode the list comes from the caller's ACLs.
	 */
	public static List<String> populateInDocumentACL( DataEngineContext context, ISecurity security ) throws IOException
	{
		if ( context == null )
		{
			return null;
		}

		List<String> result = null;
		// Only the Security class is accepted here; another ISecurity implementation fails the
		// cast.
		List<String> aclsInSecurity = security == null ? null : ((Security)security).getACLs( );
		
		if ( context.getMode( ) == DataEngineContext.MODE_GENERATION )
		{
			if ( aclsInSecurity != null )
			{
				result = new ArrayList<String>( );
				for ( String aclValue : aclsInSecurity )
				{
					result.add( aclValue == null ? null : aclValue.toUpperCase( ));
				}
				
				IDocArchiveWriter writer = context.getDocWriter( );
				// The stored list is written only once per document. Later generation calls still
				// build the upper-cased list from the caller's ACLs, but leave the stored stream
				// as the first call wrote it.
				if ( writer != null && !writer.exists( "DataEngine/ActiveACL" ) )
				{
					DataOutputStream out = new DataOutputStream( writer.getOutputStream( "DataEngine/ActiveACL" ) );
					IOUtil.writeList( out, result );
					out.close( );
				}
			}
		}
		else
		{
			// Without a report document the caller's ACLs are used. With one only its stored
			// ActiveACL list counts, and a document lacking it gives null even if the caller passed
			// ACLs. A combined reader is read through to the report document it wraps.
			IDocArchiveReader reader =  context.getDocReader( );
			while ( reader instanceof CombinedDocReader )
				reader = ( (CombinedDocReader) reader ).getDocReader( );
			if ( reader == null && aclsInSecurity != null )
			{
				result = new ArrayList<String>( );
				for ( String aclValue : aclsInSecurity )
				{
					result.add( aclValue == null ? null : aclValue.toUpperCase( ) );
				}
			}
			else if ( reader != null
					&& reader.exists( "DataEngine/ActiveACL" ) )
			{
				result = new ArrayList<String>( );
				DataInputStream input = new DataInputStream( reader.getInputStream( "DataEngine/ActiveACL" ) );
				List<String> candidate = IOUtil.readList( input );
				// Stored names are upper-cased again on read, so the result has the same case
				// whichever branch produced it.
				for ( String aclValue : candidate )
				{
					result.add( aclValue == null ? null : aclValue.toUpperCase( ) );
				}
				input.close( );
			}
		}
		// The user's Security holds the list for the hasUserACL() script.
		if ( security != null )
			( (Security) security ).updateInDocumentAcls( result );
		return result;
	}
	
	/**
	 * Reads the layout saveTableMetaACLs writes: data-set ids stored under DATASET_KEY, then a
	 * column count and, for each column, its name, an id count and the ids. Example: the stream
	 * 1,3, 1,"Price",2,0,3 gives {"__DATASET"=[3], "Price"=[0,3]}.
	 */
	public static Map<String, List<Integer>> loadTableDataSetColumnACLs(
			DataInputStream metaSecurityStream ) throws DataException
	{
		try
		{
			Map<String, List<Integer>> result = new HashMap<String,List<Integer>>( );
			
			int size = IOUtil.readInt( metaSecurityStream );
			List<Integer> dataSetACLs = new ArrayList<Integer>( );
			for ( int i = 0; i < size; i++ )
			{
				dataSetACLs.add( Integer.valueOf( IOUtil.readInt( metaSecurityStream ) ) );
			}
			result.put( DATASET_KEY, dataSetACLs);

			int columnNameSize = IOUtil.readInt( metaSecurityStream );
			for ( int i = 0; i < columnNameSize; i++ )
			{
				String columnName = IOUtil.readString( metaSecurityStream );

				int aclSize = IOUtil.readInt( metaSecurityStream );
				List<Integer> acls = new ArrayList<Integer>( );
				for ( int j = 0; j < aclSize; j++ )
					acls.add( Integer.valueOf( IOUtil.readInt( metaSecurityStream ) ) );

				result.put( columnName, acls );
			}
			return result;
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}
	

	/*
	 * Cube security
	 */
	public static CubeMetaACLHolder loadCubeMetaACLs( String targetCubeName,
			DataEngineContext context ) throws DataException, IOException
	{
		// Reads the cube stream in the order saveCubeMetaACLs wrote it: name, cube ACL list,
		// measure count and measures, then dimension names. Each named dimension's own stream is
		// loaded only if it exists, so missing dimensions are skipped. The result's dimensions
		// follow the order of the stored names.
		DataInputStream metaSecurity = new DataInputStream( context.getInputStream( "DataEngine/Cubes/"
				+ targetCubeName,
				null,
				DataEngineContext.CUBE_META_SECURITY_STREAM ) );
		String name = IOUtil.readString( metaSecurity );
		List<Integer> cubeAcls = IOUtil.readList( metaSecurity );
		CubeMetaACLHolder result = new CubeMetaACLHolder( cubeAcls, name );
		
		int noOfMeasure = IOUtil.readInt( metaSecurity );
		for( int i = 0;i < noOfMeasure; i++ )
		{
			result.addMeasure( loadMeasureMetaACLs( metaSecurity ) );
		}
		
		List<String> dimNames = IOUtil.readList( metaSecurity );
		List<DataInputStream> dimStreams = new ArrayList<DataInputStream>();
		for( String dimName: dimNames )
		{
			if ( context.hasInStream( "DataEngine/Dimensions/"
					+ dimName,
					null,
					DataEngineContext.DIMENSION_META_SECURITY_STREAM ) )
			{
				dimStreams.add( new DataInputStream(
						context.getInputStream( "DataEngine/Dimensions/"
								+ dimName,
								null,
								DataEngineContext.DIMENSION_META_SECURITY_STREAM ) ) );
			}
		}
		for( DataInputStream dimensionMetaSecurity : dimStreams )
		{
			result.addDimension( loadDimensionMetaACLs( dimensionMetaSecurity ) );
			dimensionMetaSecurity.close( );
		}
		
		metaSecurity.close( );
		return result;
	}
	
	/**
	 * Writes the cube stream, then one stream for each dimension holder, keyed by the holder's
	 * name. loadCubeMetaACLs finds dimension streams only through the dimNames written here, so a
	 * holder whose name is not in dimNames is not read back.
	 */
	public static void saveCubeMetaACLs( CubeMetaACLHolder aclHolder, List<String> dimNames, DataEngineContext context ) throws DataException,
			IOException
	{
		DataOutputStream metaSecurity = new DataOutputStream( context.getOutputStream( "DataEngine/Cubes/"
				+ aclHolder.getName( ),
				null,
				DataEngineContext.CUBE_META_SECURITY_STREAM ) );
		
		IOUtil.writeString( metaSecurity, aclHolder.getName( ) );
		
		IOUtil.writeList( metaSecurity, aclHolder.getACLs( ) );
		IOUtil.writeInt( metaSecurity, aclHolder.getMeasures( ).size( ) );
		for ( MeasureACLHolder holder : aclHolder.getMeasures( ) )
		{
			saveMeasureMetaACLs( holder, metaSecurity );
		}
		
		IOUtil.writeList( metaSecurity, dimNames );
		metaSecurity.close( );
		
		for ( DimensionACLHolder holder : aclHolder.getDimensions( ) )
		{
			DataOutputStream dimensionSecurity = new DataOutputStream( context.getOutputStream( "DataEngine/Dimensions/"
					+ holder.getName( ),
					null,
					DataEngineContext.DIMENSION_META_SECURITY_STREAM ) );
			saveDimensionMetaACLs( holder, dimensionSecurity );
			dimensionSecurity.close( );
		}
	}
	
	/**
	 * Layout: name, dimension ACL list, level count, then each level as saveLevelMetaACLs writes
	 * it. loadDimensionMetaACLs reads the same order.
	 */
	public static void saveDimensionMetaACLs( DimensionACLHolder aclHolder, DataOutputStream metaSecurity ) throws DataException,
			IOException
	{
		IOUtil.writeString( metaSecurity, aclHolder.getName( ) );
		
		IOUtil.writeList( metaSecurity, aclHolder.getACLs( ) );
		IOUtil.writeInt( metaSecurity, aclHolder.getLevels( ).size( ) );
		for ( LevelACLHolder holder : aclHolder.getLevels( ) )
		{
			saveLevelMetaACLs( holder, metaSecurity );
		}
	}
	
	/**
	 * Mirrors saveDimensionMetaACLs and leaves the stream open for the caller.
	 */
	public static DimensionACLHolder loadDimensionMetaACLs( DataInputStream metaSecurity ) throws DataException,
			IOException
	{
		String dimName = IOUtil.readString( metaSecurity );
		List<Integer> acls = IOUtil.readList( metaSecurity );
		DimensionACLHolder holder = new DimensionACLHolder( acls, dimName );
		int noOfLevels = IOUtil.readInt( metaSecurity );
		for( int i = 0 ; i < noOfLevels; i++ )
		{
			holder.addLevel( loadLevelMetaACLs( metaSecurity ) );
		}
		return holder;
	}

	/**
	 * Writes the level name and ACL list, then a member count and each member's name and ACL list.
	 */
	private static void saveLevelMetaACLs( LevelACLHolder aclHolder, DataOutputStream metaSecurity ) throws DataException,
			IOException
	{
		IOUtil.writeString( metaSecurity, aclHolder.getName( ) );
		
		IOUtil.writeList( metaSecurity, aclHolder.getACLs( ) );
		List<MemberACLHolder> members = aclHolder.getMemberHolders( );
		IOUtil.writeInt( metaSecurity, members.size( ) );
		for ( MemberACLHolder memberHolder : members )
		{
			IOUtil.writeString( metaSecurity, memberHolder.getName( ) );
			IOUtil.writeList( metaSecurity, memberHolder.getACLs( ) );
		}
	}

	/**
	 * A level is flagged as having member ACLs exactly when at least one member entry was saved; a
	 * zero count leaves the flag unset.
	 */
	private static LevelACLHolder loadLevelMetaACLs( DataInputStream metaSecurity ) throws DataException,
			IOException
	{
		String name = IOUtil.readString( metaSecurity );
		List<Integer> acls = IOUtil.readList( metaSecurity );
		LevelACLHolder result = new LevelACLHolder( acls, name );
		int memberSize = IOUtil.readInt( metaSecurity );
		if ( memberSize > 0 )
			result.setHasMemberACL( true );
		
		for ( int i = 0; i < memberSize; i++ )
		{
			String memberValue = IOUtil.readString( metaSecurity );
			List<Integer> memberAcls = IOUtil.readList( metaSecurity );
			MemberACLHolder member = new MemberACLHolder( memberAcls,
					memberValue );
			result.addMemberACLHolder( member );
		}
		return result;
	}
	
	/**
	 * A measure is stored as just its name and ACL list.
	 */
	private static void saveMeasureMetaACLs( MeasureACLHolder measure, DataOutputStream metaSecurity) throws DataException, IOException
	{
		IOUtil.writeString( metaSecurity, measure.getName( ) );
		IOUtil.writeList( metaSecurity, measure.getACLs( ) );
	}
	
	
	private static MeasureACLHolder loadMeasureMetaACLs( DataInputStream metaSecurity) throws DataException, IOException
	{
		String name = IOUtil.readString( metaSecurity );
		List<Integer> acls = IOUtil.readList( metaSecurity );
		return new MeasureACLHolder( acls, name );
	}

	/*
	 * Table security
	 */
	
	public static void saveTableMetaACLs( DataEngineSession session, DataOutputStream metaSecurity, List<String> dataSetACL,
			Map<String,List<String>> metaACLs, Map<String,Integer>existingACLs ) throws DataException,IOException
	{
		//DataSet
		IOUtil.writeInt( metaSecurity, dataSetACL.size( ) );
		// Data-set and column ACL names are written as int ids from existingACLs, so each name
		// must already be a key there. A missing name yields null, which fails when unboxed.
		for ( int i = 0; i < dataSetACL.size( ); i++ )
		{
			IOUtil.writeInt( metaSecurity, existingACLs.get( dataSetACL.get( i ) ) );
		}
		
		// Columns are written in the map's iteration order. loadTableDataSetColumnACLs keys them
		// by name, so that order does not matter on read.
		IOUtil.writeInt( metaSecurity, metaACLs.size( ) );
		for(Map.Entry<String,List<String>> columnACLs : metaACLs.entrySet( ))
		{
			List<String> currentACLs = columnACLs.getValue( );
			IOUtil.writeString( metaSecurity, columnACLs.getKey( ) );
			IOUtil.writeInt( metaSecurity, currentACLs.size( ) );
			for( String acl : currentACLs)
			{
				IOUtil.writeInt( metaSecurity, existingACLs.get( acl ) );
			}
		}
	}
	
	/**
	 * Names are trimmed as well, matching the form getMergedACLs produces. If two saved names
	 * normalize alike, the later one in iteration wins. A missing saved object gives an empty map.
	 */
	public static Map<String, Integer> getACLMap( SecuredDataMartStorage storage ) throws DataException
	{
		// Get all saved ACLs with their names normalized to upper case.
		Object savedACLObject = storage.getDataObject( "ACLCollection",
				null,
				null );
		Map<String, Integer> allAcls = new HashMap<String, Integer>( );
		if ( savedACLObject != null )
		{
			for ( Map.Entry<String, Integer> entry : ( (Map<String, Integer>) savedACLObject ).entrySet( ) )
			{
				if ( entry.getKey( ) != null )
					allAcls.put( entry.getKey( ).toUpperCase( ).trim( ),
							entry.getValue( ) );
				else
					allAcls.put( entry.getKey( ), entry.getValue( ) );
			}
		}
		return allAcls;
	}
}
