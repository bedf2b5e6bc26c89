/*
 * Holds one numeric id counter that is read from and written back to the idcounters table, keyed
 * by a counter type. lockAndLoad must be called first; increment then hands out ids from memory,
 * and store writes the current value back on the same connection.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.ejb.sql.JDBCUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class IdCounter
{
    /**
     * Fixed set of counter kinds; each value, 0 to 4, is the id column key of its row in
     * idcounters.
     */
    public static class COUNTER_TYPE_IDS
    {
        public final static COUNTER_TYPE_IDS COUNTER_ACLID = new COUNTER_TYPE_IDS(0);

        public final static COUNTER_TYPE_IDS COUNTER_ATTRIBUTEID = new COUNTER_TYPE_IDS(1);

        public final static COUNTER_TYPE_IDS COUNTER_GROUPID = new COUNTER_TYPE_IDS(2);

        public final static COUNTER_TYPE_IDS COUNTER_TAGID = new COUNTER_TYPE_IDS(3);

        public final static COUNTER_TYPE_IDS COUNTER_EVENTINFO_ID = new COUNTER_TYPE_IDS(4);

        private final int value;

        private COUNTER_TYPE_IDS(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Sentinel meaning no value has been loaded yet.
     */
    private static final long UNITIALIZED_COUNTER_VALUE = -1;

    private long _counter = UNITIALIZED_COUNTER_VALUE;

    private final IdCounter.COUNTER_TYPE_IDS _counterType;

    private final Connection _connection;

    public IdCounter(COUNTER_TYPE_IDS counterType, Connection connection)
    {
        _counterType = counterType;
        _connection = connection;
    }

    public void lockAndLoad() throws SQLException
    {
        _counter = JDBCUtil.lockAndLoadId(_connection, "idcounters", "nextid", "id", _counterType.getValue());
    }

    public void store() throws SQLException
    {
        assertLockedAndLoaded();

        JDBCUtil.updateId(_connection, "idcounters", "nextid", _counter, "id", _counterType.getValue());
    }

    public long increment()
    {
        assertLockedAndLoaded();

        // Post-increment: with a loaded value of 10 this returns 10 and leaves 11 for the next
        // call or for store.
        return _counter++;
    }

    /**
     * Guards both increment and store against use before lockAndLoad.
     */
    private void assertLockedAndLoaded()
    {
        if (UNITIALIZED_COUNTER_VALUE == _counter)
        {
            throw new IllegalStateException("Counter has to be loaded before store() can be called!");
        }
    }
}
