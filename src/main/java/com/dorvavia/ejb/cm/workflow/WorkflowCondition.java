package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.FinderException;

/**
 * Decides whether a transition may be taken. Implementations are named in the
 * workflow type's configuration and need a public no-argument constructor.
 */
public interface WorkflowCondition extends Serializable
{
    public boolean test(WorkflowStateStorage storage, WorkflowTransition transition, Caller user)
        throws RemoteException, FinderException, LockException,
            PermissionDeniedException, InvalidSessionKeyException;
}
