/*
 * Runs the cleanup plug-in's upgrade hook against an in-memory H2 database and checks the flag,
 * log text and remaining rows that come back. setUp points the meta route's URL property at the
 * database this test connects to and seeds four file-name rows. call sets the thread's account id
 * and invokes the hook, and fileNames reads back the rows that remain.
 */
package kd.bos.upgrade.plugin.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Calls the plug-in as the host does, on the stand-ins and an in-memory H2 database laid out by
 * stubs/schema.sql.
 */
class CleanDeployInfoDetailServiceTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database open between connections, so the plug-in's
     * own connection sees the rows this connection inserted.
     */
    private static final String URL = "jdbc:h2:mem:deploy;DB_CLOSE_DELAY=-1";

    private static final String ACCOUNT = "2432854998917435392";

    /**
     * The one seeded row a cleanup must leave; the other three are the "3 records" the expected
     * logs count.
     */
    private static final String OTHER = "kd_1.5.344_t_bastax_taxcode_20260324101526.sql";

    private Connection conn;

    @BeforeEach
    void setUp() throws SQLException {
        // Set before any hook call, because the plug-in's database access looks up the meta
        // route's JDBC URL from this property.
        System.setProperty("db.meta.url", URL);
        conn = DriverManager.getConnection(URL);
        conn.createStatement().execute("RUNSCRIPT FROM 'stubs/schema.sql'");
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO T_BAS_DEPLOYINFODETAIL (FFILENAME) VALUES (?)")) {
            for (String name : new String[] {"kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                    "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                    "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql", OTHER}) {
                ps.setString(1, name);
                ps.execute();
            }
        }
    }

    @AfterEach
    void tearDown() throws SQLException {
        // The database outlives close because of DB_CLOSE_DELAY, so it is emptied here to let the
        // next setUp's RUNSCRIPT start clean.
        conn.createStatement().execute("DROP ALL OBJECTS");
        conn.close();
    }

    private UpgradeResult call(String accountId) {
        RequestContext.get().setAccountId(accountId);
        IUpgradeService service = new CleanDeployInfoDetailService();
        // Version, iteration, key and file name are arbitrary; the expected outcomes depend only
        // on the account id set above.
        return service.beforeExecuteSqlWithResult("1.0", "1", "meta", "any.sql");
    }

    private List<String> fileNames() throws SQLException {
        List<String> names = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT FFILENAME FROM T_BAS_DEPLOYINFODETAIL ORDER BY FID")) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    @Test
    void listedAccountDeletesItsScriptsOnly() throws SQLException {
        UpgradeResult result = call(ACCOUNT);

        assertTrue(result.isSuccess());
        assertEquals("dbcenter: " + ACCOUNT + ", cleaning 3 records. execute success.", result.getLog());
        assertEquals(List.of(OTHER), fileNames());
    }

    @Test
    void unlistedOrMissingAccountIsSkipped() throws SQLException {
        UpgradeResult unlisted = call("1");
        // A null account also takes the skip path, and its log prints the literal text null.
        UpgradeResult missing = call(null);

        assertTrue(unlisted.isSuccess());
        assertEquals("skip: dbcenter 1 not in target list.", unlisted.getLog());
        assertTrue(missing.isSuccess());
        assertEquals("skip: dbcenter null not in target list.", missing.getLog());
        assertEquals(4, fileNames().size());
    }

    @Test
    void databaseErrorIsReported() throws SQLException {
        // With the table gone the delete fails inside the plug-in; the expected log still says 3
        // records, then gives the error text naming the table.
        conn.createStatement().execute("DROP TABLE T_BAS_DEPLOYINFODETAIL");

        UpgradeResult result = call(ACCOUNT);

        assertFalse(result.isSuccess());
        assertTrue(result.getLog().startsWith("dbcenter: " + ACCOUNT + ", cleaning 3 records. error: "), result.getLog());
        assertTrue(result.getLog().contains("T_BAS_DEPLOYINFODETAIL"), result.getLog());
    }
}
