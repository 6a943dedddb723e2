/*
 * Copies rows out of a fixed list of tables in a Derby database into memory, a bounded number of
 * rows per call, so that a caller can page through every table over repeated calls. run reads
 * connection settings from a hibernate.cfg.xml file using FileToBinary and BinaryToXml. It then
 * loads the Derby client and network-server classes from jar files, pings or starts a local
 * network server, and reads each table in ROW_NUMBER windows. It returns the rows keyed by table
 * name, along with the table and row counts still left, which the caller passes back in to
 * continue. Each step is appended to a log file through WriteLog, and failures also go to an error
 * log with the text from GetStringStackTrace.
 */
package britelin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holder of static methods only; all state of an import lives in locals of run and in the counts
 * it returns.
 */
public class DataImport {
  /**
   * remainingTableNum counts the tables still to read from the end of the list, and
   * remainingRecodeNum counts the rows still to read from the current table. When both are zero,
   * reading starts from the first table, so passing back a result of zero tables and zero rows
   * restarts the whole import. Any failure is logged, cleaned up and rethrown.
   */
  public static HashMap<String, HashMap> run(
    String connectionString,
    String v4Path,
    String jarPath,
    String importDirPath,
    String pathSeparater,
    int remainingTableNum,
    int remainingRecodeNum
  ) throws Exception {
    // Order matters: the start index is size minus remainingTableNum, so inserting or reordering
    // names changes which table a saved count points to.
    final List<String> tableNames = Collections.unmodifiableList(new ArrayList<String>() {
      private static final long serialVersionUID = 1L;
      {
        add("T_MONITOR");
        add("T_CALMODE");
        add("T_AMBIENT_LUMINANCE");
        add("T_QC_GUIDELINE_SETTING");
        add("T_SOFTWARE_CALIB");
        add("T_CALIBRATION_TARGET");
        add("T_BASE_VALUE");
        add("T_USER_FUNCTION");
        add("T_MULTI_MONITOR_SETTING");
        add("T_CORRELATION");
        add("T_REGISTRATION");
        add("T_SENSOR_SETTING");
        add("T_SCHEDULE_SETTING");
        add("T_SCHEDULE_INTERVAL");
        add("T_SCHEDULE_APPLICATION");
        add("T_TESTER");
        add("T_QC_GUIDELINE");
        add("T_HANDS_OFF");
        add("T_TEST");
        add("T_BACKLIGHT_METER");
        add("T_BACKLIGHT_SAVER");
        add("T_BACKLIGHT_SAVER_APPLICATION");
        add("T_BACKLIGHT_SAVER_URL");
        add("T_BACKLIGHT_SAVER_NOT_WITH_APP");
        add("T_DINQSRLONR_REPORTINFORMATION");
        add("T_HISTORY_SETTING");
        add("T_DIN_TEST_REQUIREMENT");
        add("T_AMBIENT_ILLUMINANCE_MONITORING_SETTING");
        add("T_AMBIENT_ILLUMINANCE_MONITORING");
        add("T_ILLUMINANCE_CORRELATION");
        add("T_AMBIENT_LUMINANCE_CORRELATION");
        add("T_USER_MODE_SETTING");
        add("SYS_CONFIG");
        add("T_SCREEN");
        add("T_PASSWORD");
      }
    });
		// 1回の呼び出しで読み込む最大レコード数
		final int MAX_RECODES_NUM = 400;




    // ログ出力用ファイル
    File logFile = new File(importDirPath.substring(0, (importDirPath.length() - 11)) + "log" + pathSeparater + "DataImport.log");
    // Both log paths drop the last 11 characters of importDirPath and add a log folder. For
    // example, "/opt/app/import_data" with separator "/" gives "/opt/app/log/DataImportError.log".
    // createNewFile leaves an existing file untouched, so logs accumulate across calls.
    File logErrorFile = new File(importDirPath.substring(0, (importDirPath.length() - 11)) + "log" + pathSeparater + "DataImportError.log");
    try {
      logFile.createNewFile();
      logErrorFile.createNewFile();
    } catch (IOException e) {
      // ログファイルが作成できない場合はログ出力を行わずに処理を続行
    }

    // WriteLog writes only to an existing file, so if the files could not be created, every log
    // call is silently skipped.
    WriteLog("Initialize", logFile);

    // 各インスタンスの生成
    if (remainingTableNum == 0 && remainingRecodeNum == 0) {
      // テーブル全体数、レコード全体数が未指定の場合に値入れ（0の場合しか設定されていなければこのプロセス）
      remainingTableNum = tableNames.size();
    }
    // These are declared outside the try so that the outer catch block can close or shut down
    // whatever was opened before a failure.
    Connection conn = null;
    Statement stmt = null;
    HashMap<String, ArrayList<HashMap<String, String>>> dB = new HashMap<String, ArrayList<HashMap<String, String>>>(1);
    File v5HibernateCfgFile = null;
    File v4HibernateCfgFile = null;
    File derbyNetFile = null;
    File derbyClientFile = null;
    File derbyToolsFile = null;
    Properties properties = null;
    URLClassLoader derbyClassLoader = null;
    Object networkServerControlObject = null;
    boolean isServerOpendHere = false;
    ResultSet v4Records = null;
    ArrayList<HashMap<String, String>> recordList = null;



    try {

      // ファイルパス用変数
      // hibernate.cfg.xml
      String v5HibernatePath = importDirPath + pathSeparater + "hibernate.cfg.xml";
      // v4Path is concatenated without a separator, so it must already end with one.
      String v4HibernatePath = v4Path + "Hibernate/hibernate.cfg.xml";
      String v4DbPath = v4Path + "RadiCSDB";

      // DerbyのJarファイル
      String derbyNetPath = jarPath + pathSeparater + "derbynet.jar";
      String derbyClientPath = jarPath + pathSeparater + "derbyclient.jar";
      String derbyToolsPath = jarPath + pathSeparater + "derbytools.jar";


      // hibernate.cfg.xmlから必要情報を抜き出す
      String userName = "tedori";
      String password = "<db-password>";
      {
        WriteLog("Load Parameters from hibernate.cfg.xml", logFile);
        v5HibernateCfgFile = new File(v5HibernatePath);
        v4HibernateCfgFile = new File(v4HibernatePath);

        // The file under importDirPath wins when both exist; when neither exists, the
        // connectionString argument and the default credentials above are used unchanged.
        if (v5HibernateCfgFile.exists() || v4HibernateCfgFile.exists()) {
          WriteLog("Get hibernate config info", logFile);
          Document doc = BinaryToXml(v5HibernateCfgFile.exists() ? FileToBinary(v5HibernateCfgFile) : FileToBinary(v4HibernateCfgFile), false);
          XPathFactory factory = XPathFactory.newInstance();
          XPath xpath = factory.newXPath();
          // The relative database path in the configured URL is replaced by the database folder
          // under v4Path.
          String url = xpath.evaluate("/hibernate-configuration/session-factory/property[@name='connection.url']/text()", doc).replace("../RadiCSDB", v4DbPath);
          userName = xpath.evaluate("/hibernate-configuration/session-factory/property[@name='connection.username']/text()", doc);
          password = xpath.evaluate("/hibernate-configuration/session-factory/property[@name='connection.password']/text()", doc);

          // 上記で取ってきた情報をconnectionString用に、正しくデータを持ったインスタンスに変換
          StringBuffer sb = new StringBuffer();
          sb.append(url).append(";user=").append(userName).append(";password=").append(password);
          connectionString = sb.toString();
          sb = null;
        }
        v5HibernateCfgFile = null;
        v4HibernateCfgFile = null;
      }



      // Jarファイルからクラス読み出し
      // 起動用にポート番号を接続文字列から直接取得する
      String portNumber = connectionString.replaceFirst("^jdbc:derby://.+:(\\d+)/.+$", "$1");
      // Jar準備
      WriteLog("Load jar file", logFile);
      derbyNetFile = new File(derbyNetPath);
      derbyClientFile = new File(derbyClientPath);
      derbyToolsFile = new File(derbyToolsPath);
      // The Derby classes are reached only through this loader, so every server call below goes
      // through reflection and the driver is instantiated directly instead of through
      // DriverManager.
      derbyClassLoader = URLClassLoader.newInstance(new URL[]{
        derbyNetFile.toURI().toURL(),
        derbyClientFile.toURI().toURL(),
        derbyToolsFile.toURI().toURL()
      });

      // 不要となったファイルインスタンスの破棄
      derbyNetFile = null;
      derbyClientFile = null;
      derbyToolsFile = null;



      // サーバの起動
      WriteLog("Start DB server", logFile);
      Class<?> networkServerControl = derbyClassLoader.loadClass("org.apache.derby.drda.NetworkServerControl");
      networkServerControlObject = networkServerControl.getConstructor(InetAddress.class, int.class).newInstance(InetAddress.getByName("localhost"), Integer.valueOf(portNumber));
      try {
        // サーバのPingによる死活確認
        WriteLog("Ping to confirm server started", logFile);
        // A successful ping means a server already listens on that port; it is used, and this call
        // never shuts it down.
        networkServerControlObject.getClass().getMethod("ping").invoke(networkServerControlObject);
      } catch (Exception e) {
        // サーバがない場合
        WriteLog("Start DB server because of no server existed", logFile);
        // The null PrintWriter is wrapped in an Object array so that reflection sees one null
        // argument rather than a null argument array.
        networkServerControlObject.getClass().getMethod("start", PrintWriter.class).invoke(networkServerControlObject, new Object[] { null });
        isServerOpendHere = true;
        // start returns before the server listens, so wait up to 10 seconds for it to answer a ping.
        for (int n = 0; n < 100; n++) {
          try {
            networkServerControlObject.getClass().getMethod("ping").invoke(networkServerControlObject);
            break;
          } catch (Exception pe) {
            // If no ping succeeds within the 100 tries, the loop simply ends and the connect below
            // is attempted anyway.
            Thread.sleep(100);
          }
        }
      } finally {
        // The finally block holds the whole read, so it runs after either branch above, whether
        // the server was found or started here.
        WriteLog("Open a connection with JDBC registration", logFile);
        Class<?> clientDriverClass = derbyClassLoader.loadClass("org.apache.derby.jdbc.ClientDriver");
        Driver clientDriver = (Driver)clientDriverClass.getDeclaredConstructor().newInstance();

        // チェックしたパスワード情報の設定
        properties = new Properties();
        properties.setProperty("user", userName);
        properties.setProperty("password", password);

        // DBへのコネクション開始
        conn = clientDriver.connect(connectionString, properties);
        


        // 手動トランザクション
        WriteLog("Start manual transaction mode", logFile);
        // With autocommit off, the commit below or the rollback in the outer catch ends the read
        // transaction.
        conn.setAutoCommit(false);



        // ステートメント準備
        WriteLog("Prepare query", logFile);
        stmt = conn.createStatement();
        String sql;
				// This is the row budget for the whole call, shared across tables: rows taken from
				// one table reduce what later tables may return in the same call.
				int maxRecodesNum = MAX_RECODES_NUM;
        // Reading starts at the first unfinished table; with 35 names and remainingTableNum 33, it
        // begins at index 2.
        for (int i = tableNames.size() - remainingTableNum; i < tableNames.size(); i++) {
          WriteLog("Start loading less than 1000 recodes frome table: " + tableNames.get(i), logFile);
					
					WriteLog("Count recode size", logFile);
					StringBuffer countBuf = new StringBuffer();
					countBuf.append("SELECT COUNT(*) FROM ");
					countBuf.append(tableNames.get(i));
					String countSql = countBuf.toString();
					countBuf = null;
					// The row count is taken anew on each call, and it sets the window bounds
					// below.
					ResultSet countRs = stmt.executeQuery(countSql);
					countRs.next();

					int nOfRecodes = countRs.getInt(1);
					// Zero means no table is part-read, so the current table starts fresh with all
					// of its rows left.
					if (remainingRecodeNum == 0) {
						remainingRecodeNum = nOfRecodes;
					}

          // SQL文作成
          WriteLog("Create SQL and reset parameters", logFile);
          recordList = new ArrayList<HashMap<String, String>>();

					StringBuffer buf = new StringBuffer();
					buf.append("SELECT * FROM ( SELECT ROW_NUMBER() OVER() AS rownum, ");
					buf.append(tableNames.get(i));
					buf.append(".* FROM ");
					buf.append(tableNames.get(i));
					buf.append(") AS tmp WHERE rownum > ");
					// The lower bound is the number of rows already read; a 1000-row table with
					// 600 left gives rownum > 400.
					buf.append(nOfRecodes - remainingRecodeNum);
					buf.append("AND rownum <= ");
					// For a 1000-row table and a budget of 400: the first call reads rownum 1 to
					// 400 and returns 600 left, and the next reads 401 to 800, leaving 200. The
					// third call reads 801 to 1000, keeps 200 of its budget, zeroes the row count
					// and counts the table as done. A table with zero rows takes this branch and
					// is counted as done without using any budget.
					if (remainingRecodeNum <= maxRecodesNum) {
						buf.append(nOfRecodes);
						maxRecodesNum -= remainingRecodeNum;
						remainingRecodeNum = 0;
						remainingTableNum--;
					} else {
						// The upper bound is the lower bound plus the whole remaining budget,
						// which this window uses up.
						buf.append(nOfRecodes - remainingRecodeNum + maxRecodesNum);
						remainingRecodeNum -= maxRecodesNum;
						maxRecodesNum = 0;
					}

          sql = buf.toString();
          buf = null;





          // Select文の実行
          WriteLog("Execute sql: " + sql, logFile);
          v4Records = stmt.executeQuery(sql);

          // 上記Select文の実行結果をRecordListに挿入
          boolean empty = true;
          WriteLog("Convert result-set", logFile);
          ResultSetMetaData md = v4Records.getMetaData();
          int columns = md.getColumnCount();
          while (v4Records.next()) {
            empty = false;
            HashMap<String, String> row = new HashMap<String, String>(columns);
            for (int k = 1; k <= columns; ++k) {
              Object obj = v4Records.getObject(k);
              // Blob values are read whole and decoded as UTF-8 text. getBytes takes a 1-based
              // position and the length is cast to int, so the value must fit in one array. free
              // is called only after the bytes have been copied.
              if (obj instanceof Blob) {
                Blob blob = (Blob)obj;
                final byte[] bytes = blob.getBytes(1, (int)blob.length());
                String str = new String(bytes, StandardCharsets.UTF_8);
                row.put(md.getColumnName(k), str);
                blob.free();
              } else {
                // SQL NULL stays a Java null; every other value becomes its JDBC string form.
                // Values are keyed by column name, which includes the rownum helper column.
                row.put(md.getColumnName(k), obj == null ? null : v4Records.getString(k));
              }
            }
            recordList.add(row);

            row = null;
          }
          // Only tables whose window returned rows appear in the result, so a missing key means an
          // empty table or window.
          if (empty) {
            WriteLog("Empty table: " + tableNames.get(i), logFile);
          } else {
            dB.put(tableNames.get(i), recordList);
            recordList = null;
            if (v4Records != null) {
              v4Records.close();
              v4Records = null;
            }
          }
        }

        // Statementを終了する
        if (stmt != null) {
          WriteLog("stmt.close()", logFile);
          // <statement> の close() メソッドを呼び出す。
          stmt.close();
        }



        // トランザクションをコミットする
        if (conn != null) {
          WriteLog("conn.close()", logFile);
          // Only SELECT statements ran, so the commit just ends the transaction.
          conn.commit();
        }



        // DBサーバの停止
        WriteLog("Shutdown db connection / network server", logFile);
        try {
          // Connecting with shutdown=true asks Derby to shut the database down. Derby reports a
          // successful shutdown by throwing SQLException with state 08006, so that state is the
          // expected outcome and any other is rethrown.
          properties.setProperty("shutdown", Boolean.toString(true));
          conn = clientDriver.connect(connectionString, properties);
        } catch (SQLException se) {
          properties = null;
          if ("08006".equals(se.getSQLState())) {
            // shutdown正常完了
          } else {
            WriteLog("Failed to shutdown", logFile);
            WriteLog("Failed to shutdown", logErrorFile);
            WriteLog(GetStringStackTrace(se), logErrorFile);
            throw se;
          }
        }
        properties = null;

        if (conn != null) {
          WriteLog("conn.close()", logFile);
          conn.close();
        }



        // Only a server started by this call is stopped, so one found by ping is left running.
        if (isServerOpendHere) {
          WriteLog("Shutdown opened server-control", logFile);
          // ここで起動したネットワークサーバを停止する。
          networkServerControlObject.getClass().getMethod("shutdown").invoke(networkServerControlObject);
        }
      }
      // Closing the loader releases the jar files once every reflective call is done.
      derbyClassLoader.close();

    } catch (Exception e) {
      WriteLog("Exception occered", logFile);
      WriteLog("Exception occered", logErrorFile);
      WriteLog(GetStringStackTrace(e), logFile);
      WriteLog(GetStringStackTrace(e), logErrorFile);
      recordList = null;

      // Cleanup runs from the inside out: result set, statement, then rollback and close of the
      // connection, all before stopping the server they use.
      if (v4Records != null) {
        v4Records.close();
      }
      v4Records = null;
  
      if (stmt != null) {
        WriteLog("stmt.close()", logFile);
        stmt.close();
      }
      stmt = null;
  
      if (conn != null) {
        WriteLog("conn.close()", logFile);
        conn.rollback();
        conn.close();
      }
      conn = null;

      dB = null;
      v5HibernateCfgFile = null;
      v4HibernateCfgFile = null;
      properties = null;

      // A server started by this call is shut down on an error too.
      if (isServerOpendHere) {
        WriteLog("Shutdown opened server-control", logFile);
        networkServerControlObject.getClass().getMethod("shutdown").invoke(networkServerControlObject);
      }
  
      if (derbyClassLoader != null) {
        derbyClassLoader.close();
      }
      derbyClassLoader = null;

      logFile = null;
      logErrorFile = null;
      // The original exception is rethrown, so the caller gets no partial data, only the failure.
      throw e;
    }

    WriteLog("Return data", logFile);
    // 返り値設定
    HashMap<String, HashMap> ret = new HashMap<String, HashMap>(1);
    try {
      ret.put("data", dB);
      dB = null;

      HashMap<String, String> counts = new HashMap<String, String>(1);
      counts.put("remainingTableNum", String.valueOf(remainingTableNum));
      counts.put("remainingRecodeNum", String.valueOf(remainingRecodeNum));
      ret.put("counts", counts);
    } catch (Exception e) {
      dB = null;
      WriteLog("Exception occered at return", logFile);
      WriteLog("Exception occered at return", logErrorFile);
      WriteLog(GetStringStackTrace(e), logFile);
      WriteLog(GetStringStackTrace(e), logErrorFile);

      logFile = null;
      logErrorFile = null;
      throw e;
    }

    logFile = null;
    logErrorFile = null;
    return ret;
  }



