package com.dorvavia.ejb.cm;

/**
 * The cached attribute ids disagree with the database; the transaction
 * should be retried.
 */
public class AttributeIdSynchronizationException extends Exception {

    public AttributeIdSynchronizationException(String message) {
        super(message);
    }
}
