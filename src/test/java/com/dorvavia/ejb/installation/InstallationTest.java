/*
 * Drives the installation management session bean against the test database and checks the results
 * with direct SQL counts. Each test gets a new EjbTestSupport and a newly created bean in start.
 * It then runs install, upgrade, version checks or statistics. The auto-install setting is
 * process-wide configuration, so stop resets it before closing the support object.
 */
package com.dorvavia.ejb.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.ejb.sql.DbBrand;
import com.dorvavia.ejb.sql.JDBCUtil;

import java.util.Map;

import javax.ejb.EJBException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InstallationTest
{
    private EjbTestSupport ejb;

    private InstallationManagementServiceLocal service;

    @Before
    public void start() throws Exception
    {
        ejb = new EjbTestSupport();
        // The bean is reached through its local home and create(), so each test works on a newly
        // created session bean instance.
        service = ejb.home("InstallationManagementService", InstallationManagementServiceLocalHome.class).create();
    }

    @After
    public void stop() throws Exception
    {
        // Resetting to null undoes the "true" set by the auto-install test; without it a later
        // test could see getServerVersion install the database by itself.
        EjbTestSupport.configure(Configuration.NAME____AUTO_INSTALL_DB, null);
        ejb.close();
    }

    @Test
    public void installCreatesSchemaAndInitialDataAndStampsTheVersion() throws Exception
    {
        // With auto-install off, an empty database makes getServerVersion(false) throw a version
        // mismatch instead of reporting a version.
        try {
            service.getServerVersion(false);
            fail("an empty database is not installed");
        } catch (ProductVersionMissmatchException expected) {
        }
        assertEquals(ProductVersion.UNINSTALLED, service.getProductDataVersion());

        // The three false flags ask for a plain install; the clear-database test shows that a true
        // first flag drops the existing data first.
        service.install(false, false, false);

        assertEquals(ProductVersion.CODE, service.getServerVersion(true));
        assertEquals(new ProductVersion(10, 6, 0), service.getProductDataVersion());
        // Expected initial data: twelve majorinfo rows, twelve minorinfo rows under major 0, and
        // one registered user.
        assertEquals(12, ejb.queryLong("SELECT COUNT(*) FROM majorinfo"));
        assertEquals(12, ejb.queryLong("SELECT COUNT(*) FROM minorinfo WHERE major=0"));
        assertEquals(1, ejb.queryLong("SELECT COUNT(*) FROM registeredusers"));

        // A second plain install on an installed database is refused; the IllegalStateException
        // arrives wrapped in an EJBException, so the cause is checked.
        try {
            service.install(false, false, false);
            fail("installing twice");
        } catch (EJBException expected) {
            assertTrue(expected.getCausedByException() instanceof IllegalStateException);
        }
    }

    @Test
    public void clearDbDropsAndInstallsAgain() throws Exception
    {
        service.install(false, false, false);
        // Deleting all users leaves something visible for the reinstall to restore; a count of one
        // afterwards shows the data was dropped and created again.
        ejb.update("DELETE FROM registeredusers");

        service.install(true, false, false);

        assertEquals(1, ejb.queryLong("SELECT COUNT(*) FROM registeredusers"));
        assertEquals(ProductVersion.CODE, service.getServerVersion(false));
    }

    @Test
    public void getServerVersionInstallsAnEmptyDatabaseWhenAutoInstallIsOn() throws Exception
    {
        // With auto-install on, the first version query installs the empty database itself instead
        // of throwing.
        EjbTestSupport.configure(Configuration.NAME____AUTO_INSTALL_DB, "true");

        assertEquals(ProductVersion.CODE, service.getServerVersion(false));
        assertEquals(12, ejb.queryLong("SELECT COUNT(*) FROM majorinfo"));
    }

    @Test
    public void upgradeBringsAnOlderDatabaseToTheCodeVersion() throws Exception
    {
        service.install(false, false, false);
        // Makes the data look like 10.5.0: the major 4 row is removed and the single
        // installationinfo row is replaced by one stamped 10, 5, 0.
        ejb.update("DELETE FROM majorinfo WHERE major=4");
        ejb.update("DELETE FROM installationinfo");
        ejb.update("INSERT INTO installationinfo VALUES (10,5,0,1)");

        try {
            service.getServerVersion(false);
            fail("10.5.0 data with 10.6.0 code");
        } catch (ProductVersionMissmatchException expected) {
        }

        // upgrade must both restore major 4 as AdaptedContentWrapper and restamp the version,
        // which the next two assertions check.
        service.upgrade(false);

        assertEquals(ProductVersion.CODE, service.getServerVersion(false));
        assertEquals(1, ejb.queryLong(
            "SELECT COUNT(*) FROM majorinfo WHERE major=4 AND majorname='AdaptedContentWrapper'"));
    }

    @Test
    public void statisticsCountTheInstalledDataGroupByGroup() throws Exception
    {
        service.install(false, false, false);

        // Statistics group 1 yields a map of string values, so the contentCount is compared with
        // the minorinfo count turned into a string.
        Map basic = service.getDbDataStats(1);
        assertEquals(String.valueOf(ejb.queryLong("SELECT COUNT(*) FROM minorinfo")), basic.get("contentCount"));

        // Resolving from index 0 gives the next statement group, here 7, which reports
        // departmentCount; a negative index yields null instead of a map.
        int departments = service.resolveNextDbDataStatStatement(0);
        assertEquals(7, departments);
        assertEquals("1", service.getDbDataStats(departments).get("departmentCount"));
        assertEquals(null, service.getDbDataStats(-1));
    }

    @Test
    public void addLimitForDerbyReturnsNoMoreRowsThanTheLimit() throws Exception
    {
        service.install(false, false, false);

        // Derby's FETCH FIRST clause is standard SQL, which the test database runs as well
        String limited = JDBCUtil.addLimit(DbBrand.DERBY, false, "major", "majorinfo", null, "major", true, 3);
        // The limited query is wrapped as a derived table so COUNT(*) counts its rows; with 12
        // majorinfo rows and a limit of 3 the count is exactly 3.
        assertEquals(3, ejb.queryLong("SELECT COUNT(*) FROM (" + limited + ") AS limited"));
    }
}
