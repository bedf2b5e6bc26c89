/*
 * Local home of the user security bean, whose create() returns the UserSecurityHandlerLocal view.
 */
package com.dorvavia.ejb.user;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface UserSecurityHandlerLocalHome extends EJBLocalHome {
    /**
     * Component-environment form of JNDI_NAME.
     */
    public static final String COMP_NAME = "java:comp/env/ejb/UserSecurityHandlerLocal";

    public static final String JNDI_NAME = "ejb/UserSecurityHandlerLocal";

    UserSecurityHandlerLocal create() throws CreateException;
}
