/*
 * Local view that lets callers in the same JVM send one Event through the sender bean.
 */
package com.dorvavia.ejb.cm.event;

import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventException;

import javax.ejb.EJBLocalObject;

public interface EventSenderLocal extends EJBLocalObject
{
    public void sendEvent( Event event ) throws EventException;
}
