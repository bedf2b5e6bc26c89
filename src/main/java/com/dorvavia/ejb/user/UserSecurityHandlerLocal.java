/*
 * Declares the local EJB view of the user security bean: user registration, password login and
 * sessions, access control lists, groups, LDAP lookups and user id lookups. The login overloads
 * return a Caller, which the logout, password, activation, search, and ACL and group renaming,
 * entry, member and owner methods take. Those ACL and group methods also declare
 * InvalidSessionKeyException. Lookups of a single user, ACL or group by name or id declare
 * FinderException.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.UserInfo;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserId;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Extends EJBLocalObject, so instances come from UserSecurityHandlerLocalHome.create() and are
 * called from the same JVM.
 */
public interface UserSecurityHandlerLocal extends EJBLocalObject {

    // users and sessions

    boolean isLdapUser(String loginName) throws FinderException;

    void register(String loginName, String password)
            throws NotUniqueException, InvalidLoginNameException, InvalidPasswordException;

    void unregister(String loginName, Caller caller)
            throws FinderException, PermissionDeniedException;

    /**
     * Returns the Caller that the Caller-taking methods below expect.
     */
    Caller login(String loginName, String password)
            throws FinderException, AuthenticationFailureException, PermissionDeniedException;

    /**
     * Unlike the other login overloads it takes no password, only the login name.
     */
    Caller insecureLogin(String loginName)
            throws FinderException, AuthenticationFailureException, PermissionDeniedException;

    /**
     * Adds a UserId beside the login name and password.
     */
    Caller login(String loginName, UserId userId, String password)
            throws FinderException, AuthenticationFailureException, PermissionDeniedException;

    /**
     * Declares no checked exceptions; the login name, user id and current session key are passed
     * together.
     */
    String renewSessionKey(String loginName, UserId userId, String sessionKey);

    /**
     * UserRegistrationInfoImpl implements the result type, and its passwordHash field is
     * transient, so it is not carried when the result is serialized.
     */
    UserRegistrationInfo getUserRegistrationInfo(String loginName) throws FinderException;

    UserInfo getUser(String loginName) throws FinderException;

    /**
     * Takes no Caller and declares no PermissionDeniedException, unlike the overload below.
     */
    void logout(String loginName);

    void logout(String loginName, Caller caller) throws PermissionDeniedException;

    /**
     * Takes the old password instead of a Caller and declares AuthenticationFailureException;
     * setPassword below takes a Caller instead of the old password.
     */
    void changePassword(String loginName, String oldPassword, String newPassword)
            throws FinderException, AuthenticationFailureException, InvalidPasswordException,
            PermissionDeniedException;

    void setPassword(String loginName, String newPassword, Caller caller)
            throws PermissionDeniedException, AuthenticationFailureException,
            InvalidPasswordException, FinderException;

    boolean isLoggedIn(Caller caller, long timeInMillis);

    /**
     * The returned UserInfo reports false from isActive when logins are blocked for the user.
     */
    UserInfo updateActive(String loginName, boolean active, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException, FinderException;

    /**
     * Returns a boolean rather than a Caller and declares no AuthenticationFailureException,
     * unlike login.
     */
    boolean canAuthenticate(String loginName, String password) throws FinderException;

    // ACLs

    AclInfo createAcl(PrincipalId firstOwner) throws CreateException;

    AclInfo getAcl(AclId aclId) throws FinderException;

    /**
     * This method and the four after it take a Caller and return an AclInfo snapshot.
     */
    AclInfo setAclName(AclId aclId, String name, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    AclInfo addAclEntry(AclId aclId, AclEntry entry, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    AclInfo removeAclEntry(AclId aclId, PrincipalId principal, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    AclInfo addAclOwner(AclId aclId, PrincipalId owner, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    AclInfo removeAclOwner(AclId aclId, PrincipalId owner, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    boolean isAclOwner(AclId aclId, PrincipalId owner) throws FinderException;

    /**
     * Takes no Caller and declares no PermissionDeniedException, unlike the ACL methods above.
     */
    void removeAcl(AclId aclId) throws FinderException, RemoveException;

    // groups

    GroupInfo createGroup(PrincipalId firstOwner) throws CreateException;

    GroupInfo getGroup(GroupId groupId) throws FinderException;

    /**
     * Takes no Caller and declares no PermissionDeniedException, unlike the group methods below.
     */
    void removeGroup(GroupId groupId) throws FinderException, RemoveException;

    GroupInfo[] getGroups(GroupId[] ids) throws FinderException;

    GroupInfo[] getAllGroups() throws FinderException;

    /**
     * Declares no FinderException, unlike getAllGroups above.
     */
    GroupId[] getAllGroupIds();

    GroupInfo setGroupName(GroupId groupId, String name, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo addGroupMember(GroupId groupId, PrincipalId member, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Array form of addGroupMember, with the same declared exceptions.
     */
    GroupInfo addGroupMembers(GroupId groupId, PrincipalId[] members, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo removeGroupMember(GroupId groupId, PrincipalId member, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo removeGroupMembers(GroupId groupId, PrincipalId[] members, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo addGroupOwner(GroupId groupId, PrincipalId owner, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo removeGroupOwner(GroupId groupId, PrincipalId owner, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    boolean isGroupOwner(GroupId groupId, PrincipalId owner) throws FinderException;

    /**
     * These three find methods return ids rather than GroupInfo and declare no checked exceptions.
     */
    GroupId[] findGroupsByName(String namePattern);

    GroupId[] findGroupsByMember(PrincipalId memberId);

    GroupId[] findGroupsByOwner(PrincipalId ownerId);

    boolean isMemberOf(GroupId groupId, PrincipalId member) throws FinderException;

    // LDAP

    GroupInfo findGroupByLdapDistinguishedName(String ldapDn) throws FinderException;

    GroupId[] findAllLdapGroups() throws FinderException;

    boolean isConfiguredWithLdap();

    boolean isConfiguredWithLdapGroups();

    String getDistinguishedNameByLoginName(String loginName) throws FinderException;

    String getLoginNameByDistinguishedName(String userDN) throws FinderException;

    // user ids

    UserId getUserIdByLoginName(String loginName) throws FinderException;

    /**
     * The search criteria come as four arrays of attribute groups, attribute names, int operators
     * and values, alongside the Caller.
     */
    UserId[] findUserDataIdsByAttributeValues(String[] attributeGroups, String[] attributes,
            int[] operators, String[] values, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;
}
