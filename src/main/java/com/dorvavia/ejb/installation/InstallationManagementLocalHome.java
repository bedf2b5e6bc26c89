/*
 * Local home that creates InstallationManagementLocal; COMP_NAME is the environment name the
 * service bean looks up in ejbCreate.
 */
package com.dorvavia.ejb.installation;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface InstallationManagementLocalHome extends EJBLocalHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/InstallationManagementLocal";

    public static final String JNDI_NAME = "ejb/InstallationManagementLocal";

    public InstallationManagementLocal create()
        throws CreateException;
}
