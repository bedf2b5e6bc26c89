/*
 * Wraps a content's metadata and the CM server behind narrow workflow methods, each a single
 * delegating call. Workflow values are stored as string components. Per-branch values use the
 * branch id string as the component name within the groups "dorvavia.WorkflowState" and
 * "dorvavia.WorkflowChgVer". Content-wide values live in group "dorvavia.Workflow" under
 * "editionNo" and "State". Callers parse and format the strings themselves, as
 * SimpleWorkflowHandler does with its state index.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.event.EventException;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.ejb.cm.CMServerLocal;
import com.dorvavia.ejb.cm.ContentMetaDataLocal;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

public class InternalWorkflowService
{
    /**
     * Supplies components, tags, version info and event posting. Both fields are set once, in the
     * constructor.
     */
    private ContentMetaDataLocal _metaData;
    private CMServerLocal _cmServer;
    
    public InternalWorkflowService(ContentMetaDataLocal metaData,
                                   CMServerLocal cmServer)
    {
        _metaData = metaData;
        _cmServer = cmServer;
    }

    public void postEvent(WorkflowEvent event)
        throws EventException
    {
        _metaData.postEvent(event);
    }

    /**
     * The group is fixed and the branch id string goes where the component name goes, so each
     * branch has its own value.
     */
    public String getWorkflowStateName(String branchIdStr, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        return _metaData.getComponent("dorvavia.WorkflowState", branchIdStr, caller);
    }

    public String getStateChgVerStr(String branchIdStr, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        return _metaData.getComponent("dorvavia.WorkflowChgVer", branchIdStr, caller);
    }

    public void setWorkflowStateName(String name, String branchIdStr, Caller caller)
        throws LockException, PermissionDeniedException, InvalidSessionKeyException
    {
        _metaData.setComponent("dorvavia.WorkflowState", branchIdStr, name, caller);
    }

    public void setStateChgVerStr(String changeVersion, String branchIdStr, Caller caller)
        throws LockException, PermissionDeniedException, InvalidSessionKeyException
    {
        _metaData.setComponent("dorvavia.WorkflowChgVer", branchIdStr, changeVersion, caller);
    }

    /**
     * Unlike the component methods, tagging takes no caller; the arguments go straight to the
     * metadata.
     */
    public void setTag(int tagId, int version, boolean branch, boolean allowUpdate)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        _metaData.setTag(tagId, version, branch, allowUpdate);
    }

    public String getEditionNo(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        return _metaData.getComponent("dorvavia.Workflow", "editionNo",caller);
    }

    public void setEditionNo(String editionStr, Caller caller)
        throws LockException, PermissionDeniedException, InvalidSessionKeyException
    {
        _metaData.setComponent("dorvavia.Workflow", "editionNo", editionStr, caller);
    }

    /**
     * Tag ids are resolved by the CM server, not by this content's metadata.
     */
    public int getTagIdByName(String name)
    {
        return _cmServer.getTagIdByName(name);
    }

    public VersionInfo getVersionInfo(int version)
    {
        return _metaData.getVersionInfo(version);
    }
    
    /**
     * SimpleWorkflowHandler.StateStorage keeps its decimal state index in this "State" component.
     */
    public String getWorkflowState(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        return _metaData.getComponent("dorvavia.Workflow", "State", caller);
    }
    
    public void setWorkflowState(String state, Caller caller)
        throws LockException, PermissionDeniedException, InvalidSessionKeyException
    {
        _metaData.setComponent("dorvavia.Workflow", "State", state, caller);
    }
    
}
