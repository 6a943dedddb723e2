/*
 * Checks where run() takes its connection settings from, and what happens when the query fails.
 * The test shows which of connectionString, a hibernate.cfg.xml under importDirPath, and one under
 * v4Path takes effect. In the failing case it checks both the SQLException that run() throws and
 * the text it leaves in the error log.
 */
package britelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// A failing run() leaves the database booted in its JVM, so this class runs in a JVM of its own
// (surefire reuseForks false) and its failing call comes last.
public class DataImportSettingsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void connectionSettings() throws Exception {
    File importDir = tmp.newFolder("import_data");
    // "import_data" is 11 characters long, so the log path that run() derives from importDirPath
    // lands in this sibling folder.
    tmp.newFolder("log");
    String importDirPath = importDir.getAbsolutePath();
    String jarPath = DataImportTest.JAR_PATH;

    // No hibernate.cfg.xml under importDirPath or v4Path: connectionString is used as given.
    String v4Path = tmp.newFolder("v4").getAbsolutePath() + File.separator;
    // v4Path is an empty folder, so rows can only come from the database that connectionString
    // names.
    HashMap<String, HashMap> ret = DataImport.run("jdbc:derby://localhost:" + DataImportTest.PORT + "/"
      + DataImportTest.V4_PATH + "RadiCSDB", v4Path, jarPath, importDirPath, File.separator, 0, 0);
    // T_CALMODE holds 3 rows.
    assertEquals(3, ((ArrayList<?>)ret.get("data").get("T_CALMODE")).size());

    // The hibernate.cfg.xml under importDirPath wins over v4Path's; its user has no schema, and
    // run() rethrows that error after logging it.
    Files.writeString(new File(importDir, "hibernate.cfg.xml").toPath(),
      Files.readString(new File(DataImportTest.V4_PATH + "Hibernate/hibernate.cfg.xml").toPath())
        .replace("username\">tedori", "username\">nobody"));
    // connectionString is null, so the connection must come from the hibernate.cfg.xml under
    // importDir, which names the user nobody.
    SQLException e = assertThrows(SQLException.class,
      () -> DataImport.run(null, DataImportTest.V4_PATH, jarPath, importDirPath, File.separator, 0, 0));
    // In Derby, SQLState 42Y07 means the schema does not exist.
    assertEquals("42Y07", e.getSQLState());
    // The log file sits in tmp's log folder, beside import_data.
    assertTrue(Files.readString(new File(tmp.getRoot(), "log/DataImportError.log").toPath())
      .contains("Schema 'NOBODY' does not exist"));
  }
}
