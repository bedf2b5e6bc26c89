/*
 * Local home that creates the event sender bean; the two constants give its component-environment
 * and plain JNDI lookup names.
 */
package com.dorvavia.ejb.cm.event;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EventSenderLocalHome extends EJBLocalHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/EventSenderLocal";

    public static final String JNDI_NAME = "ejb/EventSenderLocal";

    public EventSenderLocal create() throws CreateException;
}
