package com.dorvavia.ejb.cm;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * A local home interface to the CMService bean.
 */
public interface CMServiceLocalHome extends EJBLocalHome {
    String COMP_NAME = "java:comp/env/ejb/CMServiceLocal";
    String JNDI_NAME = "ejb/CMServiceLocal";

    CMServiceLocal create() throws CreateException;

}
