package com.dorvavia.ejb;

import com.dorvavia.ejb.cm.AttributeIdUtil;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocalHome;
import com.dorvavia.ejb.user.UserSecurityHandlerLocal;
import com.dorvavia.ejb.user.UserSecurityHandlerLocalHome;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.user.server.Caller;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Starts the module in embedded OpenEJB, deployed from its ejb-jar.xml, on a fresh in-memory
 * HSQLDB behind jdbc/DorvaviaDB.
 */
public class EjbTestSupport
{
    /**
     * Static, so every instance in the JVM gets its own database name: dorvavia1, dorvavia2 and so
     * on.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    public final String jdbcUrl = "jdbc:hsqldb:mem:dorvavia" + DATABASES.incrementAndGet();

    public final InitialContext context;

    public EjbTestSupport() throws Exception
    {
        // the attribute id caches live as long as the JVM, and each test has a database of its own
        Field instances = AttributeIdUtil.class.getDeclaredField("attributeIdUtilInstances");
        // The private field is looked up by name, so renaming it breaks here with
        // NoSuchFieldException.
        instances.setAccessible(true);
        ((Map) instances.get(null)).clear();

        Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        // Declares an OpenEJB DataSource resource named DorvaviaDB, configured by the two
        // properties below.
        p.put("DorvaviaDB", "new://Resource?type=DataSource");
        p.put("DorvaviaDB.JdbcDriver", "org.hsqldb.jdbcDriver");
        p.put("DorvaviaDB.JdbcUrl", jdbcUrl);
        // With "destroy", closing the context shuts down the embedded container, so the next
        // instance starts a new one.
        p.put("openejb.embedded.initialcontext.close", "destroy");
        context = new InitialContext(p);
    }

    /** The local home of the bean deployed under ejbName. */
    public <T> T home(String ejbName, Class<T> type) throws NamingException
    {
        // Local homes are bound as the bean name plus "LocalHome", for example
        // "CMServiceLocalHome".
        return type.cast(context.lookup(ejbName + "LocalHome"));
    }

    /** Installs the database through the installation service, as a caller does first. */
    public void install() throws Exception
    {
        home("InstallationManagementService", InstallationManagementServiceLocalHome.class).create()
            .install(false, false, false);
    }

    public UserSecurityHandlerLocal users() throws Exception
    {
        return home("UserSecurityHandler", UserSecurityHandlerLocalHome.class).create();
    }

    /** The subject of CMServiceLocal calls for a logged-in caller. */
    public static CMSubject subject(Caller caller)
    {
        return new StdCMSubject(caller.getUserId().getPrincipalIdString(), caller.getSessionKey(), null);
    }

    /** Runs SQL directly on the module's database, outside the container. */
    public int update(String sql) throws SQLException
    {
        // SA with an empty password reaches the same in-memory database by URL, without going
        // through the container's DataSource.
        try (Connection c = DriverManager.getConnection(jdbcUrl, "SA", ""); Statement s = c.createStatement()) {
            return s.executeUpdate(sql);
        }
    }

    /** The first column of the first row of a query on the module's database. */
    public long queryLong(String sql) throws SQLException
    {
        try (Connection c = DriverManager.getConnection(jdbcUrl, "SA", "");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            // The query must return a row.
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Sets a configuration parameter as its system property would, then re-reads the configuration. */
    public static void configure(String name, String value)
    {
        if (value == null) {
            System.clearProperty(Configuration.CONF_PROPS_SYSTEM_PREFIX + name);
        } else {
            System.setProperty(Configuration.CONF_PROPS_SYSTEM_PREFIX + name, value);
        }
        // The setting stays for the rest of the JVM until it is set again or cleared with null.
        Configuration.params = Configuration.initParams(Configuration.class.getClassLoader());
    }

    public void close() throws NamingException
    {
        context.close();
    }
}
