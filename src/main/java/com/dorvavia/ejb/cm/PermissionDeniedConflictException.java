package com.dorvavia.ejb.cm;

import com.dorvavia.user.server.PermissionDeniedException;

/**
 * A change is denied because it conflicts with existing data, e.g. an
 * external id that another content already has.
 */
public class PermissionDeniedConflictException extends PermissionDeniedException {

    public PermissionDeniedConflictException(String message) {
        super(message);
    }
}
