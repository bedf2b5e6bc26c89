/*
 * Holds the parameterized SQL statements for the component table, whose rows are identified by
 * major, minor and version together with an attribute id.
 */
package com.dorvavia.ejb.cm.component;

import com.dorvavia.ejb.sql.DBNamesCM;

/**
 * SQL statements for the component table.
 *
 */
public interface ComponentsSQL extends DBNamesCM
{
    /**
     * Removes every attribute row of one major, minor and version triple at once.
     */
    String DELETE_ALL_COMPONENTS_SQL = "DELETE FROM component"
    						+ " WHERE major=? AND minor=? AND version=?";

    /**
     * Reads only longvalue, joined with attributeid to give each row's id, group and name.
     */
    String SELECT_COMPONENTS_SQL = "SELECT ai.id," +
    							"ai.attribgroup," +
    							"ai.name," +
    							"c.longvalue" +
							" FROM component c" +
							" INNER JOIN attributeid ai" +
							" ON c.attributeid=" +
								"ai.id" +
							" WHERE c.major=?" +
								" AND c.minor=?" +
								" AND c.version=?";

    /**
     * Looks the attribute up by group and name rather than by id, bound as parameters four and
     * five.
     */
    String SELECT_COMPONENT_SQL = "SELECT c.longvalue" +
								" FROM component c" +
								" INNER JOIN attributeid ai" +
								" ON (c.attributeid=" +
									"ai.id)" +
								" WHERE c.major=?" +
									" AND c.minor=?" +
									" AND c.version=?" +
									" AND ai.attribgroup=?" +
									" AND ai.name=?";

    String DELETE_COMPONENT_SQL = "DELETE FROM component" +
    							" WHERE major=?" +
	    							" AND minor=?" +
	    							" AND version=?" +
									" AND attributeid=?";

    String INSERT_COMPONENT_SQL = "INSERT INTO component" +
								" (major," +
	    								"minor," +
	    								"version," +
	    								"attributeid," +
	    								"value," +
	    								"longvalue)" +
	    							" VALUES (?,?,?,?,?,?)";

    /**
     * Binds value and longvalue first, then the four key columns, the reverse of the insert order.
     */
    String UPDATE_COMPONENT_SQL = "UPDATE component" +
									" SET value=?, " +
	    								"longvalue=?" +
									" WHERE major=?" +
	    								" AND minor=?" +
	    								" AND version=?" +
										" AND attributeid=?";
}
