/*
 * Stores one group entity in JDBC tables: a groupData row for the group itself, plus groupMember
 * and groupOwner rows that link the group to principal id strings. A group takes one of three
 * forms. An ordinary group keeps its members and owners in JdbcPrincipalTree objects. An
 * LDAP-backed group has a non-null ldapGroupDn, takes its members and name from an
 * LdapGroupPrincipalTree and has no owners. The AllPrincipalsId key stands for a virtual group
 * that has no row, counts every principal as a member and rejects all changes. The call order is
 * setEntityContext (data source and config), then ejbActivate or ejbCreate (key), then ejbLoad
 * (row and trees), then mutators, which pass through checkOwner before handing work to the trees.
 * Finders allocate ids from a locked counter and create groupData rows for LDAP groups on demand.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.EjbUtil;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.IdCounter;
import com.dorvavia.ejb.cm.MajorConfigRead;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.GroupInfoImpl;
import com.dorvavia.ejb.xdoclet.XDocletDataSource;
import com.dorvavia.ejb.xdoclet.XDocletEntityBean;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Implementation of the Group entity bean. Each row in the groupData
 * table represents one group. The groupMember table maps groups to their
 * members and the groupOwner table maps groups to their owners.
 */
public class GroupBean implements EntityBean, XDocletGlobalSettings,
                                  XDocletDataSource, XDocletEntityBean
{
    /**
     * Used as the source class name in every logger entering and exiting call in this bean.
     */
    protected final static String CLASS = GroupBean.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * These table and column names are concatenated into every SQL statement below, so renaming a
     * constant changes each query that uses it.
     */
    public static final String TABLE_GROUP_DATA = "groupData";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CREATION_TIME = "creationTime";
    public static final String FIRST_OWNER_ID = "firstOwnerId";
    public static final String LDAP_GROUP_DN = "ldapGroupDn";

    /**
     * A groupMember row pairs an integer GROUP_ID with a PRINCIPAL_ID string. Groups are
     * principals too, so ejbRemove also deletes by PRINCIPAL_ID to drop this group from other
     * groups.
     */
    public static final String TABLE_GROUP_MEMBER = "groupMember";
    public static final String GROUP_ID = "groupId";
    public static final String PRINCIPAL_ID = "principalId";

    /**
     * groupOwner reuses the GROUP_ID and PRINCIPAL_ID column names of groupMember.
     */
    public static final String TABLE_GROUP_OWNER = "groupOwner";

    /**
     * Name reported for the virtual all-principals group, which has no groupData row to read a
     * name from.
     */
    protected static final String ALL_PRINCIPALS_NAME = "all principals";

    /**
     * Shared iterator built over null, returned by members, groupMembers and owners when there is
     * nothing to list.
     */
    protected static final Iterator EMPTY_ITERATOR =
        new SerializableIterator(null);

    /**
     * One zero-length array serves every caller, because an array of length zero has no elements
     * to change.
     */
    protected static final PrincipalId[] EMPTY_PRINCIPALS =
        new PrincipalId[0];

    /**
     * Set in setEntityContext from the context's local home, passed to JdbcPrincipalTree and used
     * by isMemberSpecial to find subgroups.
     */
    protected GroupLocalHome groupHome;
    protected DataSource dataSource;
    /**
     * Created lazily by getLdapUtil and dropped in unsetEntityContext.
     */
    protected LdapUtil ldapUtil;
    /**
     * Created and initialised against dataSource in setEntityContext; getLdapUtil reads the LDAP
     * settings from it.
     */
    protected MajorConfigRead userMajorConfig;

    /**
     * Gives ejbActivate the primary key of the entity this instance is about to serve.
     */
    protected EntityContext ctx;
    
    //
    // Data
    //

    /** @ejb.pk */
    protected GroupId groupId;
    
    /**
     * For LDAP groups ejbLoad replaces the database value with the name reported by the LDAP
     * member tree.
     */
    protected String name;

    /**
     * Zero means the column size has not been looked up yet; getNameColumnSize fills it on first
     * use and keeps it for the life of the instance.
     */
    protected int nameColumnSize;
    
    /**
     * Kept in milliseconds but stored in the database as whole seconds. For example, 1700000000123
     * ms is inserted as 1700000000 and loaded back as 1700000000000, so the sub-second part is
     * lost.
     */
    protected long creationTime;
    /**
     * Stays null when the column is empty or cannot be parsed into a principal id.
     */
    protected PrincipalId firstOwnerId;

    /**
     * Null for ordinary groups. A non-null value selects the LDAP member tree, hides owners and
     * makes checkOwner refuse every change. ejbLoad turns an empty column into null.
     */
    protected String ldapGroupDn;

    // Loaded from groupMember and groupOwner in ejbLoad
    protected PrincipalTree members;
    /**
     * Null for LDAP groups and the virtual group. Each owner method either returns early for those
     * groups or goes through checkOwner, which rejects them, before it touches this field.
     */
    protected PrincipalTree owners;
    
    //
    // Special EJB life cycle methods
    //

    public GroupBean()
    {
        // The constructor only logs; the data source, home and config are obtained in
        // setEntityContext.
        logger.entering(CLASS, "GroupBean");
        logger.exiting(CLASS, "GroupBean");
    }

    /**
     * @see javax.ejb.EntityBean#setEntityContext 
     **/
    public void setEntityContext(EntityContext ctx) 
    {
        logger.entering(CLASS, "setEntityContext", ctx);
        
        try 
        {
            // The context is stored first because the local home is read from it two lines below.
            this.ctx = ctx;

            // Every SQL statement in this bean takes its connection from this data source.
            dataSource = EjbUtil.getDataSource();

            groupHome = (GroupLocalHome) ctx.getEJBLocalHome();

            try
            {
                // Any failure while creating or initialising the config is rethrown as
                // EJBException, a system exception, so the instance does not reach service without
                // it.
                userMajorConfig = new MajorConfigRead();
                userMajorConfig.init(dataSource);
            }
            catch(Exception e)
            {
                throw new EJBException(e);
            } 

        } finally {
            logger.exiting(CLASS, "setEntityContext");
        }
    }

    /**
     * @see javax.ejb.EntityBean#unsetEntityContext 
     **/
    public void unsetEntityContext() 
    {
        logger.entering(CLASS, "unsetEntityContext");

        try 
        {
            // Every reference taken in setEntityContext is dropped here. userMajorConfig is
            // destroyed, as the counterpart of its init call, before its reference is cleared.
            ctx = null;
            groupHome = null;
            dataSource = null;
            ldapUtil = null;
            userMajorConfig.destroy();
            userMajorConfig = null;

        } finally {
            logger.exiting(CLASS, "unsetEntityContext");
        }
    }

    /**
     * PRE: groupId param is valid
     */
    protected void initialize(GroupId groupId)
    {
        // Only in-memory state is set here and no database access happens; ejbLoad fills in the
        // rest.
        this.groupId = groupId;

        // The virtual group gets a fixed name and no trees. ejbLoad returns before
        // initMembersAndOwners for this key, so its trees are never built.
        if (groupId instanceof AllPrincipalsId) {
            this.name = ALL_PRINCIPALS_NAME;
            this.creationTime = 0;
            this.firstOwnerId = null;
            this.ldapGroupDn = null;
            this.members = null;
            this.owners = null;	    
        } else {
            // The name stays null until ejbLoad reads it. Leaving both trees null makes
            // initMembersAndOwners build fresh ones on the next load.
            this.name = null;
            this.creationTime = 0;
            this.firstOwnerId = null;
            // Special init for members and owners making the initialize-method not db-querying
            this.members = null;
            this.owners = null;
        }
    }

    /**
     * Clears all per-entity state when the instance is passivated or removed. nameColumnSize is
     * kept because it describes the table, not the entity.
     */
    protected void uninitialize()
    {
        this.groupId = null;
        this.name = null;
        this.creationTime = 0;
        this.firstOwnerId = null;
        this.ldapGroupDn = null;
        this.members = null;
        this.owners = null;
    }

    protected void initMembersAndOwners()
    {
        // Returns early only when both trees exist. For an LDAP group owners stays null, so every
        // call builds a new LdapGroupPrincipalTree for members.
        if(members != null && owners != null) {
            return;
        }

        // An ordinary group gets two JDBC trees over groupMember and groupOwner, keyed by the
        // integer group id.
        if(ldapGroupDn == null) {
            members = new JdbcPrincipalTree(
                this.groupHome, this.dataSource, TABLE_GROUP_MEMBER,
                GROUP_ID, PRINCIPAL_ID, this.groupId.getGroupIdInt());

            owners = new JdbcPrincipalTree(
                this.groupHome, this.dataSource, TABLE_GROUP_OWNER,
                GROUP_ID, PRINCIPAL_ID, this.groupId.getGroupIdInt());

        } else 
        {
            // An LDAP-backed group reads its members through the LDAP utility using the stored DN;
            // it has no owner tree.
            members = new LdapGroupPrincipalTree(
                this, getLdapUtil(), dataSource, ldapGroupDn);
            
            owners = null;
        }
    }

    /**
     * @see javax.ejb.EntityBean#ejbActivate() 
     **/
    public void ejbActivate() 
    {
        logger.entering(CLASS, "ejbActivate");
        try 
        {
            // The primary key comes from the context, which sets groupId before the container
            // calls ejbLoad.
            initialize((GroupId) ctx.getPrimaryKey());
        } finally {
            logger.exiting(CLASS, "ejbActivate");
        }
    }

    /**
     * @see javax.ejb.EntityBean#ejbPassivate() 
     **/
    public void ejbPassivate() 
    {
        logger.entering(CLASS, "ejbPassivate");
        try 
        {
            // Passivation drops all state so the pooled instance carries nothing into the next
            // entity it serves.
            uninitialize();
        } finally {
            logger.exiting(CLASS, "ejbPassivate");
        }
    }

    /**
     * @see javax.ejb.EntityBean#ejbLoad() 
     **/
    public void ejbLoad() 
    {
        logger.entering(CLASS, "ejbLoad");
        try 
        {
            // NOTE: Initialize set the fields to null when appropriate

		if(groupId instanceof AllPrincipalsId) {
			// Nothing to load from the db
			return;
		}

            // The next lines read the groupData row; the trees are built and loaded only after the
            // row is in.
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

    		try
    		{
    			connection = dataSource.getConnection();
    			// Reads the four stored columns of the row whose id equals the integer group id.
    			statement = connection.prepareStatement(
    					"SELECT " + NAME + "," + CREATION_TIME + "," + LDAP_GROUP_DN + "," + FIRST_OWNER_ID +
    					" FROM " + TABLE_GROUP_DATA + " WHERE " +
    					ID + "=?");
    			statement.setInt(1, groupId.getGroupIdInt());
    			resultSet = statement.executeQuery();

    			// A missing row, for example after the group was removed, is reported as
    			// NoSuchEntityException.
    			if(resultSet.next() == false) 
    			{
    				throw new NoSuchEntityException(
    					"No such Group in database: " + groupId);
    			}

    			name = resultSet.getString(NAME);
    			// Values go through JDBCUtil.trimTrailingSpaces before use, as firstOwnerId and
    			// ldapGroupDn do below.
    			name = JDBCUtil.trimTrailingSpaces(name);

    			// seconds to milliseconds
    			creationTime = ((long) resultSet.getInt(CREATION_TIME)) * 1000;

    			String firstOwnerIdStr = resultSet.getString(FIRST_OWNER_ID);
    			firstOwnerIdStr = JDBCUtil.trimTrailingSpaces(firstOwnerIdStr);
    			// An unparseable id is logged as a warning and left unset rather than failing the
    			// load. LDAP groups are inserted with an empty first owner and skip this block.
    			if(firstOwnerIdStr != null && firstOwnerIdStr.length() > 0) 
    			{
    				try {
    					firstOwnerId = PrincipalIdFactory.createPrincipalId(firstOwnerIdStr);
                        
    				} catch(IllegalArgumentException e) 
    				{
    					logger.logp(Level.WARNING, CLASS, "ejbLoad", "invalid " + FIRST_OWNER_ID + " '" + firstOwnerIdStr + "' for group "+groupId.getGroupIdInt());
                    }
    			}

    			ldapGroupDn = resultSet.getString(LDAP_GROUP_DN);
    			ldapGroupDn = JDBCUtil.trimTrailingSpaces(ldapGroupDn);
    			// ejbCreate inserts an empty DN for ordinary groups, so an empty string means "not
    			// LDAP" and is turned into null. initMembersAndOwners relies on this null.
    			if(ldapGroupDn != null && ldapGroupDn.length() == 0) {
    				ldapGroupDn = null;
    			}

    		} catch(SQLException e) 
    		{
    			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
    			
    		} finally {
    			// Connection, statement and result set are closed on both success and failure.
    			JDBCUtil.close(connection, statement, resultSet);
    		}

            // The trees are built after the row is read, so ldapGroupDn is already known when the
            // tree type is chosen.
            initMembersAndOwners();

            try
            {
                // Loading fills the trees. Any failure, including a RemoteException from a tree,
                // becomes EJBException. The owner tree is skipped when it is null, as for LDAP
                // groups.
                members.load();
    			if(owners != null) {
    				owners.load();
    			}
            }
            catch(Exception e)
            {
                throw new EJBException(e);
            }

            // For LDAP groups the name comes from the LDAP tree and overrides the name column,
            // which is never written when such a row is inserted.
            if(ldapGroupDn != null) {
                name = ((LdapGroupPrincipalTree) members).getGroupName();
            }

        } finally {
            logger.exiting(CLASS, "ejbLoad");
        }
    }
    
    /**
     * Remove group, its memberships, members and owners from the database.
     *
	     * @see javax.ejb.EntityBean#ejbRemove()
     **/
    public void ejbRemove() throws RemoveException
    {
        logger.entering(CLASS, "ejbRemove");
        try 
        {
            // The virtual group has no row and refuses removal with an application-level
            // RemoveException.
            if(groupId instanceof AllPrincipalsId) {
                throw new RemoveException("the all pricipals group can't be removed");
            }
            
            Connection connection = null;
            PreparedStatement statement = null;

            try 
            {
                connection = dataSource.getConnection();

                // Remove all occurances of this group as a member of 
                // other groups
                statement = connection.prepareStatement("DELETE FROM " +
                          TABLE_GROUP_MEMBER + " WHERE " + PRINCIPAL_ID + 
                          "=?");
                // The group's principal id string is how other groups list it as a member.
                // groupIdInt is its key in the remaining three deletes, which all run on this one
                // connection.
                statement.setString(1, groupId.getPrincipalIdString());
                int groupIdInt = groupId.getGroupIdInt();
                statement.executeUpdate();
                statement.close();
                
                // Remove all occurances of this group's members
                statement = connection.prepareStatement("DELETE FROM " +
                          TABLE_GROUP_MEMBER + " WHERE " + GROUP_ID + "=?");
                // Deletes this group's own member rows before its groupData row goes.
                statement.setInt(1, groupIdInt);                      
                statement.executeUpdate();
                statement.close();

                // Remove all occurances of this group's owners
                statement = connection.prepareStatement(
                    "DELETE FROM " + TABLE_GROUP_OWNER + " WHERE " + GROUP_ID + "=?");
                // Deletes the owner rows the same way.
                statement.setInt(1, groupIdInt);                      
                statement.executeUpdate();
                statement.close();
                
                // Remove the group from the groupData table
                statement = connection.prepareStatement(
                    "DELETE FROM "+TABLE_GROUP_DATA+" WHERE "+ID+"=?");
                statement.setInt(1, groupIdInt);
                // The groupData row is deleted last. Affected row counts are not checked for any
                // of the four deletes.
                statement.executeUpdate();

                // State is cleared only after all four deletes succeed; if a SQLException is
                // thrown the fields are left as they were.
                uninitialize();
            } catch(SQLException e) 
            {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
                
            } finally 
            {
                // Only the last statement is closed here; each earlier one was closed right after
                // it ran.
                JDBCUtil.close(connection, statement);
            }
            
        } finally {
            logger.exiting(CLASS, "ejbRemove");
        }
    }
 
    /**
     * @see javax.ejb.EntityBean#ejbStore()
     **/
    public void ejbStore() 
    {
        // Nothing is written here. setName updates the row immediately, and member and owner
        // changes are handed to the trees when they happen.
        logger.entering(CLASS, "ejbStore");
        logger.exiting(CLASS, "ejbStore");
    }

    //
    // Entity Object creation
    //

    /**
     * @ejb.create-method 
     **/
    public GroupId ejbCreate(PrincipalId firstOwner) throws CreateException 
    {
        logger.entering(CLASS, "ejbCreate", firstOwner);
        try 
        {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try 
            {
                //process autoincrement counter
                connection = dataSource.getConnection();
                // A new id comes from the shared group-id counter: it is locked and loaded,
                // incremented, then stored on the same connection that runs the insert. The long
                // result is narrowed to int to form the key.
                IdCounter idCounter = new IdCounter(IdCounter.COUNTER_TYPE_IDS.COUNTER_GROUPID, connection);
                idCounter.lockAndLoad();
                int groupIdInt = (int)idCounter.increment();
                idCounter.store();
                
                //set creationTime here before jdbc call
                long theCreationTime = System.currentTimeMillis();

                //insert row into db
                statement = connection.prepareStatement(
                    "INSERT INTO " + TABLE_GROUP_DATA +
                    " (" + ID + "," + CREATION_TIME + 
                        "," + FIRST_OWNER_ID + "," + LDAP_GROUP_DN + ")" +
                    " VALUES (?,?,?,'')");
                // The name column is not set, so a new group's name is null until setName. The DN
                // is inserted as an empty string, which ejbLoad reads as null.
                statement.setInt(1, groupIdInt);
                // milliseconds to seconds
                statement.setInt(2, (int) (theCreationTime / 1000));
                statement.setString(3, firstOwner.getPrincipalIdString());
                statement.executeUpdate();
                
                // Must be valid once primary key returned
                GroupId groupId = new GroupId(groupIdInt);
                // initialize sets the key, then the creation fields are copied onto the bean, so
                // the instance matches the new row without an ejbLoad.
                initialize(groupId);

                this.creationTime = theCreationTime;
                this.firstOwnerId = firstOwner;

                // Set to null explicitly so initMembersAndOwners builds JDBC trees rather than an
                // LDAP tree.
                this.ldapGroupDn = null;
                
                // Must be before add so initialized
                initMembersAndOwners();
                // The first owner is added through the owner tree after the groupData row exists.
                // No ownership check applies here.
                this.owners.add(firstOwner);

                return groupId;
            }
            catch(Exception e) 
            {
                // Every failure, SQL or other, is rethrown as EJBException rather than
                // CreateException.
                throw new EJBException(e);
                
            } finally 
            {
                JDBCUtil.close(connection, statement, resultSet);
            }
            
        } finally {
           logger.exiting(CLASS, "ejbCreate");
        }
    }

    /**
     * No work is needed after creation; ejbCreate has already added the first owner.
     */
    public void ejbPostCreate(PrincipalId firstOwner) throws CreateException 
    {
        logger.entering(CLASS, "ejbPostCreate", firstOwner);
        logger.exiting(CLASS, "ejbPostCreate");
    }

    //
    // Finders, home interface
    //

    /**
     * Finds a group by its primary key.
     *
     * @ejb.home-method
     **/
    public GroupId ejbFindByPrimaryKey(GroupId groupId) throws FinderException 
    {
        logger.entering(CLASS, "ejbFindByPrimaryKey", groupId);
        try {
            // A null key is rejected before any database access.
            if(groupId == null) {
                throw new FinderException("null group id");
            }
            
            // The virtual key is always found and needs no row.
            if(groupId instanceof AllPrincipalsId) {
                return groupId;
            }
            
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try 
            {
                connection = dataSource.getConnection();
                statement = connection.prepareStatement(
                        "SELECT " + ID + ""
                        + " FROM " + TABLE_GROUP_DATA + ""
                        + " WHERE " + ID + "=?");

                int groupIdInt = groupId.getGroupIdInt();
                statement.setInt(1, groupIdInt);

                resultSet = statement.executeQuery();

                if(resultSet.next()) 
                {
                    // Returns a new key built from the row's id column, which equals the requested
                    // id.
                    return new GroupId(resultSet.getInt(ID));
                } else {
                    // ObjectNotFoundException is the FinderException subtype used when a
                    // single-object finder has no match.
                    throw new ObjectNotFoundException("Group with ID " +
                            groupIdInt + " not found");
                }

            } catch(SQLException e) 
            {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);

            } finally {
                JDBCUtil.close(connection, statement, resultSet);
            }           
        } finally {
           logger.exiting(CLASS, "ejbFindByPrimaryKey");
        }

    }

    /**
     * Finds a group by its LDAP distinguished name. If the group already exists
     * in the groupData table, it is returned. If not, a new groupData row is
     * created and its group id is returned. If there is no corresponding group
     * in the LDAP server an ObjectNotFoundException is thrown.
     *
     * @ejb.home-method
     **/
    public GroupId ejbFindByLdapDistinguishedName(String ldapDn)
        throws FinderException 
    {
        logger.entering(
            CLASS, "ejbFindByLdapDistinguishedName", ldapDn);
        
        try {
            // Passing false makes distinguishedNameToGroupId verify the DN against LDAP before it
            // creates any row.
            return distinguishedNameToGroupId(ldapDn, false);
        }
        finally {
            logger.exiting(CLASS, "ejbFindByLdapDistinguishedName");
        }
    }

    /**
     * Finds the groups for all groups in the LDAP server, creating
     * groupData rows for those that don't have one yet.
     *
     * @ejb.home-method
     **/
    public Collection ejbFindAllLdapGroups()
    {
        logger.entering(
           CLASS, "ejbFindAllLdapGroups");

        try
        {
            try
            {
                // Called for its side effect of setting the ldapUtil field, which the next lines
                // read directly.
                getLdapUtil();
    
                if (!ldapUtil.isConfiguredWithGroups())
                    throw new EJBException("LDAP groups isn't configured");
    
                // Each DN came from LDAP itself, so it is passed with isKnownLdapGroup true and
                // not checked again. One FinderException aborts the whole call.
                Set groupDns = ldapUtil.getAllGroups();

                Iterator iter = groupDns.iterator();
    
                // A HashSet collapses duplicate ids and does not keep the order of the LDAP
                // result.
                HashSet resultKeys = new HashSet();
                    
                while(iter.hasNext()) {
                    String groupDn = (String) iter.next();
    
                    try {
                        GroupId groupId = distinguishedNameToGroupId(groupDn, true);
            
                        resultKeys.add(groupId);
                    } catch (FinderException e) {
                        throw new EJBException(
                            "couldn't find wrapper for LDAP group '" +
                            groupDn + "'");
                    }
                }
            
                return resultKeys;
            }
            catch (NamingException e)
            {
                throw new EJBException(e);
            }
        }
        finally {
           logger.exiting(CLASS, "ejbFindAllLdapGroups");
        }
    }

    //
    // GroupInfo methods
    //

    public GroupInfo getGroupInfo()
    {
        // Builds a snapshot with three arrays. All three are empty for the virtual group, and the
        // owner array is empty for LDAP groups. Ordinary groups need ejbLoad to have built the
        // trees first.
        return new GroupInfoImpl(
            groupId, 
            name,
            creationTime,
            firstOwnerId,
            userMemberPrincipals(),
            groupMemberPrincipals(),
            getOwnersPrincipals());
    }

    public GroupId getGroupId()
    {
        logger.entering(CLASS, "getGroupId");
        try {
            return this.groupId;

        } finally {
            logger.exiting(CLASS, "getGroupId");
        }
    }

    public String getName()
    {
        logger.entering(CLASS, "getName");
        try 
        {
            return this.name;

        } finally {
            logger.exiting(CLASS, "getName");
        }
    }

	/**
	 * Set group name.
	 * First checks permission and then the validity of the arguments.
	 */
	public void setName(String name, Caller caller)
		throws PermissionDeniedException, InvalidSessionKeyException 
	{
		// The argument array is built only when FINER logging is enabled.
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "setName", new Object[] {name, caller});
		}
		
		try 
		{
			// The virtual group is rejected before checkOwner. checkOwner also refuses LDAP groups
			// and checks the session and ownership before the name is validated.
			if(groupId instanceof AllPrincipalsId) {
				throw new PermissionDeniedException("can't modify the all principals group");

			} else {
				checkOwner(caller);
			}
	        
			Connection connection = null;
			PreparedStatement statement = null;

			try 
			{
				connection = dataSource.getConnection();
	            
				// always check up front to always have the same behaviour
				if(name == null || name.length() > getNameColumnSize(connection)) {
					throw new IllegalArgumentException("null or too long name");
				}
				
				statement = connection.prepareStatement("UPDATE " +
									TABLE_GROUP_DATA + " SET " + NAME + "=? WHERE " +
									ID + "=?");
				// Updates the row by id without checking how many rows changed.
				statement.setString(1, name);
				statement.setInt(2, groupId.getGroupIdInt());
				statement.executeUpdate();
	            
				// The cached name changes only after the update succeeds.
				this.name = name;
			} catch(SQLException e)
			{
				// A SQLException with SQL state "72000" and vendor error code 12899 is reported as
				// the same too-long IllegalArgumentException. Every other SQLException goes
				// through SqlExceptionHandler.
				if("72000".equals(e.getSQLState()) &&
				   e.getErrorCode() == 12899)
				{
					throw new IllegalArgumentException("too long name");
				}
	            
				throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
	            
			} finally 
			{
				JDBCUtil.close(connection, statement);
			}
			
		} finally {
			logger.exiting(CLASS, "setName");
		}
	}

    /**
     * Not thread safe. The result is only cached (variable) for the lifetime 
     * of the bean instance.
     **/
    protected int getNameColumnSize(Connection connection) 
        throws SQLException
    {
        // Zero means the size is not known yet, so a lookup that returns zero is repeated on every
        // call.
        if (nameColumnSize == 0) {
            // The size of the groupData.name column is read through JDBC metadata, with null
            // passed as the first argument after the connection.
            nameColumnSize = JDBCUtil.getColumnSize(
                connection, null, TABLE_GROUP_DATA, NAME);
        }
        
        return nameColumnSize;
    }

    public long getCreationTime()
    {
        logger.entering(CLASS, "getCreationTime");
        try 
        {
            return this.creationTime;

        } finally {
            logger.exiting(CLASS, "getCreationTime");            
        }
    }

    public PrincipalId getFirstOwnerId() 
    {
        logger.entering(CLASS, "getFirstOwnerId");
        try {
            return this.firstOwnerId;
        } finally {
            logger.exiting(CLASS, "getFirstOwnerId");
        }
    }

    //
    // Members
    //
    
    /**
     * Gets all members of the group including all its subgroups 
     * (recursively).
     */
    public Iterator members() 
    {
        logger.entering(CLASS, "members");
        try {
            // The virtual group lists nothing here, even though isMember returns true for every
            // principal.
            if(groupId instanceof AllPrincipalsId) {
                return EMPTY_ITERATOR;
            } else {
                // Needs the member tree that ejbLoad built.
                return members.iterator();
            }

        } finally {
            logger.exiting(CLASS, "members");
        }
    }

    /**
     * Gets all group members (only this level) of the group.
     */
    public Iterator groupMembers()
    {
        logger.entering(CLASS, "groupMembers");
        try 
        {
    		if(groupId instanceof AllPrincipalsId) {
    			return EMPTY_ITERATOR;
    		} else {
                // groupIterator on the member tree serves the direct group members of this group.
                return members.groupIterator();
    		}

        } finally {
            logger.exiting(CLASS, "groupMembers");
        }
    }
    
    /**
     * Converts the group members to PrincipalId[] 
     */
    protected PrincipalId[] groupMemberPrincipals()
    {
        logger.entering(CLASS, "groupMemberPrincipals");
        try 
        {
    		if(groupId instanceof AllPrincipalsId) {
    			return EMPTY_PRINCIPALS;
    		} else {
                // Passing an array of exactly the set's size lets toArray fill that array and
                // return it.
                Set p = this.members.groupMembers();
    			return (PrincipalId[]) p.toArray(new PrincipalId[p.size()]);
    		}

        } finally {
            logger.exiting(CLASS, "groupMemberPrincipals");
        }
    }
    
    /**
     * Converts the user members to PrincipalId[] 
     */
    protected PrincipalId[] userMemberPrincipals()
    {
        logger.entering(CLASS, "userMemberPrincipals");
        try 
        {
    		if(groupId instanceof AllPrincipalsId) {
    			return EMPTY_PRINCIPALS;
    		} else {
                Set p = this.members.userMembers();
    			return (PrincipalId[]) p.toArray(new PrincipalId[p.size()]);
    		}

        } finally {
            logger.exiting(CLASS, "userMemberPrincipals");
        }
    }
    
    /**
     * @ejb.interface-method
     *
     * member is typically an UserId or a GroupId.
     */
    public boolean isMember(PrincipalId member)
    {
        logger.entering(CLASS, "isMember", member);

        try 
        {
            // The virtual group contains every principal.
            if(groupId instanceof AllPrincipalsId) {
                return true;
            } else {
                // A RemoteException from the tree's recursive lookup is rethrown as EJBException.
                return members.containsRecursive(member);
            }
        } catch(RemoteException e) 
        {
            throw new EJBException(e);

        } finally {
            logger.exiting(CLASS, "isMember");
        }
    }

    /**
     * Checks membership recursively through the group members, where
     * a subgroup containing the "all principals" group counts as a match.
     * 
     * @ejb.interface-method
     * 
     * member is typically an UserId or a GroupId.
     */
    public boolean isMemberSpecial(PrincipalId member)
    {
        logger.entering(CLASS, "isMemberSpecial", member);
        
        // Declared outside the try so the FinderException message can name the subgroup that was
        // being looked up.
        GroupId memberGroupId = null;
        try {
            if (groupId instanceof AllPrincipalsId)
                return true;
            
            // A direct hit ends the search without loading any subgroup.
            if (members.containsDirect(member))
                return true;
            
            // Groups still to visit, ordered by group id; the lowest
            // id is taken first.
            TreeSet groups = new TreeSet(new Comparator() {
                // Ordered by the difference of the integer ids, so ids 7 and 3 give 4 and 3 is
                // taken first. Equal ids give 0, so the TreeSet holds each id once.
                public int compare(Object o1, Object o2)
                {
                    GroupId g1 = (GroupId) o1;
                    GroupId g2 = (GroupId) o2;
                    
                    return g1.getGroupIdInt() - g2.getGroupIdInt();
                }
            });
            // The search starts from this group's direct group members.
            groups.addAll(members.groupMembers());            
            // Records groups already checked, so a cycle such as A containing B and B containing A
            // stops instead of looping.
            Set visited = new HashSet();

            while (!groups.isEmpty()) {
                // Takes the lowest pending id and removes it from the set.
                memberGroupId = (GroupId) groups.first();
                groups.remove(memberGroupId);
                if (!visited.add(memberGroupId)) {
                    continue;
                }
                
                // Finds the subgroup through the local home. Its isDirectMemberSpecial returns
                // either the ALL_PRINCIPALS_ID marker for a match or that subgroup's own group
                // members to visit next.
                GroupLocal memberGroup = groupHome.findByPrimaryKey(memberGroupId);
                Set subMembers = memberGroup.isDirectMemberSpecial(member);
                
                // The marker means the member sits directly in that subgroup, that the subgroup is
                // the virtual group, or that it lists the virtual group as a member.
                if (subMembers.contains(AllPrincipalsId.ALL_PRINCIPALS_ID)) {
                    return true;
                } else {
                    // Groups already visited may be queued again; they are skipped when they are
                    // taken from the set.
                    groups.addAll(subMembers);
                }
            }
            
            // Every reachable subgroup was checked without a match.
            return false;
        } catch (FinderException e) {
            // A subgroup id with no row, for example after a removal, becomes EJBException.
            throw new EJBException("group member " + memberGroupId + " not found (removed?)");
        } catch (RemoteException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "isMemberSpecial");
        }
    }
    
    /**
     * @ejb.interface-method
     */
    public boolean isDirectMember(PrincipalId member)
    {
        logger.entering(CLASS, "isDirectMember", member);

        try 
        {
            if(groupId instanceof AllPrincipalsId) {
                return true;
            } else {
                return members.containsDirect(member);
            }
        } catch(RemoteException e) 
        {
            throw new EJBException(e);

        } finally {
            logger.exiting(CLASS, "isDirectMember");
        }
    }

    /**
     * @ejb.interface-method
     */
    public Set isDirectMemberSpecial(PrincipalId member)
    {
        logger.entering(CLASS, "isDirectMemberSpecial", member);

        try 
        {
            Set result = null;
            
            // The || short-circuits, so the virtual group, whose members field is null, never
            // touches the tree. A hit returns the single ALL_PRINCIPALS_ID marker; otherwise the
            // group members are returned so isMemberSpecial can go on searching.
            if (groupId instanceof AllPrincipalsId || members.containsDirect(member)) {
                result = new HashSet();
                result.add(AllPrincipalsId.ALL_PRINCIPALS_ID);
            } else {
                result = members.groupMembers();
            }
            
            return result;
        } catch (RemoteException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "isDirectMemberSpecial");
        }
    }

    /**
     * Add a member. The caller's ownership is checked before the member
     * argument.
     *
     * @ejb.interface-method
     */
    public boolean addMember(PrincipalId memberId, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addMember", new Object[] {memberId, caller});
        }

        try 
        {
            // The guard order is the same for every mutator: reject the virtual group, then
            // require an owner with a valid session.
            if(groupId instanceof AllPrincipalsId) {
                throw new PermissionDeniedException("can't modify the all principals group");
            } else {
    			checkOwner(caller);
            }

            // The null check comes after checkOwner, so a caller who is not an owner gets
            // PermissionDeniedException even with a null argument.
            if(memberId == null) {
                throw new IllegalArgumentException("null member argument");
            }
                
            try {
                // Returns whatever the member tree's add reports.
                return members.add(memberId);
            }
            catch(Exception e) {
                throw new EJBException(e);
            }

        } finally {
            logger.exiting(CLASS, "addMember");
        }
    }

    /**
     * Add a set of members.
     *
     * @ejb.interface-method
     */
    public void addMembers(Set memberIds, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addMembers", new Object[] {memberIds, caller});
        }
        
        try 
        {
            if(groupId instanceof AllPrincipalsId) {
                throw new PermissionDeniedException("can't modify the all principals group");
            } else {
    			checkOwner(caller);
            }
    
            // Items are cast one at a time while they are added. Any failure, including a
            // ClassCastException, becomes EJBException, and members added before it stay added.
            Iterator iter = memberIds.iterator();
            
            try
            {
                while(iter.hasNext()) {
                    members.add((PrincipalId) iter.next());
                }
            }
            catch(Exception e)
            {
                throw new EJBException(e);
            }

        } finally {
            logger.exiting(CLASS, "addMembers");
        }


    }
    
    /**
     * @ejb.interface-method
     */
    public boolean removeMember(PrincipalId member, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeMember", new Object[] {member, caller});
        }

        try 
        {
            if(groupId instanceof AllPrincipalsId) {
                throw new PermissionDeniedException("can't modify the all principals group");
            } else {
    			checkOwner(caller);
            }
    
            try
            {
                // The member is passed to the tree without a null check; any tree failure becomes
                // EJBException.
                return members.remove(member);
            }
            catch(Exception e)
            {
                throw new EJBException(e);
            }
        } finally {
            logger.exiting(CLASS, "removeMember");
        }
    }
    
    /**
     * Remove a set of members. The Set is checked to contain only
     * PrincipalId items before anything is removed; any other item
     * results in an IllegalArgumentException.
     *
     * @ejb.interface-method
     */
    public void removeMembers(Set memberIds, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeMembers", new Object[] {memberIds, caller});
        }
        
        try 
        {
            if(groupId instanceof AllPrincipalsId) {
                throw new PermissionDeniedException("can't modify the all principals group");
            } 
    
            // Here the null check comes before checkOwner, unlike addMember, so the order is
            // virtual group, then null set, then ownership, then item types.
            if(memberIds == null) {
                throw new IllegalArgumentException("null members argument");
            }
    
    		checkOwner(caller);
    
            // Make sure entire Set param is valid PrincipalIds        
            Iterator iter = memberIds.iterator();
    
            // The first pass checks every item, so one bad item aborts the call before anything is
            // removed.
            while (iter.hasNext()) {
                if(!(iter.next() instanceof PrincipalId)) {
                    throw new IllegalArgumentException("non PrincipalId member");
                }
            }
            
            // No exceptions casting... proceed with deletions
            iter = memberIds.iterator();
            
            try
            {
                while(iter.hasNext()) {
                    // A failure in this second pass leaves the members removed before it gone.
                    members.remove((PrincipalId) iter.next());
                }
            }
            catch(Exception e)
            {
                throw new EJBException(e);
            }

        } finally {
            logger.exiting(CLASS, "removeMembers");
        }
    }
    
    
    /**
     * Returns how many member principals this group has, not
     * counting group members.
     * 
     * @ejb.interface-method
     */
    public int numberOfNonGroupMembers()
    {
        logger.entering(CLASS, "numberOfNonGroupMembers");
        
        try 
        {
            // The virtual group reports zero non-group members.
            if(groupId instanceof AllPrincipalsId) {
                return 0;
            }
            
            try
            {
                // The count comes from the member tree; any failure becomes EJBException.
                return members.nonGroupSize();
            }
            catch (Exception e)
            {
                throw new EJBException(e);
            }
        } finally {
            logger.exiting(CLASS, "numberOfNonGroupMembers");
        }
    }
    
    //
    // Owners
    // 

    /**
     * Gets all owners of this group.
     *
     * @ejb.interface-method
     */
    public Iterator owners() 
    {
        logger.entering(CLASS, "owners");

        try 
        {
            // The virtual group and LDAP groups have no owners. This guard runs before owners is
            // used, because that field is null for them.
            if(groupId instanceof AllPrincipalsId || ldapGroupDn != null) 
                return EMPTY_ITERATOR;
            else {
                // The tree's iterator is wrapped in a SerializableIterator before it is returned.
                return new SerializableIterator(owners.iterator());
            }
        } finally {
            logger.exiting(CLASS, "owners");
        }
    }

    /**
     * Converts the owners to PrincipalId[] 
     */
    protected PrincipalId[] getOwnersPrincipals()
    {
        logger.entering(CLASS, "getOwnersPrincipals");
        try 
        {
            if(groupId instanceof AllPrincipalsId || ldapGroupDn != null)
                return EMPTY_PRINCIPALS;
            else {
                // Copies the owner tree's member set into an array of exactly its size.
                Set p = owners.members();
                return (PrincipalId[]) p.toArray(new PrincipalId[p.size()]);
            }
        } finally {
            logger.exiting(CLASS, "getOwnersPrincipals");
        }
    }

    /**
     * @ejb.interface-method
     */
    public boolean isOwner(PrincipalId owner)
    {
        logger.entering(CLASS, "isOwner", owner);
        
        try 
        {
            // checkOwner relies on this method, so the virtual group and LDAP groups never have an
            // owner.
            if(groupId instanceof AllPrincipalsId || ldapGroupDn != null) {
                return false;
            } else if (owners.containsRecursive(owner)) {
                return true;
            } else {
                return false;
            }
        } catch(RemoteException e) 
        {
            throw new EJBException(e);

        } finally {
            logger.exiting(CLASS, "isOwner");
        }
    }

    /**
     * @ejb.interface-method
     */
    public boolean addOwner(PrincipalId owner, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addOwner", new Object[] {owner, caller});
        }

        try 
        {
            if(groupId instanceof AllPrincipalsId) {
                throw new PermissionDeniedException("can't modify the all principals group");
            } else {
    			checkOwner(caller);
            }
    
            try
            {
                // No null check is made on owner. LDAP groups cannot get here because checkOwner
                // rejects them, so owners is not null at this point.
                return owners.add(owner);
            }
            catch(Exception e)
            {
                throw new EJBException(e);
            }
        } finally {
            logger.exiting(CLASS, "addOwner");
        }
    }

    /**
     * @ejb.interface-method
     */
    public boolean removeOwner(PrincipalId owner, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeOwner", new Object[] {owner, caller});
        }

        try 
        {
            if(groupId instanceof AllPrincipalsId) {
                throw new PermissionDeniedException("can't modify the all principals group");
            } else {
    			checkOwner(caller);
            }
    
            try
            {
                return owners.remove(owner);
            }
            catch(Exception e)
            {
                throw new EJBException(e);
            }
        } finally {
            logger.exiting(CLASS, "removeOwner");
        }
    }

	/**
	 * Check if an ownerCaller is owner of the group.
	 *
	 * RETURN: does not return false if not owner of the current group but
	 * throws an Exception.
	 * 
	 * @throws PermissionDeniedException if ownerId is not owner of the current group
	 * @throws InvalidSessionKeyException if sessionkey not valid
	 */
	protected void checkOwner(Caller ownerCaller)
		throws PermissionDeniedException, InvalidSessionKeyException
	{
		// The checks run in this order: null caller, LDAP group, session key, ownership. The first
		// one that fails decides the exception.
		if(ownerCaller == null) {
			throw new PermissionDeniedException("null owner");
		} else if(ldapGroupDn != null) {
			throw new PermissionDeniedException("can't change LDAP groups");
		}
        
		// The user id may be null; the messages below then print "null" for the principal.
		UserId ownerUserId = ownerCaller.getUserId();
		String principalIdString = (ownerUserId != null) ? ownerUserId.getPrincipalIdString(): null;
	
        // The session key is validated against UserSecurityConstants.staticSecret before ownership
        // is looked at.
        if(!ownerCaller.validateSessionKey(UserSecurityConstants.staticSecret)) {
        	throw new InvalidSessionKeyException(principalIdString+" is not logged in");
        }
		// Ownership goes through isOwner, so it follows the same recursive owner lookup.
		if(!isOwner(ownerUserId)) {
        	throw new PermissionDeniedException(
				principalIdString +" is not an owner of group " +
				groupId.getGroupIdInt());
        }
	}

    // 
    //  LDAP methods
    // 

    /**
     * Lazily creates the LDAP utility from the "dorvavia.ldap" component
     * group of the user configuration.
     */
    protected LdapUtil getLdapUtil()
    {
        // The utility is built once per instance and cleared again by unsetEntityContext.
        if(ldapUtil == null) {
            try 
            {
    			// The config version is selected before the component group is read from it.
    			userMajorConfig.initMajorConfigVersion("UserData");

                // The LDAP settings are read as a map from the named component group and passed to
                // the LdapUtil constructor.
                Map ldapConfig = userMajorConfig.getComponentGroup("dorvavia.ldap");

                ldapUtil = new LdapUtil(ldapConfig);

            } catch(NamingException e)
            {
                throw new EJBException(e);

            } catch(SQLException e)
            {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            }
        }
        
        return ldapUtil;
    }

    /**
     * Converts a distinguished name to a group id. Creates a new groupData
     * row if one does not already exist. Unless isKnownLdapGroup is true,
     * the DN is first verified to be an LDAP group.
     */
    protected GroupId distinguishedNameToGroupId(String ldapDn,
                                                 boolean isKnownLdapGroup)
        throws FinderException
    {
        logger.entering(CLASS, "distinguishedNameToGroupId", ldapDn);
        
        try {
            // A null DN is rejected before LDAP or the database is touched.
            if(ldapDn == null) {
                throw new FinderException("null LDAP DN");
            }
    
            LdapUtil ldapUtil = getLdapUtil();
    
            // The DN is normalized before both the lookup and the insert, so the stored value and
            // the lookup key come from the same form.
            ldapDn = ldapUtil.normalizeDistinguishedName(ldapDn);
    
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            GroupId groupId = null;
    
            try 
            {
                connection = dataSource.getConnection();
                statement = connection.prepareStatement(
                    "SELECT " + ID + " FROM " + TABLE_GROUP_DATA + " WHERE " +
                    LDAP_GROUP_DN + "=?");
                statement.setString(1, ldapDn);
                resultSet = statement.executeQuery();
                
                // An existing row is returned as it is, without checking LDAP again.
                if(resultSet.next()) {
                    groupId = new GroupId(resultSet.getInt(ID));
    
                    return groupId;
    
                } else {
    
                    // An unverified DN needs LDAP groups to be configured (else EJBException) and
                    // must name an LDAP group (else ObjectNotFoundException) before a row is
                    // created.
                    if(isKnownLdapGroup == false) {
                        if (!ldapUtil.isConfiguredWithGroups()) {
                            throw new EJBException("Can't create LDAP group since LDAP groups isn't configured");
                        }
                        if (!ldapUtil.isLdapGroup(ldapDn)) {
                            throw new ObjectNotFoundException("no LDAP group with DN '" +
                                ldapDn + "'");
                        }
                    }
                    
                    // Autoincrement counter
                    IdCounter idCounter = new IdCounter(IdCounter.COUNTER_TYPE_IDS.COUNTER_GROUPID, connection);
                    // This is the same counter ejbCreate uses, on the same connection, so LDAP and
                    // ordinary groups share one id sequence.
                    idCounter.lockAndLoad();
                    int groupIdInt = (int)idCounter.increment();
                    idCounter.store();
    
                    //set creationTime here before jdbc call
                    long theCreationTime = System.currentTimeMillis();
                                        
                    // The lookup statement and result set are closed before the variable is
                    // reused. resultSet is nulled so the finally block does not close it a second
                    // time.
                    JDBCUtil.close(statement, resultSet);
                    resultSet = null;
    
                    // Insert row into groupData table
                    statement = connection.prepareStatement(
                        "INSERT INTO " + TABLE_GROUP_DATA +
                        " (" + ID + "," + CREATION_TIME + "," + FIRST_OWNER_ID +
                            "," + LDAP_GROUP_DN + ")" +
                        " VALUES (?,?,'',?)");
                    // The first owner is stored as an empty string, so ejbLoad leaves firstOwnerId
                    // unset; the stored DN makes ejbLoad pick the LDAP tree.
                    statement.setInt(1, groupIdInt);
                    // milliseconds to seconds
                    statement.setInt(2, (int) (theCreationTime / 1000));
                    statement.setString(3, ldapDn);
                    statement.executeUpdate();
                    
                    // The new key is returned after the finally block closes the connection.
                    groupId = new GroupId(groupIdInt);
                }
            } catch(NamingException e) 
            {
                // LDAP errors from the configuration and group checks are rethrown as
                // EJBException.
                throw new EJBException(e);
            
            } catch(SQLException e) 
            {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            
            } finally 
            {
                JDBCUtil.close(connection, statement, resultSet);
            }
    
            return groupId;
        }
        finally {
            logger.exiting(CLASS, "distinguishedNameToGroupId");
        }
    }

}
