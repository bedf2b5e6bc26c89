package com.dorvavia.ejb.installation;

/**
 * The data is too old to be upgraded automatically.
 */
public class TooOldForUpgradeException extends Exception
{
    public TooOldForUpgradeException(String message)
    {
        super(message);
    }
}
