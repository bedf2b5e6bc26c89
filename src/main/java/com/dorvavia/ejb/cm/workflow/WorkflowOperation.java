package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.FinderException;

/**
 * Work done when a transition is taken, before the state changes. Implementations
 * are named in the workflow type's configuration and need a public no-argument
 * constructor.
 */
public interface WorkflowOperation extends Serializable
{
    public void execute(WorkflowStateStorage storage, WorkflowTransition transition, Caller user)
        throws RemoteException, FinderException, LockException,
            PermissionDeniedException, InvalidSessionKeyException;
}
