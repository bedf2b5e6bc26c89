/*
 * Local home of the group bean: it creates a group for a defining principal, or finds one by
 * GroupId or by an LDAP distinguished name. It also returns all LDAP groups as a raw Collection,
 * under the lookup names COMP_NAME and JNDI_NAME.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface GroupLocalHome extends EJBLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/GroupLocal";

    public static final String JNDI_NAME = "ejb/GroupLocal";

    GroupLocal create(PrincipalId definerId) throws CreateException;

    GroupLocal findByPrimaryKey(GroupId groupId) throws FinderException;

    GroupLocal findByLdapDistinguishedName(String name) throws FinderException;

    Collection findAllLdapGroups() throws FinderException;
}
