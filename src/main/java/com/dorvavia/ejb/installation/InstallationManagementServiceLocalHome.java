/*
 * Local home that creates InstallationManagementServiceLocal; COMP_NAME is the java:comp/env form
 * and JNDI_NAME the short bound name.
 */
package com.dorvavia.ejb.installation;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface InstallationManagementServiceLocalHome extends EJBLocalHome {
    public static final String COMP_NAME = 
        "java:comp/env/ejb/InstallationManagementServiceLocal";
    
    public static final String JNDI_NAME =
        "InstallationManagementServiceLocal";

    public InstallationManagementServiceLocal create() throws CreateException;
}
