package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.component.ComponentGroup;
import com.dorvavia.ejb.cm.component.Components;
import com.dorvavia.ejb.cm.component.ComponentsInternal;
import com.dorvavia.ejb.cm.contentref.ContentRefs;
import com.dorvavia.ejb.cm.contentref.ContentRefsInternal;
import com.dorvavia.ejb.sql.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Implements cache readers for content references and components 
 * in the major config content.
 *
 */
public class MajorConfigRead implements MajorConfigReadSQL {
    private static final String CLASS = MajorConfigRead.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    protected Components components = null;
    protected ContentRefs contentRefs = null;
    /* DataSource used when looking up the latest committed versions */
    protected DataSource dataSource = null;    

    /** 
     * Id of major this cache deals with.
     */
    protected int majorId; 

    /**
     * Must run before the other methods. It creates fresh readers and keeps the DataSource that
     * initMajorConfigVersion queries.
     */
    public void init(DataSource dataSource) throws SQLException {
        components = new ComponentsInternal();
        components.init(dataSource);
        contentRefs = new ContentRefsInternal();
        contentRefs.init(dataSource);
        this.dataSource = dataSource;
    }

    
    /**
     * Initialize the components and contentRef readers for this version of 
     * the major config content.
     * 
     * @param major     id of the major config content. The major 0 gives
     *                  the system config.
     */
    public void initMajorConfigVersion(int major) {
    	// Get latest committed version of major

    	String methodName = "initMajorConfigVersion";
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;

    	try {
    		logger.logp(Level.FINE, CLASS, methodName, 
    				SELECT_LATEST_COMMITTED_SQL);
    		conn = dataSource.getConnection();
    		stmt = conn.prepareStatement(SELECT_LATEST_COMMITTED_SQL);
            // Parameter 1 binds mi.major to 0 and parameter 2 binds the given major as mi.minor,
            // so the config content is content (0, major).
            stmt.setInt(1, 0);
            stmt.setInt(2, major);

            rs = stmt.executeQuery();

            int componentsVersion;
            int contentRefVersion;
            // With no row, only major 0 falls back to version 0 for both readers; any other major
            // is rejected.
            if (!rs.next()) {
                if (major != 0) {
                    throw new IllegalArgumentException(
                        "You have to create all majors before you can use "+
                        "them. No latest committed version for major "+major+
                        " config content");
                }

                componentsVersion = 0;
                contentRefVersion = 0;
            } else {
                componentsVersion = rs.getInt(1);
                contentRefVersion = rs.getInt(2);

                // If more than 1 row then latestcomitted column is not unique
                if (rs.next()) {
                    throw new IllegalArgumentException(
                        "Internal error, more than one latest committed version "+
                        "for the major "+major+" config content");
                }
            }

            // Both readers point at content (0, major), each with its own committed version.
            VersionedContentId contentId = 
                new VersionedContentId(0, major,
                                       componentsVersion);
            components.setContentId(contentId);

            contentId = new VersionedContentId(0, 
                                               major, contentRefVersion);
            contentRefs.setContentId(contentId);
            // Set only after both readers are repointed; on an exception the previous majorId
            // stays.
            majorId = major;
        } catch (SQLException ex) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(ex);
        } finally {
            JDBCUtil.close(conn, stmt, rs);
        }
    }

    /**
      * Initialize the components and contentRef readers for this version of 
      * the major config content.
      * 
      * @param majorName name of major config to load
      */
     public void initMajorConfigVersion(String majorName) {
    	 // Get latest committed version of major

    	 String methodName = "initMajorConfigVersion";
    	 Connection conn = null;
    	 PreparedStatement stmt = null;
    	 ResultSet rs = null;

    	 try {
    		 logger.logp(Level.FINE, CLASS, methodName, 
    				 SELECT_LATEST_COMMITTED_BY_NAME_SQL);
    		 conn = dataSource.getConnection();
    		 stmt = conn.prepareStatement(SELECT_LATEST_COMMITTED_BY_NAME_SQL);
    		 // The name is matched against majorinfo.majorname, with mi.major again fixed to 0.
    		 stmt.setInt(1, 0);
    		 stmt.setString(2, majorName);

    		 rs = stmt.executeQuery();

    		 int componentsVersion;
    		 int contentRefVersion;
    		 if (!rs.next()) {
    			 // Only the name "MajorConfig" may fall back to major id 0 at version 0. A null
    			 // majorName throws NullPointerException here when no row matches.
    			 if (!majorName.equals("MajorConfig")) {
    				 throw new IllegalArgumentException(
    						 "You have to create all majors before you can use "+
    						 "them. No latest committed version for major "+
    						 majorName + " config content");
    			 }

    			 componentsVersion = 0;
    			 contentRefVersion = 0;
    			 majorId = 0;
    		 } else {
    			 componentsVersion = rs.getInt(1);
    			 contentRefVersion = rs.getInt(2);
    			 // The third column is mj.major, the id of the named major.
    			 majorId = rs.getInt(3);

    			 // If more than 1 row then latestcomitted column is not unique
    			 if (rs.next()) {
    				 throw new IllegalArgumentException(
    						 "Internal error, more than one latest committed " +
    						 "version for the major " + majorName + 
    						 " config content");
    			 }
    		 }

    		 VersionedContentId contentId = 
    			 new VersionedContentId(
    					 0, majorId,
    					 componentsVersion);
    		 components.setContentId(contentId);

    		 contentId = 
    			 new VersionedContentId(
    					 0, majorId, 
    					 contentRefVersion);
    		 contentRefs.setContentId(contentId);

    	 } catch (SQLException ex) {
    		 throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(ex);
    	 } finally {
    		 JDBCUtil.close(conn, stmt, rs);
    	 }
     }
    
    /** 
     * Destroy the cache
     */
    public void destroy() {
        // Reloads the readers before dropping them, so an SQL error leaves every field set and
        // surfaces as EJBException.
        clearCache();
        
        components = null;
        contentRefs = null;
        dataSource = null;
    }

    /** 
     * Recreate the cache 
     */
    public void clearCache() {
        // Null checks let this run before init or after destroy without failing.
        try {
            if (components != null)
                components.load();
            if (contentRefs != null)
                contentRefs.load();
        } catch (SQLException ex) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(ex);
        }
    }

    /**
     * Get latest committed version of specified component.
     * @param groupName group of component
     * @param name name of component 
     * @return latest committed version of component or null if no such
     *             component exist.
     */
    public String getComponent(String groupName, String name) throws SQLException {
        final String methodName = "getComponent";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] { 
                    groupName, name
            });            
        }

        String retVal = null;

        try {
            // Exact lookup; unlike getComponentGroup, the group name is not cleaned up first.
            retVal = components.getValue(groupName, name);
            return retVal;
        } finally {
            // Logs null when getValue throws.
            logger.exiting(CLASS, methodName, retVal);
        }
    }         

    /** 
     * Get latest commited version of the specified group of components.
     * @return A map with the name/value pairs. Values are strings 
     *         that may be converted to int or string, depending on 
     *         requirements. Returns an empty map if the group 
     *         does not exist.
     */
    public Map getComponentGroup(String groupName) throws SQLException {
        final String methodName = "getComponentGroup";
        logger.entering(CLASS, methodName, groupName);
        
        Map group = null;
        try {        
	        // The key is normalised before lookup, so differently written names can reach the same
	        // group.
	        groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
            group = components.getGroup(groupName);

            if (group instanceof ComponentGroup) {
                // A ComponentGroup is replaced by its getSerializableMap form before it is
                // returned.
                group = ((ComponentGroup)group).getSerializableMap();
            }
            
            // A missing group returns the shared immutable Collections.EMPTY_MAP, which callers
            // must not modify.
            if (group == null)
                group = Collections.EMPTY_MAP;
        
            return group;
        } finally {
            logger.exiting(CLASS, methodName, group);
        }
    }

    /** 
     * Get latest commited versions of the specified content reference.
     * @return versioned content id or null if the requested reference 
     *         name does not exist.
     */
    public ContentId getContentRef(String groupName, String name) 
        throws SQLException {
        final String methodName = "getContentRef";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] { 
                    groupName, name
            });            
        }
        
        ContentId retVal = null;
        try {
            retVal = contentRefs.getRef(groupName, name);
            return retVal;
        } finally {
            logger.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Get id of major this config content deals with.
     */
    public int getMajorId() {
        return majorId;
    }
}
