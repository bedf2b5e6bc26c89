/*
 * Defines database statistics queries as two-element string arrays, each with a key name at index
 * 0 and a SQL query at index 1. Single queries are gathered into group arrays: plain table counts,
 * several blocks of the same five counts each filtered by one fixed major value, and a group of
 * larger queries. ALL_STATEMENTS nests those groups so a caller can walk group by group and then
 * pair by pair. The group arrays hold references to the same pair arrays as the named constants,
 * so a pair reached through a group is the same array as its named constant.
 */
package com.dorvavia.ejb.installation;

public interface DbStatisticsSQL
{
    /**
     * Unfiltered count over versioninfo; each group's *_VERSION_COUNT entry below runs the same
     * count restricted to one major value.
     */
    String[] CONTENT_VERSION_COUNT = 
        new String[] {"contentVersionCount", 
            "SELECT COUNT(*) FROM versioninfo"};
    
    /**
     * Unfiltered count over minorinfo; each group's plain *_COUNT entry below repeats it with a
     * major filter.
     */
    String[] CONTENT_COUNT = 
        new String[] {"contentCount", 
            "SELECT COUNT(*) FROM minorinfo"};
    
    /**
     * Counts every contentfile row, so one content with files in several versions adds one per
     * row; FILE_REFERRER_COUNT counts distinct contents instead.
     */
    String[] FILE_VERSION_COUNT = 
        new String[] {"fileVersionCount",
            "SELECT COUNT(*) FROM contentfile"};
    
    /**
     * Unfiltered count of contentref rows; the per-group CONTENTREF entries filter the same table
     * by major.
     */
    String[] CONTENTREF_VERSION_COUNT = 
        new String[] {"contentrefVersionCount",
            "SELECT COUNT(*) FROM contentref"};

    /**
     * The ACL, group and external-id counts have no major filter and appear only in
     * BASIC_STATEMENTS.
     */
    String[] ACL_COUNT = 
        new String[] {"aclCount",
        "SELECT COUNT(*) FROM aclData"};    
    
    String[] GROUP_COUNT = 
        new String[] {"groupCount",
        "SELECT COUNT(*) FROM groupData"};    

    String[] EXTERNALID_COUNT = 
        new String[] {"externalidCount",
        "SELECT COUNT(*) FROM externalids"};
    
    /**
     * Seven whole-table COUNT(*) queries, each returning exactly one row with one number, even for
     * an empty table (a count of 0).
     */
    static final String[][] BASIC_STATEMENTS = new String[][] { 
            CONTENT_VERSION_COUNT, CONTENT_COUNT, FILE_VERSION_COUNT,
            CONTENTREF_VERSION_COUNT, ACL_COUNT, GROUP_COUNT,
            EXTERNALID_COUNT};
    
    //////////// Department 
    
    String[] DEPARTMENT_COUNT = 
        new String[] {"departmentCount", 
            "SELECT COUNT(*) FROM minorinfo WHERE major=2"};

    /**
     * Each five-entry group follows the same pattern: minorinfo, versioninfo, contentfile,
     * contentref and component, all filtered by one shared major value written literally into
     * every string. Changing a group's value means editing all five strings, because nothing ties
     * them together.
     */
    String[] DEPARTMENT_VERSION_COUNT = 
        new String[] {"departmentVersionCount", 
            "SELECT COUNT(*) FROM versioninfo WHERE major=2"};

    String[] FILE_VERSION_COUNT_BY_DEPARTMENT = 
        new String[] {"fileVersionCountByDepartment", 
            "SELECT COUNT(*) FROM contentfile WHERE major=2"};

    String[] CONTENTREF_VERSION_COUNT_BY_DEPARTMENT = 
        new String[] {"contentrefVersionCountByDepartment", 
            "SELECT COUNT(*) FROM contentref WHERE major=2"};

    String[] COMPONENT_VERSION_COUNT_BY_DEPARTMENT = 
        new String[] {"componentVersionCountByDepartment", 
            "SELECT COUNT(*) FROM component WHERE major=2"};

