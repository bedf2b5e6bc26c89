/*
 * Local home of the ACL bean: it creates an ACL for a defining principal or finds one by its
 * AclId, under the lookup names given by COMP_NAME and JNDI_NAME.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.PrincipalId;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface AclLocalHome extends EJBLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/AclLocal";

    public static final String JNDI_NAME = "ejb/AclLocal";

    AclLocal create(PrincipalId definerId) throws CreateException;

    AclLocal findByPrimaryKey(AclId aclId) throws FinderException;
}
