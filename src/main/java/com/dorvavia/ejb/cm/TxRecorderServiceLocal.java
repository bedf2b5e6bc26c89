package com.dorvavia.ejb.cm;

import javax.ejb.EJBLocalObject;

/**
 * Local view with a single entry point: the periodic run that persists queued content transaction
 * events.
 */
public interface TxRecorderServiceLocal extends EJBLocalObject{
    /**
     * @return the number of records written, or zero if no record has been written.
     */
    public int ejbTimeout(long intervalMillis);
}