    /**
     * Groups the five major=2 queries in the order content count, version count, files,
     * references, components; the other five-entry groups use the same order.
     */
    static final String[][] DEPARTMENT_STATEMENTS = new String[][] {
        DEPARTMENT_COUNT, DEPARTMENT_VERSION_COUNT,
        FILE_VERSION_COUNT_BY_DEPARTMENT, CONTENTREF_VERSION_COUNT_BY_DEPARTMENT,
        COMPONENT_VERSION_COUNT_BY_DEPARTMENT};

    //////////// LayoutElement 
    
    String[] LAYOUT_ELEMENT_COUNT = 
        new String[] {"layoutElementCount", 
            "SELECT COUNT(*) FROM minorinfo WHERE major=7"};

    String[] LAYOUT_ELEMENT_VERSION_COUNT = 
        new String[] {"layoutElementVersionCount", 
            "SELECT COUNT(*) FROM versioninfo WHERE major=7"};

    String[] FILE_VERSION_COUNT_BY_LAYOUT_ELEMENT = 
        new String[] {"fileVersionCountByLayoutElement", 
            "SELECT COUNT(*) FROM contentfile WHERE major=7"};

    String[] CONTENTREF_VERSION_COUNT_BY_LAYOUT_ELEMENT = 
        new String[] {"contentrefVersionCountByLayoutElement", 
            "SELECT COUNT(*) FROM contentref WHERE major=7"};

    String[] COMPONENT_VERSION_COUNT_BY_LAYOUT_ELEMENT = 
        new String[] {"componentVersionCountByLayoutElement", 
            "SELECT COUNT(*) FROM component WHERE major=7"};

    /**
     * Same five-query layout as DEPARTMENT_STATEMENTS, with every query filtered by major=7.
     */
    static final String[][] LAYOUT_ELEMENT_STATEMENTS = new String[][] {
        LAYOUT_ELEMENT_COUNT, LAYOUT_ELEMENT_VERSION_COUNT,
        FILE_VERSION_COUNT_BY_LAYOUT_ELEMENT, 
        CONTENTREF_VERSION_COUNT_BY_LAYOUT_ELEMENT,
        COMPONENT_VERSION_COUNT_BY_LAYOUT_ELEMENT};

    //////////// User
    
    String[] USER_COUNT = 
        new String[] {"userCount", 
            "SELECT COUNT(*) FROM minorinfo WHERE major=18"};

    String[] USER_VERSION_COUNT = 
        new String[] {"userVersionCount", 
            "SELECT COUNT(*) FROM versioninfo WHERE major=18"};

    /**
     * Only two entries here, the minorinfo and versioninfo counts for major=18; there are no file,
     * reference or component counts for this value.
     */
    static final String[][] USER_STATEMENTS = new String[][] {
        USER_COUNT, USER_VERSION_COUNT};

    //////////// ReferenceMetaData
    
    String[] REFERENCEMETADATA_COUNT = 
        new String[] {"referenceMetaDataCount", 
            "SELECT COUNT(*) FROM minorinfo WHERE major=13"};

    String[] REFERENCEMETADATA_VERSION_COUNT = 
        new String[] {"referenceMetaDataVersionCount", 
            "SELECT COUNT(*) FROM versioninfo WHERE major=13"};

    String[] FILE_VERSION_COUNT_BY_REFERENCEMETADATA = 
        new String[] {"fileVersionCountByReferenceMetaData", 
            "SELECT COUNT(*) FROM contentfile WHERE major=13"};

    String[] CONTENTREF_VERSION_COUNT_BY_REFERENCEMETADATA = 
        new String[] {"contentrefVersionCountByReferenceMetaData", 
            "SELECT COUNT(*) FROM contentref WHERE major=13"};

    String[] COMPONENT_VERSION_COUNT_BY_REFERENCEMETADATA = 
        new String[] {"componentVersionCountByReferenceMetaData", 
            "SELECT COUNT(*) FROM component WHERE major=13"};

