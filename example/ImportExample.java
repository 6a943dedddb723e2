/*
 * Calls DataImport.run against the Derby database under stubs/ over and over. Each call is given
 * the remaining counts that the previous call returned, and the loop stops once both counts come
 * back zero. Every round prints the counts and the number of rows per table.
 */
import britelin.DataImport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Does the caller's part: imports the stand-in v4 database in stubs/, passing the returned counts
 * back in until both are "0". run() logs to the folder log/ beside importDirPath, found by cutting
 * 11 characters off importDirPath, so its last folder name has exactly 11 characters.
 */
public class ImportExample {
  public static void main(String[] args) throws Exception {
    String v4Path = new File("stubs").getAbsolutePath() + File.separator;
    String jarPath = new File("target/derby").getAbsolutePath();
    String importDirPath = new File("target/example/import_data").getAbsolutePath();
    // The log folder has to exist before run() is called, because run() writes its log there.
    new File("target/example/log").mkdirs();

    int remainingTableNum = 0;
    int remainingRecodeNum = 0;
    do {
      HashMap<String, HashMap> ret = DataImport.run("jdbc:derby://localhost:1527/" + v4Path + "RadiCSDB",
        v4Path, jarPath, importDirPath, File.separator, remainingTableNum, remainingRecodeNum);
      HashMap<String, String> counts = ret.get("counts");
      // The counts come back as strings, so they are parsed to ints before being passed to the
      // next call.
      remainingTableNum = Integer.parseInt(counts.get("remainingTableNum"));
      remainingRecodeNum = Integer.parseInt(counts.get("remainingRecodeNum"));
      System.out.println("counts: " + counts);
      HashMap<String, ArrayList<HashMap<String, String>>> data = ret.get("data");
      // Only the tables that returned rows in this call appear in data.
      data.forEach((table, rows) -> System.out.println("  " + table + ": " + rows.size() + " rows"));
    } while (remainingTableNum != 0 || remainingRecodeNum != 0);
  }
}