  /**
   * バイナリデータをファイルから取得
   *
   * @param orgFile 取得対象のファイルオブジェクト。
   * @return 取得したバイナリデータ。
   */
  public static byte[] FileToBinary(File orgFile) throws IOException {
    // A null file gives null, which BinaryToXml in turn maps to a null Document.
    if (orgFile == null) {
      return null;
    }
    // バイト配列の初期化
    byte[] retByte = new byte[(int)orgFile.length()];

    // ファイル読み込み準備
    FileInputStream fis = new FileInputStream(orgFile);
    BufferedInputStream bis = new BufferedInputStream(fis);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Bytes are copied one at a time through the buffered stream until read returns -1 at end of
    // file. The collected bytes then replace the preallocated array.
    byte[] buffer = new byte[1]; // 1バイトずつとりおく

    // ファイル読み込み
    while(bis.read(buffer) > 0) {
      bos.write(buffer);
    }
    retByte = bos.toByteArray();
    // ストリーム終了
    fis.close();
    bis.close();
    bos.close();

    return retByte;
  }
  




  /**
   * バイナリデータからXmlのDocumentオブジェクトを生成
   *
   * @param orgByte 変換対象のバイト配列。
   * @param isReadDtd 外部DTDを読み込むか否か。
   * @return 変換後のDocumentオブジェクト。
   */
  public static Document BinaryToXml(byte[] orgByte, boolean isReadDtd) throws ParserConfigurationException, SAXException, IOException {
    if (orgByte == null) {
      return null;
    }

    ByteArrayInputStream bis = new ByteArrayInputStream(orgByte);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // run passes false here, so a DOCTYPE's external DTD is not loaded and parsing reads only the
    // given bytes.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", isReadDtd);
    // 外部一般エンティティは解決しない
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.parse(bis);

    bis.close();
    bis = null;

    return document;
  }



  /**
   * ログ出力用メソッド
   * 		String message ログ情報
   */
  public static void WriteLog(String message, File logFile){

    Calendar calendar = Calendar.getInstance();
    Date date = new Date();
    calendar.setTime(date);
    SimpleDateFormat sdf =new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");

    try {
      // logファイルが存在、そしてファイルで書き込み許可されていれば出力
      if (logFile.exists() && logFile.isFile() && logFile.canWrite()) {
        FileWriter filewriter = new FileWriter(logFile, true);
        // Each message becomes one appended line: "Java", the bracketed timestamp, the class file
        // name and the message, ended with CRLF. The writer is opened and closed for every
        // message.
        filewriter.write("Java " + sdf.format(calendar.getTime()) + " DataImport.java " + message + "\r\n");

        filewriter.close();
      }
    } catch(IOException e) {
      // 何かエラーが発生してもここではテキストへのエラー書き込み以外できないので、そのまま処理を続行
    }
  }



  /**
   * エラー文字列スタックトレースの取得メソッド
   */
  public static String GetStringStackTrace(Exception ex) {
    // printStackTrace writes the exception, its trace and its causes into the StringWriter, and
    // flush pushes out any buffered text before it is read.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ex.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }
}
