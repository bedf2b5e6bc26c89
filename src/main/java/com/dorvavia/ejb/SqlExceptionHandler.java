/*
 * Converts an SQLException into an EJBException whose message carries the error code, SQL state
 * and trimmed message text; one entry point also logs the original at WARNING first.
 */
package com.dorvavia.ejb;

import com.dorvavia.common.logging.LogUtil;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;

public class SqlExceptionHandler
{
    static Logger LOG = LogUtil.getLog();

    public static EJBException convertSqlExceptionToEjbExceptionAndLogWarning(SQLException sqlException)
    {
        LOG.log(Level.WARNING, "Problem accessing database.", sqlException);
        
        return convertSqlExceptionToEjbException(sqlException);
    }

    public static EJBException convertSqlExceptionToEjbException(SQLException sqlException)
    {
        String message = sqlException.getMessage();

        if (message != null) {
            message = message.trim();
        }
        
        // For example, code 1062, state 23000 and message " dup " give [Code: 1062][State:
        // 23000][Message: dup]; a null message prints as null.
        return new EJBException("[Code: " + sqlException.getErrorCode() + "]" +
                "[State: " + sqlException.getSQLState() + "]" +
                "[Message: " + message+  "]");
    }
}
