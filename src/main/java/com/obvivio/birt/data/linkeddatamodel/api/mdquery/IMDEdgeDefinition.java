package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IDrillFilterDefinition;

import java.util.List;

/**
 * An edge of a multi-dimensional query: one group column per level, outermost first.
 */
public interface IMDEdgeDefinition
{

	/**
	 * The index in this list is the level number used by setMirrorStartGroup.
	 */
	public List<IColumnMeta> getGroupColumns( ) throws LinkedDataModelException;

	/**
	 * @param level
	 *            from 0, the first level whose members are shown in every combination under
	 *            their parent, empty ones too; -1 for none
	 */
	public void setMirrorStartGroup( int level );

	/**
	 * -1 where no level is mirrored.
	 */
	public int getMirrorStartGroup( );

	/**
	 * @param drills
	 *            null for none
	 */
	public void setDrillFilter( IDrillFilterDefinition drills );

	/**
	 * Null where no drill filter is set.
	 */
	public IDrillFilterDefinition getDrillFilter( );
}