    /**
     * Same five-query layout, all filtered by major=13.
     */
    static final String[][] REFERENCEMETADATA_STATEMENTS = new String[][] {
        REFERENCEMETADATA_COUNT, REFERENCEMETADATA_VERSION_COUNT,
        FILE_VERSION_COUNT_BY_REFERENCEMETADATA, 
        CONTENTREF_VERSION_COUNT_BY_REFERENCEMETADATA,
        COMPONENT_VERSION_COUNT_BY_REFERENCEMETADATA};

    //////////// Article
    
    String[] ARTICLE_COUNT = 
        new String[] {"articleCount", 
            "SELECT COUNT(*) FROM minorinfo WHERE major=1"};

    String[] ARTICLE_VERSION_COUNT = 
        new String[] {"articleVersionCount", 
            "SELECT COUNT(*) FROM versioninfo WHERE major=1"};

    String[] FILE_VERSION_COUNT_BY_ARTICLE = 
        new String[] {"fileVersionCountByArticle", 
            "SELECT COUNT(*) FROM contentfile WHERE major=1"};

    String[] CONTENTREF_VERSION_COUNT_BY_ARTICLE = 
        new String[] {"contentrefVersionCountByArticle", 
            "SELECT COUNT(*) FROM contentref WHERE major=1"};

    String[] COMPONENT_VERSION_COUNT_BY_ARTICLE = 
        new String[] {"componentVersionCountByArticle", 
            "SELECT COUNT(*) FROM component WHERE major=1"};

    /**
     * Same five-query layout, all filtered by major=1.
     */
    static final String[][] ARTICLE_STATEMENTS = new String[][] {
        ARTICLE_COUNT, ARTICLE_VERSION_COUNT,
        FILE_VERSION_COUNT_BY_ARTICLE, 
        CONTENTREF_VERSION_COUNT_BY_ARTICLE,
        COMPONENT_VERSION_COUNT_BY_ARTICLE};

    //////////// Community
    
    String[] COMMUNITY_COUNT = 
        new String[] {"communityCount", 
            "SELECT COUNT(*) FROM minorinfo WHERE major=19"};

    String[] COMMUNITY_VERSION_COUNT = 
        new String[] {"communityVersionCount", 
            "SELECT COUNT(*) FROM versioninfo WHERE major=19"};

    String[] FILE_VERSION_COUNT_BY_COMMUNITY = 
        new String[] {"fileVersionCountByCommunity", 
            "SELECT COUNT(*) FROM contentfile WHERE major=19"};

    String[] CONTENTREF_VERSION_COUNT_BY_COMMUNITY = 
        new String[] {"contentrefVersionCountByCommunity", 
            "SELECT COUNT(*) FROM contentref WHERE major=19"};

    String[] COMPONENT_VERSION_COUNT_BY_COMMUNITY = 
        new String[] {"componentVersionCountByCommunity", 
            "SELECT COUNT(*) FROM component WHERE major=19"};

    /**
     * Same five-query layout, all filtered by major=19; the eight groups in ALL_STATEMENTS are
     * built from BASIC_STATEMENTS, these six groups and HEAVY_BASIC_STATEMENTS.
     */
    static final String[][] COMMUNITY_STATEMENTS = new String[][] {
        COMMUNITY_COUNT, COMMUNITY_VERSION_COUNT,
        FILE_VERSION_COUNT_BY_COMMUNITY, 
        CONTENTREF_VERSION_COUNT_BY_COMMUNITY,
        COMPONENT_VERSION_COUNT_BY_COMMUNITY};

/////////////// HEAVY_BASIC_STATEMENTS

    String[] EVENTINFO_COUNT = 
        new String[] {"eventCount",
            "SELECT COUNT(id) FROM eventinfo"};
    
    /**
     * Uses COUNT(id) like the entry above; in SQL this counts only rows whose id is not null,
     * which matches COUNT(*) only when id is never null.
     */
    String[] EVENTINFO_QUEUE_COUNT = 
        new String[] {"eventQueueCount",
            "SELECT COUNT(id) FROM eventinfoqueue"};
    
