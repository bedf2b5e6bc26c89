/*
 * Unchecked exception that carries only a message.
 */
package com.dorvavia.ejb.cm;

public class LdapAttributeInconcistencyException extends RuntimeException
{
    public LdapAttributeInconcistencyException(String message)
    {
        super(message);
    }    
}
