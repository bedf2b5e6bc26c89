package com.dorvavia.ejb.cm;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * A local home interface to the CMServer bean.
 */
public interface CMServerLocalHome extends EJBLocalHome {
    /**
     * The same reference as JNDI_NAME, looked up through the component's java:comp/env context.
     */
    String COMP_NAME = "java:comp/env/ejb/CMServerLocal";
    String JNDI_NAME = "ejb/CMServerLocal";

    CMServerLocal create() throws CreateException;

}
