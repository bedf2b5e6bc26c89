package com.dorvavia.ejb.installation;

/**
 * The database or its connection is set up in a way Dorvavia can not work with.
 */
public class InvalidDatabaseSettingsException extends Exception
{
    public InvalidDatabaseSettingsException(String message)
    {
        super(message);
    }

    public InvalidDatabaseSettingsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
