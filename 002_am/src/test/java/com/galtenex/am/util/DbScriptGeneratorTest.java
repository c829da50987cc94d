package com.galtenex.am.util;

import static org.junit.Assert.assertTrue;

import com.galtenex.am.server.DbSchemaValidator;
import com.galtenex.am.util.db.C3P0ConnectionProvider;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DbScriptGenerator writes each database's script with the Quartz tables and the schema version
 * appended; the Derby one, run as DerbySchemaCreator runs it, gives a database that
 * DbSchemaValidator accepts.
 */
public class DbScriptGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void derbyScriptBuildsADatabaseTheValidatorAccepts() throws Exception {
        File dir = tmp.getRoot();
        // Writes one <type>-create.sql file per dialect into the temporary folder.
        DbScriptGenerator.main(new String[] { "--type=all", "--output-directory=" + dir });
        for (DbScriptGenerator.DbType type : DbScriptGenerator.DIALECTS.keySet()) {
            String script = new String(Files.readAllBytes(new File(dir, type + "-create.sql").toPath()), StandardCharsets.UTF_8);
            // Every dialect's script must carry the Quartz section, including its locks table, and
            // the schema version row.
            assertTrue(type.name(), script.contains("-- START OF Quartz") && script.contains("qrtz_locks")
                    && script.contains("'SchemaVersion', '1042'"));
        }

        // An in-memory Derby database, so repeated runs leave nothing on disk.
        String url = "jdbc:derby:memory:dbscript";
        try (Connection conn = DriverManager.getConnection(url + ";create=true", "user1", "password"); Statement st = conn.createStatement()) {
            // as DerbySchemaCreator runs it (its default user): one statement up to a line that ends in
            // ';', comment lines skipped
            StringBuilder sql = new StringBuilder();
            for (String line : Files.readAllLines(new File(dir, "derby-create.sql").toPath(), StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("--")) {
                    continue;
                }
                // Derby's JDBC execute does not accept a trailing ';', so it is dropped. Lines are
                // joined with spaces so that one statement can span several lines.
                sql.append(t.endsWith(";") ? t.substring(0, t.length() - 1) : t).append(' ');
                // A statement ends only at a line ending in ';'. A ';' inside a line does not
                // split it.
                if (t.endsWith(";")) {
                    st.execute(sql.toString());
                    sql.setLength(0);
                }
            }
        }

        Map<String, String> conf = new HashMap<String, String>();
        conf.put(C3P0ConnectionProvider.CONF_URL, url);
        conf.put(C3P0ConnectionProvider.CONF_DRIVER_CLASS, "org.apache.derby.jdbc.EmbeddedDriver");
        // The same user the script ran as, so the same default schema as the created tables.
        conf.put(C3P0ConnectionProvider.CONF_USERNAME, "user1");
        IDbConnectionProvider provider = DbConnectionProviderFactory.newConnectionProvider(conf);
        // the validator skips its check while the schema is being created (a started test server sets that)
        String hbm2ddl = System.clearProperty("am.domain.store.hibernate.hbm2ddl.auto");
        // The finally block restores the property for later tests and closes the pool, even when
        // validation throws.
        try {
            new DbSchemaValidator(null, provider).validate();
        } finally {
            if (hbm2ddl != null) {
                System.setProperty("am.domain.store.hibernate.hbm2ddl.auto", hbm2ddl);
            }
            provider.close();
        }
    }
}
