/*
 * Fixed table and column names for the content database, laid out table by table: each TABLE_
 * constant is followed by the column names that table introduces. A column that several tables
 * share is declared once and reused, as the "already defined" notes record, so a single constant
 * such as MAJOR names the same column in several tables. These strings name schema objects, so
 * changing a value would make any query built from it refer to a name the existing tables do not
 * have.
 */
package com.dorvavia.ejb.sql;

/**
 * Database layout DO NOT MODIFY
 *
 */
public interface DBNamesCM
{
    /**
     * Table whose columns are listed next, from MAJOR through CONTENTCLASSNAME.
     */
    public static final String TABLE_MAJORINFO = "majorinfo";
    
    public static final String MAJOR = "major";
    public static final String NEXTMINOR = "nextminor";
    public static final String MAJORNAME = "majorname";
    public static final String CONTENTHOMEJNDINAME = "contenthomejndiname";
    public static final String CONTENTHOMECLASSNAME = "contenthomeclassname";
    public static final String CONTENTCLASSNAME = "contentclassname";


	/**
	 * Besides the names below, this table reuses MAJOR and MAJORNAME from majorinfo.
	 */
	public static final String TABLE_MINORINFO = "minorinfo";
	
	public static final String MINOR = "minor";
	//	already defined: MAJOR
	//	already defined: MAJORNAME
	public static final String BRANCH = "branch";
	public static final String UNVERSIONED = "unversioned";
	public static final String LATESTCOMMITTED = "latestcommitted";
	public static final String LATESTVERSION = "latestversion";
	public static final String DEPENDENT = "dependent";

		
	/**
	 * Reuses MAJOR, MINOR and VERSION; VERSION is declared further down, with taginfo.
	 */
	public static final String TABLE_EXTERNALIDS = "externalids";
	
	//	already defined: MAJOR
	//	already defined: MINOR
	public static final String EXTERNALID = "externalid";
	//	already defined: VERSION
		
		
	public static final String TABLE_TAGID = "tagid";
	/**
	 * ID and NAME belong to tagid and are reused by attributeid below.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	//	already defined: MAJOR
		
	public static final String TABLE_TAGINFO = "taginfo";
	/**
	 * The column constant has the same string value as TABLE_TAGID, so one text names both a table
	 * and a column of taginfo.
	 */
	public static final String TAGID = "tagid";
	//	already defined: MAJOR
	//	already defined: MINOR
	public static final String VERSION = "version";
		
		
	public static final String TABLE_VERSIONINFO = "versioninfo";
	/**
	 * Columns of versioninfo, including the user columns that contentfile reuses later.
	 */
	public static final String CREATEDONBRANCH = "createdonbranch";
	public static final String PREVIOUSVERSION = "previousversion";
	public static final String COMPONENTSVERSION = "componentsversion";
	public static final String CONTENTREFSVERSION = "contentrefsversion";
	public static final String FILESVERSION = "filesversion";
	public static final String COMMITTED = "committed";
	public static final String WORKFLOWAPPROVED = "workflowapproved";
	public static final String CREATED_BY = "createdby";
	public static final String COMMITTED_BY = "committedby";
	public static final String APPROVED_BY = "approvedby";

    public static final String TABLE_EVENTINFO = "eventinfo";

    
    /**
     * The queue table and the id counter table come without their own column notes; NEXT_ID is
     * declared right after them.
     */
    public static final String TABLE_EVENTINFO_QUEUE = "eventinfoqueue";
    public static final String TABLE_IDCOUNTERS = "idcounters";
    public static final String NEXT_ID = "nextid";

    public static final String EVENTTYPE = "eventtype";
    public static final String VIEWID = "viewid";

    public static final String EVENTDATA = "eventdata";
//	already defined: MAJOR
//	already defined: MINOR
	public static final String TABLE_CONTENTLOCKS = "contentlocks";

	/**
	 * User and session columns declared after TABLE_CONTENTLOCKS, alongside the lock timeout
	 * below.
	 */
	public static final String USERID = "userid";
	public static final String SESSIONKEY = "sessionkey";

	public static final String LOCKTIMEOUTTIME = "locktimeouttime";
		
	public static final String TABLE_ATTRIBUTEID = "attributeid";
	public static final String ATTRIBGROUP = "attribgroup";
//	already defined: ID
//	already defined: NAME
	public static final String TABLE_COMPONENT = "component";
	// already defined: MAJOR
	// already defined: MINOR
	// already defined: VERSION
	public static final String ATTRIBUTEID = "attributeid";
	/**
	 * Component values: VALUE and LONGVALUE, next to ATTRIBUTEID, whose string matches
	 * TABLE_ATTRIBUTEID.
	 */
	public static final String VALUE = "value";
	public static final String LONGVALUE = "longvalue";
	
	public static final String TABLE_CONTENTREF = "contentref";
	// already defined: MAJOR
	// already defined: MINOR
	// already defined: VERSION
	public static final String REFMAJOR = "refmajor";
	/**
	 * The REF columns hold the major, minor and version of a referenced item, paralleling MAJOR,
	 * MINOR and VERSION.
	 */
	public static final String REFMINOR = "refminor";
	public static final String REFVERSION = "refversion";

    public static final String TABLE_CONTENTFILE = "contentfile";
    /**
     * Path and file data columns of contentfile, which also reuses the versioninfo user columns
     * and VERSION.
     */
    public static final String PATH = "path";
    public static final String FILEDATA = "filedata";
    // already defined: CREATED_BY
    // already defined: COMMITTED_BY
    // already defined: APPROVED_BY
    // already defined: VERSION

    public static final String LASTMODIFIED = "lastmodified";
    /**
     * Installation info table with its GENERATION column; TIMESTAMP follows.
     */
    public static final String TABLE_INSTALLATION_INFO = "installationinfo";
    public static final String GENERATION = "generation";
    
    public static final String TIMESTAMP = "timestamp";
}
