package com.dorvavia.ejb.sql;

/**
 * The database chose this transaction as the victim of a deadlock; retry it.
 */
public class DeadlockException extends RetryException
{
    public DeadlockException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
