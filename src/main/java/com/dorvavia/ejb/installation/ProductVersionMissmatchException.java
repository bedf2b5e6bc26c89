package com.dorvavia.ejb.installation;

/**
 * The version of the data in the database is not the version of the code.
 */
public class ProductVersionMissmatchException extends Exception
{
    public ProductVersionMissmatchException(String message)
    {
        super(message);
    }
}
