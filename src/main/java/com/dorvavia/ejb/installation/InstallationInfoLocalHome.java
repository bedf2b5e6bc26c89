/*
 * Local home for the single InstallationInfo bean: JNDI lookup names plus a finder by Integer key,
 * with no create method.
 */
package com.dorvavia.ejb.installation;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface InstallationInfoLocalHome
    extends EJBLocalHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/InstallationInfoLocal";
    public static final String JNDI_NAME = "ejb/InstallationInfoLocal";

    public InstallationInfoLocal findByPrimaryKey(Integer key)
        throws FinderException;
}
