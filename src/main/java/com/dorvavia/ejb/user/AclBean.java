/*
 * Implements a bean-managed-persistence entity bean for one access control list, keyed by AclId
 * and stored across three tables: a data row (name, creation time in seconds, first owner), one
 * row per principal and permission, and owner rows handled by a JdbcPrincipalTree.
 * setEntityContext obtains the data source and homes. ejbActivate and ejbCreate call initialize to
 * build empty caches and the owner tree, ejbLoad refills them from the database, and ejbPassivate
 * and ejbRemove drop them. Each mutator (setName, addEntry, removeEntry, addOwner, removeOwner)
 * first discards the cached AclInfo and then requires the caller to pass checkOwner. It then
 * writes to the database or the owner tree at once, which is why ejbStore does nothing.
 * checkPermission answers from the in-memory maps and looks up, through the group home, each group
 * entry that grants the permission.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.EjbUtil;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.IdCounter;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.AclInfoImpl;
import com.dorvavia.ejb.xdoclet.XDocletDataSource;
import com.dorvavia.ejb.xdoclet.XDocletEntityBean;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AllPrincipalsId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.PrincipalIdFactory;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.SerializableIterator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

public class AclBean implements EntityBean, XDocletGlobalSettings,
                                XDocletDataSource, XDocletEntityBean
{
    /**
     * Passed as the source class name to every entering, exiting and logp call in this bean.
     */
    protected static final String CLASS =  AclBean.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * setName rejects longer names: a 33-character name throws IllegalArgumentException, while a
     * 32-character one is written.
     */
    public static final int MAX_NAME_LEN = 32;

    /**
     * aclData holds one row per ACL, keyed by the id column; the constants below name its columns
     * and are concatenated into the SQL strings.
     */
    public static final String TABLE_ACL_DATA = "aclData";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CREATION_TIME = "creationTime";
    public static final String FIRST_OWNER_ID = "firstOwnerId";

    /**
     * acl holds one row per (aclId, principalId, permission), so a principal with three
     * permissions has three rows.
     */
    public static final String TABLE_ACL = "acl";
    public static final String ACL_ID = "aclId";
    public static final String PRINCIPAL_ID = "principalId";
    public static final String PERMISSION = "permission";
    
    /**
     * aclOwner is not queried directly here; its name, with the aclId and principalId column
     * names, is handed to JdbcPrincipalTree in initialize.
     */
    public static final String TABLE_ACL_OWNER = "aclOwner";
    
    /**
     * aclHome comes from the entity context and groupHome from JNDI; groupHome is used by
     * checkPermission and given to the owner tree.
     */
    protected AclLocalHome aclHome;
    protected GroupLocalHome groupHome;

    protected DataSource dataSource;

    protected EntityContext ctx;

    /**
     * Per-identity state, set by initialize, ejbLoad and ejbCreate and cleared by uninitialize.
     */
    protected AclId aclId;
    protected String name;
    protected long creationTime;
    protected PrincipalId firstOwnerId;

    /**
     * Lazily built snapshot returned by getAclInfo; null means it must be rebuilt, and dirty and
     * ejbLoad set it to null.
     */
    protected AclInfo aclInfo;
    /** key: PrincipalId, value: AclEntry */
    protected HashMap allEntries;
    /** key: PrincipalId, value: AclEntry */
    protected HashMap groupEntries;
    /**
     * Owner tree for this ACL's rows in aclOwner, rebuilt by initialize for each new identity and
     * filled by ejbLoad through load.
     */
    protected PrincipalTree owners;

    /**
     * Only logs; resources are acquired in setEntityContext and per-identity state in initialize.
     */
    public AclBean() {
        logger.entering(CLASS, "AclBean");

        logger.exiting(CLASS, "AclBean");
    }

    /**
     * Runs before any other callback on the instance, so the data source and both homes are ready
     * when initialize builds the owner tree. A NamingException is rethrown as EJBException, so the
     * instance is never left half set up.
     */
    public void setEntityContext(EntityContext ctx)
    {
        logger.entering(CLASS, "setEntityContext", ctx);

        try {
            this.ctx = ctx;
            dataSource = EjbUtil.getDataSource();

            try {
                Context initial = new InitialContext();
                // The bean's own local home is taken from the context rather than looked up by
                // name.
                aclHome = (AclLocalHome)ctx.getEJBLocalHome();

                // The group home is found through the component environment entry and narrowed to
                // GroupLocalHome.
                Object objref = initial.lookup("java:comp/env/ejb/GroupLocal");
                groupHome = (GroupLocalHome)PortableRemoteObject.narrow(
                    objref, GroupLocalHome.class);
            } catch (NamingException e) {
                throw new EJBException(e);
            }
        } finally {
            logger.exiting(CLASS, "setEntityContext");
        }
    }

    /**
     * Releases what setEntityContext acquired; initialize cannot run again until a new context is
     * set.
     */
    public void unsetEntityContext() {
        logger.entering(CLASS, "unsetEntityContext");
        
        try {
            ctx = null;

            aclHome = null;
            groupHome = null;

            dataSource = null;
        } finally {
            logger.exiting(CLASS, "unsetEntityContext");
        }
    }

    /**
     * Binds the instance to aclId and resets every field to empty without reading the database;
     * ejbLoad fills them. It needs groupHome and dataSource already set, because the owner tree is
     * built from them and the id's int value.
     */
    protected void initialize(AclId aclId) {
        this.aclId = aclId;
 
        name = null;
        creationTime = 0;
        firstOwnerId = null;

        // groupEntries holds the subset of allEntries whose keys are GroupId, with the same
        // AclEntry objects, so checkPermission scans only groups.
        allEntries = new HashMap();
        groupEntries = new HashMap();
        
        owners = new JdbcPrincipalTree(
            groupHome, dataSource, TABLE_ACL_OWNER, ACL_ID, PRINCIPAL_ID, aclId.getAclIdInt());        
    }

    /**
     * Drops all per-identity state but keeps the context, data source and homes for reuse by
     * another identity.
     */
    protected void uninitialize()
    {
        aclId = null;
        this.name = null;
        this.creationTime = 0;
        firstOwnerId = null;

        aclInfo = null;
        allEntries = null;
        groupEntries = null;
        
        owners = null;
    }
    
    public void ejbActivate()
    {
        // Read from the context because the aclId field is still null while the instance is
        // pooled.
        AclId aclId = (AclId)ctx.getPrimaryKey();
        logger.entering(CLASS, "ejbActivate", aclId);           
        
        try {
            initialize(aclId);
        } finally {
            logger.exiting(CLASS, "ejbActivate");        
        }
    }

    /**
     * Clears the identity bound in ejbActivate or ejbCreate so the pooled instance holds no stale
     * caches.
     */
    public void ejbPassivate()
    {
        logger.entering(CLASS, "ejbPassivate", aclId);
        
        try {
            uninitialize();
        } finally {
            logger.exiting(CLASS, "ejbPassivate");                    
        }
    }

    /**
     * Reads the data row, then the permission rows, then the owner tree. A missing data row throws
     * NoSuchEntityException, so the container treats the entity as removed.
     */
    public void ejbLoad() {
        logger.entering(CLASS, "ejbLoad", aclId);
        
        try {
            // The maps are cleared rather than created, so initialize must have run first;
            // clearing stops rows deleted elsewhere from lingering in the cache.
            aclInfo = null;
            allEntries.clear();
            groupEntries.clear();

            Connection con = null;
            PreparedStatement statement = null;
            ResultSet rset = null;
            String query = null;
            
            try {
                // One connection serves both queries and is closed in the finally block below.
                con = dataSource.getConnection();
    
                query = "SELECT name,creationTime,firstOwnerId FROM " +
                    TABLE_ACL_DATA + " WHERE " + ID + "=?";
    
                statement = con.prepareStatement(query);
                statement.setInt(1, aclId.getAclIdInt());
    
                rset = statement.executeQuery();
                if (!rset.next()) {
                    throw new NoSuchEntityException("Acl removed: " +
                                                    aclId);
                }
    
                // Trailing spaces are trimmed from every string column read in this method before
                // it is used.
                name = rset.getString(NAME);
                name = JDBCUtil.trimTrailingSpaces(name);
    
                // The column holds seconds as an int; the cast to long comes before the multiply,
                // since 2,000,000,000 seconds gives 2,000,000,000,000 ms, far beyond the int
                // range.
                creationTime = 1000*((long)rset.getInt(CREATION_TIME));
    
                String firstOwnerIdString = rset.getString(FIRST_OWNER_ID);
                firstOwnerIdString = JDBCUtil.trimTrailingSpaces(firstOwnerIdString);
                // A null or empty first owner column skips parsing; an unparseable value is logged
                // as a warning and does not fail the load.
                if (firstOwnerIdString != null && 
                    firstOwnerIdString.length() > 0)
                {
                    try {
                        firstOwnerId = PrincipalIdFactory.createPrincipalId(firstOwnerIdString);
                    } catch (IllegalArgumentException e) {
                        logger.logp(
                            Level.WARNING,
                            CLASS,
                            "ejbLoad",
                            "Invalid firstOwnerId '" + firstOwnerIdString + "' " +
                            "for acl " + aclId.getAclIdInt());
                    }
                }
                
                // The first query's result set and statement are closed here because the variables
                // are reused and the finally block closes only the last ones.
                rset.close();
                statement.close();

                query = "SELECT principalId,permission FROM " +
                    TABLE_ACL + " WHERE " + ACL_ID + "=?";
                statement = con.prepareStatement(query);
                statement.setInt(1, aclId.getAclIdInt());
                rset = statement.executeQuery();

                // Each row adds one permission, and rows for the same principal merge into one
                // entry: rows (u1, read) and (u1, write) give a single entry for u1 with read and
                // write.
                while (rset.next()) {
                    String principalId = rset.getString(PRINCIPAL_ID);
                    principalId = JDBCUtil.trimTrailingSpaces(principalId);           
    
                    String permission = rset.getString(PERMISSION);
                    permission = JDBCUtil.trimTrailingSpaces(permission);
    
                    // Rows with a null or empty principal id are skipped without a warning.
                    if (principalId == null ||
                        principalId.length() <= 0) 
                    {
                        continue;
                    }

                    PrincipalId principal = null;
                    // An unparseable principal id is logged and leaves principal null, so the row
                    // is skipped.
                    try {
                        principal = PrincipalIdFactory.createPrincipalId(principalId);
                    } catch (IllegalArgumentException e) {
                        logger.logp(
                            Level.WARNING,
                            CLASS,
                            "ejbLoad",
                            "skipping invalid principal id '" +
                            principalId + "' for acl id " +
                            aclId.getAclIdInt() + " in table " + TABLE_ACL);
                    }

                    if (principal != null) {
                        AclEntry entry = (AclEntry)allEntries.get(principal);
                        if (entry == null) {
                            entry = new AclEntry(principal);
                            allEntries.put(principal, entry);
                            // Only a newly created entry is registered, so a group key appears in
                            // groupEntries once, with the same object as in allEntries.
                            if (principal instanceof GroupId) {
                                groupEntries.put(principal, entry);
                            }
                        }
                        entry.addPermission(permission);
                    }
                }
            } finally {
                // Closes the connection, statement and result set whether or not the reads
                // succeeded.
                JDBCUtil.close(con, statement, rset);
            }
            
            // The owner tree loads after the connection is closed; any failure it reports becomes
            // an EJBException. SQL errors from the block above are converted at the outer catch.
            try {
                owners.load();
            } catch (Exception e) {
                throw new EJBException(e);                
            }
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            logger.exiting(CLASS, "ejbLoad");            
        }
    }


    /**
     * Deletes the owner rows, the permission rows and then the data row on one connection, so the
     * row that marks the ACL as existing goes last.
     */
    public void ejbRemove() throws RemoveException {
        logger.entering(CLASS, "ejbRemove", aclId);
        
        try {
            Connection con = null;
            PreparedStatement statement = null;
            String query = null;
            try {
                con = dataSource.getConnection();
    
                // The id is read once and bound into all three DELETE statements.
                int aclIdInt = aclId.getAclIdInt();
    
                query = "DELETE FROM " + TABLE_ACL_OWNER + " WHERE " +
                    ACL_ID + "=?";
    
                statement = con.prepareStatement(query);
                statement.setInt(1, aclIdInt);
    
                statement.executeUpdate();
                statement.close();
    
                query = "DELETE FROM " + TABLE_ACL + " WHERE " +
                    ACL_ID + "=?";
    
                statement = con.prepareStatement(query);
                statement.setInt(1, aclIdInt);
    
                statement.executeUpdate();
                statement.close();
    
                query = "DELETE FROM " + TABLE_ACL_DATA + " WHERE " + ID + "=?";
                statement = con.prepareStatement(query);
                statement.setInt(1, aclIdInt);
                statement.executeUpdate();
    
                // State is cleared only after all three deletes run. A SQLException is converted
                // and rethrown before this point, leaving the fields as they were.
                uninitialize();
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(con, statement);
            }
        } finally {
            logger.exiting(CLASS, "ejbRemove");            
        }
    }

    public void ejbStore()
    {
        logger.entering(CLASS, "ejbStore", aclId);
        
        // Nothing to store here, since the ACL tables are updated
        // immediately on every change.

        logger.exiting(CLASS, "ejbStore");
    }

    /**
     * Takes a new id from the ACL id counter and inserts the data row with the creation time and
     * first owner; the name column is not set, so getName returns null until setName. The bean's
     * state is then initialized and the first owner added to the owner tree.
     */
    public AclId ejbCreate(PrincipalId firstOwner) throws CreateException
    {
        logger.entering(CLASS, "ejbCreate", firstOwner);         
        
        try {
            AclId id;
            
            Connection con = null;
            PreparedStatement statement = null;
            ResultSet rset = null;
            String query;
            try {
                con = dataSource.getConnection();
    
                // The counter is locked, loaded, incremented and stored on the same connection
                // before the insert, and the new value is cast to int for the int id columns.
                IdCounter counter = new IdCounter(IdCounter.COUNTER_TYPE_IDS.COUNTER_ACLID, con);
                counter.lockAndLoad();
                int aclIdInt = (int)counter.increment();
                counter.store();
    
                // The field keeps milliseconds, but the row keeps whole seconds: 1,500,000,000,123
                // ms is stored as 1,500,000,000, and a later ejbLoad yields 1,500,000,000,000.
                long creationTime = System.currentTimeMillis();
    
                query = "INSERT INTO " + TABLE_ACL_DATA + 
                        " (" + ID + "," + CREATION_TIME + "," + FIRST_OWNER_ID + ")" +
                        " VALUES (?,?,?)";
    
                statement = con.prepareStatement(query);
                statement.setInt(1, aclIdInt);
                statement.setInt(2, (int)(creationTime/1000));
                statement.setString(3, firstOwner.getPrincipalIdString());
    
                statement.executeUpdate();
    
                id = new AclId(aclIdInt);
    
                // initialize zeroes creationTime and firstOwnerId, so both are assigned after it.
                initialize(id);
                this.creationTime = creationTime;
                firstOwnerId = firstOwner;            
                try {
                    // Any exception from the owner tree becomes an EJBException.
                    owners.add(firstOwner);
                } catch (Exception e) {
                    throw new EJBException(e);
                }
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(con, statement, rset);
            }
            
            return id;
        } finally {
            logger.exiting(CLASS, "ejbCreate");                
        }
    }

    public void ejbPostCreate(PrincipalId firstOwner)
        throws CreateException
    {
        logger.entering(CLASS, "ejbPostCreate", firstOwner);
        
        // Nothing.

        logger.exiting(CLASS, "ejbPostCreate");
    }
    
    /**
     * Only confirms that a data row exists. A null id throws FinderException, a missing row throws
     * ObjectNotFoundException, and otherwise a new AclId is built from the stored id.
     */
    public AclId ejbFindByPrimaryKey(AclId id)
        throws FinderException
    {
        logger.entering(CLASS, "ejbFindByPrimaryKey", id);     
        
        try {        
            if (id == null) {
                throw new FinderException("null acl id");
            }
    
            Connection con = null;
            PreparedStatement statement = null;
            ResultSet rset = null;
            String query;
    
            try {
                con = dataSource.getConnection();
    
                query = "SELECT " + ID + " FROM " + TABLE_ACL_DATA + " WHERE " +
                    ID + "=?";
                statement = con.prepareStatement(query);
    
                int aclIdInt = id.getAclIdInt();
    
                statement.setInt(1, aclIdInt);
                rset = statement.executeQuery();
                if (!rset.next()) {
                    throw new ObjectNotFoundException("Acl with ID " +
                                                      aclIdInt + " not found");
                }
                return new AclId(rset.getInt(ID));
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(con, statement, rset);
            }
        } finally {
            logger.exiting(CLASS, "ejbFindByPrimaryKey");            
        }
    }

    /**
     * Drops only the cached snapshot; the maps and fields stay as they are. Every mutator calls it
     * before checkOwner, so even a call that is then refused clears the cache, and getAclInfo
     * rebuilds it.
     */
    protected void dirty() {
        aclInfo = null;
    }
    
    /**
     * Builds the snapshot from the current fields plus array copies of the entries and owner
     * principals, then reuses it until dirty or ejbLoad resets it.
     */
    public AclInfo getAclInfo() {
        logger.entering(CLASS, "getAclInfo");        
        
        try {
            if (aclInfo == null) {
                aclInfo = 
                    new AclInfoImpl(aclId, name, creationTime, firstOwnerId,
                                    getEntries(), getOwnersPrincipals());
            }
    
            return aclInfo;
        } finally {
            logger.exiting(CLASS, "getAclInfo");            
        }
    }

    public AclId getAclId() {
        logger.entering(CLASS, "getAclId");   
        
        try {
            return aclId;
        } finally {
            logger.exiting(CLASS, "getAclId");            
        }
    }
    
    public String getName() {
        logger.entering(CLASS, "getName");

        try {
            return name;
        } finally {
            logger.exiting(CLASS, "getName");            
        }
    }

    /**
     * The caller must be a logged-in owner, and the name must be non-null and at most MAX_NAME_LEN
     * characters. The field changes only after the UPDATE succeeds.
     */
    public void setName(String name, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "setName", new Object[] {name, caller});

        try {
            dirty();

            checkOwner(caller);

            if (name == null || name.length() > MAX_NAME_LEN) {
                throw new IllegalArgumentException("null or too long name");
            }

            Connection con = null;
            PreparedStatement statement = null;
            String query = null;
            try {
                con = dataSource.getConnection();
    
                query = "UPDATE " + TABLE_ACL_DATA + " SET " + NAME + "=? " +
                    "WHERE " + ID + "=?";
                statement = con.prepareStatement(query);
                statement.setString(1, name);
                statement.setInt(2, aclId.getAclIdInt());
    
                int numRows = statement.executeUpdate();
                // Anything other than exactly one updated row means the data row is gone, reported
                // as EJBException.
                if (numRows != 1) {
                    throw new EJBException("no such acl");
                }
    
                this.name = name;
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(con, statement);
            }
        } finally {
            logger.exiting(CLASS, "setName");            
        }
    }

    public long getCreationTime() {
        logger.entering(CLASS, "getCreationTime");

        try {
            return creationTime;
        } finally {
            logger.exiting(CLASS, "getCreationTime");            
        }
    }

    public PrincipalId getFirstOwnerId() {
        logger.entering(CLASS, "getFirstOwnerId");

        try {
            return firstOwnerId;
        } finally {
            logger.exiting(CLASS, "getFirstOwnerId");            
        }
    }

    /** Checks if a user or group has a specified permission.
     *
     * Checks if a specified user or group has permission to perform some action
     * on the object.
     *
     * If <code>principalId</code> is <code>null</code>, the ACE for
     * <code>AllPrincipalsId.ALL_PRINCIPALS_ID</code> will be used for checking
     * the permission.
     *
     * The caller should call <code>validateSessionKey</code> before checking
     * permissions for the caller's user ID.
     *
     * @param principalId ID for user to check permission for, or
     * <code>null</code> to check permissions for any users.
     *
     * @throws IllegalArgumentException if <code>permission</code> is
     * <code>null</code>.
     */
    public boolean checkPermission(PrincipalId principalId,
                                   String permission)
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "checkPermission",
                            new Object[] { principalId, permission });

        try {
            PrincipalId p = principalId;
    
            if (permission == null) {
                throw new IllegalArgumentException("null permission");
            }
    
            // With no principal given, the ALL_PRINCIPALS_ID entry is the one checked.
            if (p == null) {
                p = AllPrincipalsId.ALL_PRINCIPALS_ID;
            }
    
            // always check specific entry first
            AclEntry entry = (AclEntry)allEntries.get(p);
            if (entry != null && entry.checkPermission(permission)) {
                return true;
            }
    
            // then all groups
            Iterator i = groupEntries.values().iterator();
            // Only group entries that grant the permission are looked up, and the first group that
            // has p as a member returns true. For example, if an entry for group g1 grants read
            // and p belongs to g1, p gets read without an entry of its own.
            while (i.hasNext()) {
                AclEntry g = (AclEntry)i.next();
                if (g.checkPermission(permission)) {
                    GroupId groupId = (GroupId)g.getPrincipalId();
    
                    GroupLocal group;
                    try {
                        group = groupHome.findByPrimaryKey(groupId);
                    } catch (FinderException e) {
                        // Hmm. The group does not exist, but we have allowed the ACL
                        // to keep it, so we'll fail silently and just don't let
                        // it help anyone check permission.
                        logger.logp(
                            Level.WARNING,
                            CLASS,
                            "checkPermission",
                            "found non-existing group: " + groupId.getPrincipalIdString());
                        continue;
                    }
    
                    // The group decides membership; a group that does not hold p lets the loop
                    // move to the next group entry.
                    if (group.isMemberSpecial(p)) {
                        return true;
                    }
                }
            }
            
            // Reached when neither p's own entry nor any granting group allows the permission.
            return false;
        } finally {
            logger.exiting(CLASS, "checkPermission");            
        }
    }

    /**
     * Wraps an iterator over the values of allEntries, one AclEntry per principal.
     */
    public Iterator entries()
    {
        logger.entering(CLASS, "entries");
        try {
            return new SerializableIterator(allEntries.values().iterator());
        } finally {
            logger.exiting(CLASS, "entries");            
        }
    }

    /**
     * Copies the entries into an array sized to the map; getAclInfo uses it.
     */
    protected AclEntry[] getEntries()
    {
        logger.entering(CLASS, "getEntries");
        try {
            Collection c = allEntries.values();
            return (AclEntry[])c.toArray(new AclEntry[c.size()]);
        } finally {
            logger.exiting(CLASS, "getEntries");            
        }
    }

    /**
     * Returns null when the principal has no entry.
     */
    public AclEntry getEntry(PrincipalId principalId)
    {
        logger.entering(CLASS, "getEntry", principalId);
        try {
            return (AclEntry)allEntries.get(principalId);
        } finally {
            logger.exiting(CLASS, "getEntry");            
        }
    }
    
    /**
     * Replaces the principal's whole permission set. Existing rows are deleted, and then one row
     * is inserted for each non-empty permission. It returns true only if no entry was cached
     * before. For example, an existing entry with read and write, replaced by one with read only,
     * loses both rows and gets back a single read row.
     */
    public boolean addEntry(AclEntry entry, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "addEntry", new Object[] {entry, caller});

        try {
            dirty();

            checkOwner(caller);
    
            PrincipalId principalId = entry.getPrincipalId();
            String principalIdString = principalId.getPrincipalIdString();
    
            // Whether the entry is new is judged from the in-memory map, not by querying the
            // table.
            boolean isNew = (allEntries.get(principalId) == null);
    
            int aclIdInt = aclId.getAclIdInt();
    
            Connection con = null;
            PreparedStatement statement = null;
            String query = null;
            try {
                con = dataSource.getConnection();
    
                // delete old perms if any
                if (!isNew) {
                    query = "DELETE FROM " + TABLE_ACL + " WHERE " +
                        ACL_ID + "=?" + " AND " + PRINCIPAL_ID + "=?";
    
                    statement = con.prepareStatement(query);
    
                    statement.setInt(1, aclIdInt);
                    statement.setString(2, principalIdString);
                    statement.executeUpdate();
                    // The DELETE statement is closed and set to null here so the finally block
                    // does not close it again and the variable can hold the INSERT statement.
                    JDBCUtil.close(statement);
                    statement = null;
                }
    
                // add new perms
                query = "INSERT INTO " + TABLE_ACL +
                    " (" + ACL_ID + "," + PRINCIPAL_ID + "," + PERMISSION + ")" +
                    " VALUES (?,?,?)";
    
                int addCount = 0;
                for (Iterator i = entry.permissions(); i.hasNext() ;) {
                    String perm = (String)i.next();
                    // Null and empty permissions are skipped, so an entry with none of its own
                    // gets no rows but is still cached.
                    if (perm == null || perm.length() <= 0) {
                        continue;
                    }
                    // The INSERT is prepared lazily on the first usable permission, so no
                    // statement is created when there is nothing to add.
                    if (addCount == 0) {
                        statement = con.prepareStatement(query);
                    }
                    statement.setInt(1, aclIdInt);
                    statement.setString(2, principalIdString);
                    statement.setString(3, perm);
                    statement.addBatch();
                    ++addCount;
                }
                if (addCount > 0) {
                    // Runs all queued inserts as one batch.
                    JDBCUtil.executeBatch(statement, addCount, true);
                }
                // update in-memory cache
                allEntries.put(principalId, entry);
                if (principalId instanceof GroupId) {
                    groupEntries.put(principalId, entry);
                }
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(con, statement);
            }
    
            // return value: true if no ACE existed for principalId before
            return isNew;
        } finally {
            logger.exiting(CLASS, "addEntry");            
        }
    }

    /**
     * Returns false without touching the database when no entry is cached; otherwise it deletes
     * every row for the principal and removes the entry from both maps.
     */
    public boolean removeEntry(PrincipalId principalId, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "removeEntry", new Object[] {principalId, caller});

        try {
            dirty();

            checkOwner(caller);
    
            if (allEntries.get(principalId) == null) {
                return false;
            }
    
            Connection con = null;
            PreparedStatement statement = null;
            String query = null;
            try {
                con = dataSource.getConnection();
    
                query = "DELETE FROM " + TABLE_ACL + " WHERE " +
                    ACL_ID + "=?" + " AND " + PRINCIPAL_ID + "=?";
    
                statement = con.prepareStatement(query);
    
                statement.setInt(1, aclId.getAclIdInt());
                statement.setString(2, principalId.getPrincipalIdString());
                statement.executeUpdate();
    
                // A group key is removed from groupEntries as well, so checkPermission no longer
                // consults it.
                allEntries.remove(principalId);
                if (principalId instanceof GroupId) {
                    groupEntries.remove(principalId);
                }
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(con, statement);
            }
    
            return true;
        } finally {
            logger.exiting(CLASS, "removeEntry");            
        }
    }
    
    /**
     * Wraps the owner tree's iterator in a SerializableIterator.
     */
    public Iterator owners() {
        logger.entering(CLASS, "owners");
        
        try {
            return new SerializableIterator(owners.iterator());
        } finally {
            logger.exiting(CLASS, "owners");            
        }
    }

    /**
     * Copies the owner tree's members into an array sized to the set; getAclInfo uses it.
     */
    protected PrincipalId[] getOwnersPrincipals() {
        logger.entering(CLASS, "getOwnersPrincipals");
               
        try {
            Set p = owners.members();
            return (PrincipalId[])p.toArray(new PrincipalId[p.size()]);
        } finally {
            logger.exiting(CLASS, "getOwnersPrincipals");            
        }
    }

    /**
     * Delegates to the owner tree's containsRecursive, and a RemoteException from it becomes an
     * EJBException.
     */
    public boolean isOwner(PrincipalId owner) {
        logger.entering(CLASS, "isOwner", owner);
        
        try {
            return owners.containsRecursive(owner);
        } catch (RemoteException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "isOwner");            
        }
    }

    /**
     * Returns what the owner tree's add reports, after the caller passes checkOwner; any exception
     * from the tree becomes an EJBException.
     */
    public boolean addOwner(PrincipalId owner, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "addOwner", new Object[] {owner, caller});

        try {
            dirty();

            checkOwner(caller);
    
            boolean wasNewOwner;
            try {
                wasNewOwner = owners.add(owner);
            } catch (Exception e) {
                throw new EJBException(e);
            }
    
            return wasNewOwner;
        } finally {
            logger.exiting(CLASS, "addOwner");            
        }
    }

    /**
     * Returns what the owner tree's remove reports, after the caller passes checkOwner; any
     * exception from the tree becomes an EJBException.
     */
    public boolean removeOwner(PrincipalId owner, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "removeOwner", new Object[] {owner, caller});

        try {
            dirty();

            checkOwner(caller);
    
            boolean wasOwner;
            try {
                wasOwner = owners.remove(owner);
            } catch (Exception e) {
                throw new EJBException(e);
            }
                
            return wasOwner;
        } finally {
            logger.exiting(CLASS, "removeOwner");            
        }
    }
    
    /**
     * Runs three checks in order: a null caller is refused, then the session key must validate
     * against the static secret, and only then is ownership tested.
     */
    protected void checkOwner(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if (caller == null) {
            throw new PermissionDeniedException("null owner");
        }

        UserId userId = caller.getUserId();
        // The id string is taken before validation so both error messages can name the user; a
        // caller with no user id shows as null.
        String userIdString = userId != null ? userId.getPrincipalIdString() : null;
        if (!caller.validateSessionKey(UserSecurityConstants.staticSecret)) {
            throw new InvalidSessionKeyException
                (userIdString + " is not logged in");
        }

        // Ownership goes through isOwner, so it uses the same owner tree lookup as outside
        // callers.
        if (!isOwner(userId)) {
            throw new PermissionDeniedException
                (userIdString + " is not an owner of acl " +
                 aclId.getAclIdInt());
        }
    }
}
