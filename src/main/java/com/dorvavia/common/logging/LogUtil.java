package com.dorvavia.common.logging;

import java.util.logging.Logger;

public class LogUtil
{
    /**
     * Returns the logger named after the class that calls this method.
     */
    public static Logger getLog()
    {
        return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
    }
}
