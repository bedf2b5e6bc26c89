package com.dorvavia.ejb.sql;

/**
 * A database condition that goes away when the transaction is retried.
 */
public class RetryException extends Exception
{
    public RetryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
