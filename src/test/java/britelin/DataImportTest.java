/*
 * Runs DataImport.run against the Derby database under stubs/ and checks its static helpers. One
 * test resumes run() with the returned counts and collects the rows into a set per table, which
 * shows that every row arrives exactly once and that run() stops the server it started. Another
 * test starts a Derby network server itself and checks that run() uses it and leaves it running.
 * The last test covers the helpers' null handling, XML parsing, log appending and stack-trace
 * text. DataImportSettingsTest shares these paths and PORT.
 */
package britelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataImportTest {
  /**
   * The trailing separator is needed because callers append "RadiCSDB" and "Hibernate/..."
   * directly to this path.
   */
  static final String V4_PATH = new File("stubs").getAbsolutePath() + File.separator;
  /**
   * usesAndLeavesARunningServer starts derbynet.jar from target/derby, so the Derby jars are in
   * this folder.
   */
  static final String JAR_PATH = new File("target/derby").getAbsolutePath();
  // The stand-in's hibernate.cfg.xml names this port.
  static final int PORT = 1527;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** An importDirPath whose last folder name has 11 characters, with the log folder beside it. */
  String importDir() throws IOException {
    // Only the log folder is created; the import_data path is returned without making that folder.
    tmp.newFolder("log");
    return new File(tmp.getRoot(), "import_data").getAbsolutePath();
  }

  @Test
  public void importsEveryRowOnceOverResumedCalls() throws Exception {
    String importDirPath = importDir();
    // Each table gets a set, so a row that arrived twice would count once there, while received
    // counts every arrival.
    Map<String, HashSet<HashMap<String, String>>> arrived = new HashMap<>();
    int received = 0;
    String tables = "0";
    String recodes = "0";
    // The cap of ten calls stops a run that never reaches zero from looping forever; the asserts
    // after the loop then fail.
    for (int call = 0; call < 10; call++) {
      HashMap<String, HashMap> ret = DataImport.run(null, V4_PATH, JAR_PATH, importDirPath, File.separator,
        Integer.parseInt(tables), Integer.parseInt(recodes));
      HashMap<String, ArrayList<HashMap<String, String>>> data = ret.get("data");
      int rows = 0;
      for (Map.Entry<String, ArrayList<HashMap<String, String>>> table : data.entrySet()) {
        // A table key appears only when that table has rows in this call.
        assertFalse(table.getValue().isEmpty());
        for (HashMap<String, String> row : table.getValue()) {
          // ROWNUM is dropped so that rows compare by their own columns alone.
          row.remove("ROWNUM");
          arrived.computeIfAbsent(table.getKey(), k -> new HashSet<>()).add(row);
          rows++;
        }
      }
      if (call == 0) {
        // The first call yields 400 rows, so later calls must bring the other 107 of the 507.
        assertEquals(400, rows);
      }
      received += rows;
      HashMap<String, String> counts = ret.get("counts");
      tables = counts.get("remainingTableNum");
      recodes = counts.get("remainingRecodeNum");
      if (tables.equals("0") && recodes.equals("0")) {
        break;
      }
    }
    assertEquals("0", tables);
    assertEquals("0", recodes);
    // Only the four tables with rows have keys, and every row arrived once.
    assertEquals(Map.of("T_MONITOR", 2, "T_CALMODE", 3, "T_TEST", 500, "SYS_CONFIG", 2),
      arrived.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size())));
    // The total arrivals equal 2+3+500+2 = 507, which is the sum of the distinct set sizes, so no
    // row arrived twice.
    assertEquals(507, received);
    // The BLOB column ICON comes back as text. Map.of rejects null values, so the row with a null
    // BLOB gets its null ICON through put.
    HashMap<String, String> blobRow = new HashMap<>(Map.of("ID", "1", "NAME", "left", "ICON", "モニター1"));
    HashMap<String, String> nullBlobRow = new HashMap<>(Map.of("ID", "2", "NAME", "right"));
    nullBlobRow.put("ICON", null);
    assertEquals(new HashSet<>(List.of(blobRow, nullBlobRow)), arrived.get("T_MONITOR"));
    // The server that run() started is stopped again.
    assertThrows(ConnectException.class, () -> new Socket("localhost", PORT).close());
  }

  @Test
  public void usesAndLeavesARunningServer() throws Exception {
    // Runs NetworkServerControl with the JVM from java.home, with target as the working directory,
    // so derby/derbynet.jar resolves under target.
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", "derby/derbynet.jar", "org.apache.derby.drda.NetworkServerControl",
      "start", "-p", String.valueOf(PORT), "-noSecurityManager")
      .directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/derby-server.log")).start();
    try {
      awaitServer();
      HashMap<String, HashMap> ret = DataImport.run(null, V4_PATH, JAR_PATH, importDir(), File.separator, 0, 0);
      assertEquals(2, ((ArrayList<?>)ret.get("data").get("T_MONITOR")).size());
      // Connecting still succeeds after run() returns, so run() did not shut down a server it had
      // not started.
      new Socket("localhost", PORT).close();
      assertTrue(server.isAlive());
    } finally {
      // Waiting for the process to exit frees the port before the next test runs.
      server.destroy();
      server.waitFor();
    }
  }

  static void awaitServer() throws InterruptedException {
    // Polls at most 300 times, 100 ms apart, which gives the server about 30 seconds to accept
    // connections.
    for (int i = 0; i < 300; i++) {
      try {
        new Socket("localhost", PORT).close();
        return;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    throw new AssertionError("no Derby server on port " + PORT);
  }

  @Test
  public void helpers() throws Exception {
    // Both helpers return null when given null.
    assertNull(DataImport.FileToBinary(null));
    assertNull(DataImport.BinaryToXml(null, false));
    assertEquals("hibernate-configuration", DataImport.BinaryToXml(
      DataImport.FileToBinary(new File(V4_PATH + "Hibernate/hibernate.cfg.xml")), false).getDocumentElement().getNodeName());

    File missing = new File(tmp.getRoot(), "missing.log");
    // WriteLog writes nothing to a file that does not exist and does not create it.
    DataImport.WriteLog("lost", missing);
    assertFalse(missing.exists());
    File log = tmp.newFile("written.log");
    DataImport.WriteLog("first", log);
    DataImport.WriteLog("second", log);
    // Each log line is "Java [yyyy/MM/dd HH:mm:ss] DataImport.java ", then the message and CRLF;
    // the second call appends instead of overwriting.
    String line = "Java \\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\] DataImport.java ";
    assertTrue(Files.readString(log.toPath()).matches(line + "first\r\n" + line + "second\r\n"));

    // The text begins with the exception's class name and message.
    assertTrue(DataImport.GetStringStackTrace(new IOException("boom")).startsWith("java.io.IOException: boom"));
  }
}
