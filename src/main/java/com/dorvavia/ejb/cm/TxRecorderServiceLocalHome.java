/*
 * Local EJB home that creates the recorder session object; COMP_NAME is the environment lookup
 * path and JNDI_NAME the binding name.
 */
package com.dorvavia.ejb.cm;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TxRecorderServiceLocalHome extends EJBLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/TxRecorderServiceLocal";

    public static final String JNDI_NAME = "ejb/TxRecorderServiceLocal";

    TxRecorderServiceLocal create() throws CreateException;    
}
