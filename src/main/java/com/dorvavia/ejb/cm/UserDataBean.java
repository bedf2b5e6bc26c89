/*
 * Entity bean for user content that extends the generic content bean and keeps the "user"
 * component group in step with an LDAP directory when one is configured. The LDAP helper is built
 * lazily from the major configuration, and the user's DN is looked up from loginName and cached
 * with a flag that uninitialize and setEntityContext reset. On load, an LDAP user with no stored
 * timestamp is refreshed. On save, incoming user components are written to LDAP or rejected in
 * read-only mode, and afterwards LDAP attributes are copied back when the directory timestamp has
 * changed.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.user.LdapUtil;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class UserDataBean extends com.dorvavia.ejb.cm.ContentBean {
    private static final String CLASS = UserDataBean.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    /**
     * Component in the "user" group holding the directory timestamp last copied; getLdapTimestamp
     * reads a missing or unparsable value as -1.
     */
    private static final String ATTR_LDAP_TIMESTAMP = "ldapTimestamp";

    /**
     * Created by getLdapUtil on first use and cleared only in setEntityContext, because
     * uninitialize keeps it.
     */
    private LdapUtil ldapUtil;

    /**
     * True once updateLdapUserDN has completed; isLdapUser uses it to avoid repeating the
     * directory search.
     */
    private boolean ldapHasDoneSearch;

    /**
     * DN found for the current login name; isLdapUser treats null as "not an LDAP user".
     */
    private String ldapUserDN;

    public UserDataBean() {
        logger.entering(CLASS, "UserDataBean");
        logger.exiting(CLASS, "UserDataBean");
    }

    /**
     * A new user starts with isLdapUser "false"; only a successful DN lookup in updateLdapUserDN
     * sets it to "true".
     */
    public VersionedContentId ejbCreate(VersionedContentId contentId,
            Caller caller) throws CreateException {
        VersionedContentId result = super.ejbCreate(contentId, caller);
        try {
            setComponent("user", "isLdapUser", String.valueOf(false));
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }

        return result;
    }

    /**
     * The new version also gets isLdapUser "false" after the base create, until a DN lookup runs
     * for it.
     */
    public VersionedContentId ejbCreate(VersionedContentId newContentId,
            VersionedContentId oldContentId, Caller caller)
            throws CreateException {
        VersionedContentId result = super.ejbCreate(newContentId, oldContentId,
                caller);
        try {
            setComponent("user", "isLdapUser", String.valueOf(false));
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
        return result;
    }

    public VersionedContentId ejbFindByPrimaryKey(VersionedContentId primaryKey)
            throws FinderException {
        return super.ejbFindByPrimaryKey(primaryKey);
    }

    public void ejbLoad() {
        super.ejbLoad();

        // A null timestamp marks the LDAP attributes as not yet copied, so this reloads the DN and
        // pulls attributes in.
        if (isUsingLdap() && "true".equals(getComponent("user", "isLdapUser")) &&
                getComponent("user", ATTR_LDAP_TIMESTAMP) == null) {
            refreshLdapAttributes();
        }
    }

    @Override
    public void setEntityContext(EntityContext ctx) {
        logger.entering(CLASS, "setEntityContext", ctx);

        try {
            super.setEntityContext(ctx);
            // Starts with no helper, no DN and no search done.
            ldapUtil = null;
            ldapUserDN = null;
            ldapHasDoneSearch = false;
        } finally {
            logger.exiting(CLASS, "setEntityContext");
        }
    }

    protected void uninitialize() {
        super.uninitialize();
        ldapUserDN = null;
        ldapHasDoneSearch = false;
    }

    /**
     * A changed loginName is stored first and triggers a fresh DN lookup, so LDAP writes go to the
     * new name's DN. For example, incoming {loginName:"bob"} with "alice" stored sets loginName,
     * looks up bob's DN, then passes each component to setLdapComponent. Each component of an LDAP
     * user then goes through setLdapComponent, which writes it to LDAP or throws in read-only
     * mode. The "user" group is not passed on to the base class, so only its loginName is stored
     * here.
     */
    protected void setComponentGroup(String groupName, Map components)
            throws SQLException {
        if ("user".equals(groupName)) {
            // A null map counts as a null login name, so a stored name is cleared and the DN
            // lookup yields no DN.
            String newLoginName = (components != null ?
                    (String) components.get("loginName") : null);
            
            if (!ObjectUtil.equals(newLoginName, getLoginName())) {
                setComponent(groupName, "loginName", newLoginName);
                updateLdapUserDN();
            }
        }

        // isLdapUser may run the DN search on first use.
        if (isLdapUser() && components != null) {
            for (Iterator iter = components.keySet().iterator(); iter.hasNext();) {
                String componentName = (String) iter.next();
                String componentValue = (String) components.get(componentName);

                setLdapComponent(groupName, componentName, componentValue);
            }
        }

        if (!"user".equals(groupName)) {
            // The user group is not stored as a whole here.
            super.setComponentGroup(groupName, components);
        }
    }

    public void commit(Caller caller) throws LockException,
            PermissionDeniedException, InvalidSessionKeyException {
        logger.entering(CLASS, "commit", caller);
        
        try {
            // Checked before the base commit, so user content without an externalId is never
            // committed.
            if (metaData.getExternalId(caller) == null) {
                throw new IllegalStateException(
                        "UserData content must have externalId set before commit");
            }
            
            super.commit(caller);
        } finally {
            logger.exiting(CLASS, "commit");
        }
    }

    /**
     * @return true if the LDAP repository has been checked for changes and that there is any.
     */
    public boolean refreshLdapAttributes() {
        // The result is components.isDirty(), which also reports changes that were pending before
        // this call.
        if (isUsingLdap()) {
            updateLdapUserDN();
            checkForUpdatedLdapAttributes(); // will update user data entries
            return components.isDirty();
        } else {
            return false;
        }
    }

    public Collection save(ContentTransferCommand command, Caller caller)
            throws LockException, PermissionDeniedException,
            InvalidSessionKeyException, IOException {
        // Incoming user components go through the LDAP checks.
        
        if (isUsingLdap() && command.getContentData() != null) {
            // The cast requires the command to carry StdContentData.
            StdContentData contentData = (StdContentData) command.getContentData();

            try {
                // The user group passes through the LDAP checks before the base save; a read-only
                // conflict throws LdapAttributeInconcistencyException and aborts the save.
                setComponentGroup("user", contentData.getReadOnlyComponentGroup("user"));
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            }
        }

        try {
            return super.save(command, caller);
        } finally {
            // In finally, so attributes are pulled back from LDAP even when the base save throws.
            if (isLdapUser()) {
                checkForUpdatedLdapAttributes();                
            }
        }
    }
    
    private String getLoginName() {
        return getComponent("user", "loginName");
    }

    /**
     * Returns -1 when the component is missing or unparsable, which makes the next timestamp
     * comparison differ unless the directory also reports -1.
     */
    private long getLdapTimestamp() {
        String timestamp = getComponent("user", ATTR_LDAP_TIMESTAMP);
        if (timestamp != null) {
            try {
                return Long.parseLong(timestamp);
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /**
     * Goes through getLdapUtil, which reads the configuration on the first call.
     */
    private boolean isUsingLdap() {
        return getLdapUtil().isConfigured();
    }

    private boolean isLdapUser() {
        // After the first search the cached DN answers; setComponentGroup and
        // refreshLdapAttributes repeat the lookup when needed.
        if (!ldapHasDoneSearch) {
            updateLdapUserDN();
        }

        return ldapUserDN != null;
    }

    /**
     * The DN is cleared first, so a null login name, an unconfigured LDAP or a failed lookup all
     * leave it null.
     */
    private void updateLdapUserDN() {
        try {
            ldapUserDN = null;
            String name = getLoginName();
            // usage of getLdapUtil().isConfigured() means "we have an ldap connection"
            
            // see if the login name can be found among ldap users
            if (name != null && isUsingLdap()) {
                ldapUserDN = getLdapUtil().getDistinguishedNameForUser(name); 
                
                logger.logp(Level.FINE, CLASS, "updateLdapUserDN", ldapUserDN);                
            }

            // set boolean user component
            setComponent("user", "isLdapUser", String.valueOf(ldapUserDN != null));

            // Set only after success; if a NamingException or SQLException is thrown, the flag
            // stays false and the next isLdapUser call searches again.
            ldapHasDoneSearch = true;
        } catch (NamingException e) {
            throw new EJBException(e);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    private void checkForUpdatedLdapAttributes() {
        try {
            if (ldapUserDN != null) {
                // see if there are any changes for this user
                long oldTimestamp = getLdapTimestamp();
                // Example: with "1000" stored, a directory value of 1000 copies nothing, 1200
                // stores "1200" and copies attributes, and -1 always copies, storing "-1" so every
                // later check refreshes again.
                long newTimestamp = getLdapUtil().getTimestampAttribute(ldapUserDN);

                if (oldTimestamp != newTimestamp ||
                        // Always refresh when no timestamp is available.
                        newTimestamp == -1) {
                    
                    // The new timestamp is stored before the attributes are copied.
                    setComponent("user", ATTR_LDAP_TIMESTAMP,
                            String.valueOf(newTimestamp));
                    
                    LdapUtil ldapUtil = getLdapUtil();
                    
                    Map userAttributes = ldapUtil.getUserAttributes(getLoginName());
                    String attributesGroupAuto = ldapUtil.getAttributesGroupAuto();

                    if (userAttributes != null) {
                        for (Iterator iter = userAttributes.keySet().iterator(); iter.hasNext();) {
                            String groupName = (String) iter.next();
                            Map groupAttributes = (Map)userAttributes.get(groupName);
                            
                            // The auto group replaces the whole group through the base class's
                            // setComponentGroup, bypassing this class's override so nothing is
                            // written back to LDAP; other groups are merged one component at a
                            // time.
                            if (ObjectUtil.equals(attributesGroupAuto, groupName)) {
                                super.setComponentGroup(groupName, groupAttributes);
                            } else {
                                for (Iterator jter = groupAttributes.keySet().iterator(); jter.hasNext();) {
                                    String componentName = (String) jter.next();
                                    String componentValue = (String) groupAttributes.get(componentName);
    
                                    // Plain setComponent is used, not setLdapComponent, so values
                                    // read from LDAP are not written back to it.
                                    setComponent(groupName, componentName, componentValue);
                                }                                
                            }
                        }
                    }
                }
            } else {
                // clear timestamp attribute, resulting in that it will be rechecked when
                // the user data is loaded again.
                setComponent("user", ATTR_LDAP_TIMESTAMP, null);
            }
        } catch (NameNotFoundException e) {
            // The DN no longer exists; look it up again.
            updateLdapUserDN();
        } catch (NamingException e) {
            throw new EJBException(e);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    /**
     * Updates the LDAP attribute if writeable, otherwise throws if the value is different.
     * If the specified component group and component name are not mapped to an LDAP
     * attribute, then nothing is done. 
     */
    private void setLdapComponent(String componentGroup, String componentName,
            String componentValue) {
        // A null attribute id means the component is not mapped to LDAP, and nothing is done.
        String ldapAttributeId = getLdapUtil().getLdapUserAttributeId(componentGroup,
                componentName);

        if (ldapAttributeId != null) {
            String oldValue = getComponent(componentGroup, componentName);

            // Unchanged values are skipped, so saving identical data works in read-only mode. For
            // example, stored "x" and incoming "x" does nothing, while incoming "y" throws when
            // writing is disabled.
            if (!ObjectUtil.equals(componentValue, oldValue)) {
                if (!getLdapUtil().isWriteEnabled()) {
                    throw new LdapAttributeInconcistencyException(
                            "Trying to modify ldap attribute in read-only mode (" + componentGroup + ":" +
                            componentName + "=" + componentValue + ", was: " + oldValue + ")");
                }

                try {
                    // Uses the cached ldapUserDN; setComponentGroup calls this only when
                    // isLdapUser is true, so the DN is non-null there.
                    getLdapUtil().modifyAttribute(ldapUserDN, ldapAttributeId,
                            componentValue);
                } catch (NamingException e) {
                    throw new EJBException(e);
                }
            }
        }
    }

    /**
     * Built once per instance from the "dorvavia.ldap" component group of the configuration for
     * this content's major; naming and SQL failures become EJB exceptions.
     */
    private LdapUtil getLdapUtil() {
        if (ldapUtil == null) {
            try {
                MajorConfigRead majorConfigRead = new MajorConfigRead();
                majorConfigRead.init(dataSource);
                // The configuration depends on contentId's major, so contentId must be set before
                // the first call.
                majorConfigRead.initMajorConfigVersion(contentId.getMajor());

                Map ldapComponentGroup = majorConfigRead.getComponentGroup(
                        "dorvavia.ldap");
                ldapUtil = new LdapUtil(ldapComponentGroup);
            } catch (NamingException e) {
                throw new EJBException(e);
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            }
        }

        return ldapUtil;
    }
}
