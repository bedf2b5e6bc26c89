/*
 * Renders a throwable's printed stack trace, causes included, as a String through an in-memory
 * writer.
 */
package com.dorvavia.common.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
    public static String getStackTrace(Throwable t)
    {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