    /**
     * Reads the nextid column of the idcounters row with id 0, rather than counting rows; if no
     * such row exists the query returns no row at all. The four entries below read ids 1 to 4 the
     * same way.
     */
    String[] IDCOUNTER_ACLID = 
        new String[] {"idCounterAclId",
            "SELECT nextid FROM idcounters WHERE id=0"};
    
    String[] IDCOUNTER_ATTRIBUTEID = 
        new String[] {"idCounterAttributeId",
            "SELECT nextid FROM idcounters WHERE id=1"};

    String[] IDCOUNTER_GROUPID = 
        new String[] {"idCounterGroupId",
            "SELECT nextid FROM idcounters WHERE id=2"};

    String[] IDCOUNTER_TAGID = 
        new String[] {"idCounterTagId",
            "SELECT nextid FROM idcounters WHERE id=3"};
    
    String[] IDCOUNTER_EVENTINFOID = 
        new String[] {"idCounterEventInfoId",
            "SELECT nextid FROM idcounters WHERE id=4"};

    /**
     * Number of component versions in the DB.
     */
    String[] COMPONENT_VERSION_COUNT = 
        new String[] {"componentVersionCount",
            "SELECT COUNT(*) FROM component"};

    /**
     * The inner SELECT DISTINCT collapses contentfile to one row per (major, minor) pair, and the
     * outer COUNT counts those pairs. For example, rows (1,5,v1), (1,5,v2) and (1,6,v1) give 2.
     * The derived table carries the alias c because several SQL dialects reject an unnamed
     * subquery in FROM.
     */
    String[] FILE_REFERRER_COUNT = 
        new String[] {"fileReferrerCount",
            "SELECT COUNT(*) FROM (SELECT DISTINCT major, minor FROM contentfile) c"};
    
    /**
     * How many files referred to from the latest committed version of a content?
     */
    String[] FILE_VERSION_COUNT_BY_LATEST_COMMITTED_CONTENT =
        new String[] {"fileVersionCountByLatestCommittedContent",
            "SELECT COUNT(*) FROM contentfile cf " + 
                "INNER JOIN versioninfo vi " +
                "ON cf.major=vi.major AND cf.minor=vi.minor " + 
                "AND cf.version=vi.filesversion " +
                "INNER JOIN minorinfo mi " +
                "ON mi.major=vi.major AND mi.minor=vi.minor " +
                "AND mi.latestcommitted=vi.version"};
    
    /**
     * Ten entries: two event table counts, five counter reads listed as ids 0, 1, 4, 2, 3, the
     * component and distinct-file counts, and the three-table join. That join matches contentfile
     * to versioninfo on major, minor and filesversion, then keeps only rows where
     * minorinfo.latestcommitted equals that version. As a result, only the files of each content's
     * latest committed version are counted.
     */
    static final String[][] HEAVY_BASIC_STATEMENTS = new String[][] { 
            EVENTINFO_COUNT, EVENTINFO_QUEUE_COUNT,
            IDCOUNTER_ACLID, IDCOUNTER_ATTRIBUTEID, 
            IDCOUNTER_EVENTINFOID, IDCOUNTER_GROUPID, IDCOUNTER_TAGID,
            
            COMPONENT_VERSION_COUNT, FILE_REFERRER_COUNT,
            
            FILE_VERSION_COUNT_BY_LATEST_COMMITTED_CONTENT};
    
    /**
     * Collects all eight groups, with HEAVY_BASIC_STATEMENTS last, for 44 pairs in total;
     * ALL_STATEMENTS[g][i][0] is a key and ALL_STATEMENTS[g][i][1] its query.
     */
    static final String[][][] ALL_STATEMENTS = 
        new String[][][]{
            BASIC_STATEMENTS, DEPARTMENT_STATEMENTS, LAYOUT_ELEMENT_STATEMENTS,
            USER_STATEMENTS, REFERENCEMETADATA_STATEMENTS, ARTICLE_STATEMENTS,
            COMMUNITY_STATEMENTS, HEAVY_BASIC_STATEMENTS};
}
