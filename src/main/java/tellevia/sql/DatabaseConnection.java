/*
 * Wraps a single JDBC connection and turns every SQLException into a DatabaseConnectionException.
 * Subclasses supply the text before and after the database name in the connection URI. connect
 * builds that URI, retries until the driver accepts it, picks the auto-commit mode, and stores the
 * credentials so reset can reconnect. Most operations refuse to run before connect has set the
 * connection. Queries return a QueryResult that owns its statement until the caller closes it,
 * while updates close their statements themselves, and SQL text and timings are logged at DEBUG.
 */
package tellevia.sql;

import tellevia.global_switch.ImplementationSwitches;
import tellevia.util.LogWriter;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class DatabaseConnection {
  final static boolean DEBUG_DATABASE = false;

  /**
   * Loop bound for connect: attempts run while the counter is below this value, starting at 1, so
   * at most 49 are made.
   */
  private final static int CONNECTION_MAX_TRIALS = 50;

  /**
   * Pause after each failed attempt in connect, so all attempts together wait up to about 49
   * seconds before giving up.
   */
  private final static int CONNECTION_TRIAL_WAIT_MSEC = 1000;

  /**
   * Stays null until connect succeeds; the null checks in the methods below rely on this to reject
   * use before connecting.
   */
  private Connection connection = null;

  /**
   * Kept from the last connect call so reset can reconnect without the caller passing them again.
   */
  private String databaseName, user, passwd;

  /**
   * Cursor over one query's rows that also owns the Statement which produced it, so closing the
   * result frees both; the getters move SQLException into DatabaseConnectionException.
   */
  public static class QueryResult {
    private ResultSet resultSet;

    private Statement statement;

    public QueryResult(ResultSet resultSet, Statement statement) {
      this.resultSet = resultSet;
      this.statement = statement;
    }

    public boolean next() throws DatabaseConnectionException {
      try {
        return resultSet.next();
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    /**
     * Decodes with an explicit UTF-8 charset instead of the driver's own string conversion, so the
     * text does not depend on the platform default encoding; SQL NULL gives null.
     */
    private String bytesToString(byte[] rawBytes) throws DatabaseConnectionException {
      if (rawBytes == null) {
        return null;
      } else {
        try {
          return new String(rawBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          throw new DatabaseConnectionException(e.getMessage(), e);
        }
      }
    }

    /**
     * Reads the raw column bytes and decodes them as UTF-8 through bytesToString.
     */
    public String getString(int columnIndex) throws DatabaseConnectionException {
      byte[] rawBytes;
      try {
        rawBytes = resultSet.getBytes(columnIndex);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
      return bytesToString(rawBytes);
    }

    public String getString(String columnName) throws DatabaseConnectionException {
      byte[] rawBytes;
      try {
        rawBytes = resultSet.getBytes(columnName);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
      return bytesToString(rawBytes);
    }

    public boolean getBoolean(int columnIndex) throws DatabaseConnectionException {
      try {
        return resultSet.getBoolean(columnIndex);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    public boolean getBoolean(String columnName) throws DatabaseConnectionException {
      try {
        return resultSet.getBoolean(columnName);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    /**
     * JDBC getLong returns 0 for SQL NULL, so this boxed Long is never null, and NULL cannot be
     * told apart from 0.
     */
    public Long getLong(int columnIndex) throws DatabaseConnectionException {
      try {
        return resultSet.getLong(columnIndex);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    public Long getLong(String columnName) throws DatabaseConnectionException {
      try {
        return resultSet.getLong(columnName);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    /**
     * As with getLong, SQL NULL comes back as 0, not null.
     */
    public Integer getInt(int columnIndex) throws DatabaseConnectionException {
      try {
        return resultSet.getInt(columnIndex);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    public Integer getInt(String columnName) throws DatabaseConnectionException {
      try {
        return resultSet.getInt(columnName);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    public Timestamp getTimestamp(int columnIndex) throws DatabaseConnectionException {
      try {
        // DO NOT use getTimestamp(columnIndex) to get Timestamp
        // instance here; pass the configured calendar so the JVM
        // default time zone does not affect the result.
        return resultSet.getTimestamp(columnIndex, DatabaseCalendarConfig.getCalendar());
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    /**
     * Same as the index form: the configured calendar is passed so the JVM default time zone does
     * not shift the value.
     */
    public Timestamp getTimestamp(String columnName) throws DatabaseConnectionException {
      try {
        return resultSet.getTimestamp(columnName, DatabaseCalendarConfig.getCalendar());
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    /**
     * Lets the caller pick the calendar used to read the stored time, for columns that are not
     * read with the configured one.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal)
        throws DatabaseConnectionException {
      try {
        return resultSet.getTimestamp(columnIndex, cal);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
        throws DatabaseConnectionException {
      try {
        return resultSet.getTimestamp(columnName, cal);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    public Blob getBlob(int columnIndex) throws DatabaseConnectionException {
      try {
        return resultSet.getBlob(columnIndex);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    public Blob getBlob(String columnName) throws DatabaseConnectionException {
      try {
        return resultSet.getBlob(columnName);
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e.getMessage(), e);
      }
    }

    /**
     * Does nothing when no statement was given; otherwise it closes the result set before its
     * statement.
     */
    public void close() throws DatabaseConnectionException {
      if (statement != null) {
        try {
          resultSet.close();
          statement.close();
        } catch (SQLException e) {
          throw new DatabaseConnectionException("statement can't close", e);
        }
      }
    }

    /**
     * Reads every remaining row and requires exactly one. Zero rows, or a second row, throws. For
     * "SELECT MAX(id) FROM t" on an empty table the single row holds NULL, so 0 is returned.
     */
    public long getSingleLongValue(int columnIndex) throws DatabaseConnectionException {
      boolean found = false;
      long value = 0;

      try {
        while (resultSet.next()) {
          if (found) {
            throw new DatabaseConnectionException("found multiple data in column " + columnIndex);
          } else {
            found = true;
            value = resultSet.getLong(columnIndex);
          }
        }
      } catch (SQLException e) {
        throw new DatabaseConnectionException(e);
      }

      if (!found) {
        throw new DatabaseConnectionException("data not found in column " + columnIndex);
      }
      return value;
    }
  }

  /**
   * Text placed before the database name in the JDBC URI.
   */
  protected abstract String getDatabaseURIPrefix();

  /**
   * Text appended after the database name; null means nothing is appended.
   */
  protected abstract String getDatabaseURIPostfix();

  /**
   * Package-private, so only classes in this package can create instances.
   */
  DatabaseConnection() {
  }

  /**
   * Unlike most methods here there is no null check, so this must be called after connect.
   */
  public void setReadOnly(boolean readOnly) throws DatabaseConnectionException {
    LogWriter.qwrite("DEBUG", "set database connection readOnly property to [", readOnly,
                     "]");
    try {
      connection.setReadOnly(readOnly);
    } catch (SQLException e) {
      throw new DatabaseConnectionException(e.getMessage(), e);
    }
  }

  /**
   * Empty by default; subclasses can override it to run setup on each new connection. connect
   * calls it last, and reset calls it again through connect.
   */
  protected void connectHook() throws DatabaseConnectionException {

  }

  public void connect(String databaseName, String user, String passwd)
      throws DatabaseConnectionException {
    this.databaseName = databaseName;
    this.user = user;
    this.passwd = passwd;

    int n;
    // n is declared outside the loop so the check after it can tell success from running out of
    // attempts: break leaves n below the limit.
    for (n = 1; n < CONNECTION_MAX_TRIALS; n++) {
      try {
        String databaseURI = getDatabaseURIPrefix() + databaseName;
        String postfix = getDatabaseURIPostfix();
        if (postfix != null) {
          databaseURI += postfix;
        }
        this.connection = DriverManager.getConnection(databaseURI, user, passwd);
        // With the PostGIS backend every statement commits by itself; otherwise changes stay
        // pending until commit is called.
        if (ImplementationSwitches.instance().isPostGISBackend()) {
          connection.setAutoCommit(true);
        } else {
          connection.setAutoCommit(false);
        }
        // Leaving the loop here also skips the sleep below, so a success on the first try returns
        // at once.
        break; // connected
      } catch (SQLException e) {
        LogWriter.qwrite("WARN", "");
        LogWriter.qwrite("WARN", e.getMessage(), "recconect count = ", n);
      }
      try {
        Thread.sleep(CONNECTION_TRIAL_WAIT_MSEC);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new DatabaseConnectionException("connection not established", e);
      }
    }

    // Reached only when every attempt failed, because a success breaks out with n below the limit.
    if (n >= CONNECTION_MAX_TRIALS) {
      throw new DatabaseConnectionException("connection not established");
    } else if (n != 1) {
      LogWriter.qwrite("WARN", "connected!!");
    }

    connectHook();
  }

  /**
   * The connection field is not cleared, so the null checks in other methods still pass on a
   * closed connection.
   */
  public void close() throws DatabaseConnectionException {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        throw new DatabaseConnectionException("connection closing failed, sql error [" + e.getMessage() + "]", e);
      }
    }
  }

  /**
   * Closes the current connection, then runs the whole retry loop and connectHook again using the
   * stored name, user and password.
   */
  public void reset() throws DatabaseConnectionException {
    close();
    connect(databaseName, user, passwd);
  }

  /**
   * Only checks that a connection exists and sends nothing to the database; transaction boundaries
   * come from the auto-commit mode chosen in connect and from commit and rollback.
   */
  public void startTransaction() throws DatabaseConnectionException {
    LogWriter.qwrite("DEBUG", "DatabaseConnection::startTransaction");
    if (connection == null) {
      throw new DatabaseConnectionException("start transaction failed, connection not established");
    }
  }

  /**
   * Needed on backends where connect turned auto-commit off; without it their updates are not made
   * permanent.
   */
  public void commit() throws DatabaseConnectionException {
    LogWriter.qwrite("DEBUG", "DatabaseConnection::commit");
    if (connection == null) {
      LogWriter.qwrite("INFO",
                       "commit transaction failed, connection not established");
      throw new DatabaseConnectionException(
          "commit transaction failed, connection not established");
    } else {
      try {
        connection.commit();
        LogWriter.qwrite("DEBUG", "DatabaseConnection::commit", " succeeded");
      } catch (SQLException e) {
        throw new DatabaseConnectionException("commit failed: " + e.getMessage());
      }
    }
  }

  public void rollback() throws DatabaseConnectionException {
    LogWriter.qwrite("DEBUG", "DatabaseConnection::rollback");
    if (connection == null) {
      throw new DatabaseConnectionException("rollback failed, connection not established");
    } else {
      try {
        LogWriter.qwrite("DEBUG", "DatabaseConnection::rollback");
        connection.rollback();
      } catch (SQLException e) {
        throw new DatabaseConnectionException("rollback failed: " + e.getMessage());
      }
    }
  }

  /**
   * Asks the database for its own clock with SELECT NOW(). Exactly one row is expected, and none
   * or more than one throws. Closing the statement in finally also closes its result set.
   */
  public Date getCurrentTime() throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException(
          "can't get current time, connection is not established yet");
    }

    Statement s = null;

    try {
      s = connection.createStatement();
      ResultSet r = s.executeQuery("SELECT NOW()");
      Timestamp ret = null;

      if (r.next()) {
        ret = r.getTimestamp(1);
      } else {
        throw new DatabaseConnectionException(
            "can't get current time, unexpected database response");
      }

      if (r.next()) {
        throw new DatabaseConnectionException(
            "can't get current time, unexpected database response");
      }

      return ret;
    } catch (SQLException e) {
      throw new DatabaseConnectionException(
          "can't get current time, sql error [" + e.getMessage() + "]", e);
    } finally {
      if (s != null) {
        try {
          s.close();
        } catch (SQLException e) {
          throw new DatabaseConnectionException("connection closing failed, sql error [" + e.getMessage() + "]", e);
        }
      }
    }
  }

  /**
   * The returned statement is owned by the caller; passing it to executeUpdate closes it, and
   * passing it to executeQuery hands it to the QueryResult.
   */
  public PreparedStatement prepareStatement(String sqlString) throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException("prepared statement failed, connection not established");
    } else {
      try {
        LogWriter.qwrite("DEBUG", "DatabaseConnection::prepareStatement: " + sqlString);
        return this.connection.prepareStatement(sqlString);
      } catch (SQLException e) {
        LogWriter.qwrite("DEBUG", "prepareStatement failed [", e.getMessage(), "]");
        if (e.getNextException() != null) {
          LogWriter.qwrite("DEBUG", "detailed exception is [", e.getNextException().getMessage());
        }
        throw new DatabaseConnectionException("prepaerd statement failed: " + e.getMessage(), e);
      }
    }
  }

  /**
   * On success the new statement belongs to the returned QueryResult, and the caller must close
   * that result to free it. On failure the statement is closed here.
   */
  public QueryResult executeQuery(String sqlString) throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException("query failed, connection not established");
    } else {
      Statement s = null;
      try {
        startDebugLog(sqlString);
        s = connection.createStatement();
        long startTime = System.currentTimeMillis();
        ResultSet r = s.executeQuery(sqlString);
        long endTime = System.currentTimeMillis();
        writeDebugLog(sqlString, startTime, endTime);
        return new QueryResult(r, s);
      } catch (SQLException e) {
        LogWriter.qwrite("DEBUG", "query failed [", e.getMessage(), "]");
        if (e.getNextException() != null) {
          LogWriter.qwrite("DEBUG", "detailed exception is [", e.getNextException().getMessage());
        }
        if (s != null) {
          try {
            s.close();
          } catch (SQLException ce) {
            // the query's own failure is the one reported
          }
        }
        throw new DatabaseConnectionException("query failed: " + e.getMessage(), e);
      }
    }
  }

  /**
   * The PreparedStatement goes into the QueryResult, so closing that result closes the statement
   * too, and it cannot be run again afterwards.
   */
  public QueryResult executeQuery(PreparedStatement statement) throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException("query failed, connection not established");
    } else {
      try {
        long startTime = System.currentTimeMillis();
        ResultSet r = statement.executeQuery();
        long endTime = System.currentTimeMillis();

        writeDebugLog(statement, startTime, endTime);

        return new QueryResult(r, statement);
      } catch (SQLException e) {
        LogWriter.qwrite("DEBUG", "query failed [", e.getMessage(), "]");
        if (e.getNextException() != null) {
          LogWriter.qwrite("DEBUG", "detailed exception is [", e.getNextException().getMessage());
        }
        throw new DatabaseConnectionException("query failed: " + e.getMessage(), e);
      }
    }
  }

  // PostgreSQLでテーブル更新時に日時を指定するときは
  // テーブル更新SQLで NOW() をつかうのではなく、
  // getCurrentTimeでデータベースから時間を取得したものを使うべし
  // そいうデータは with time zoneでカラムに挿入された場合、
  // サーバ側のタイムゾーンとの変換が無駄に発生するので
  // postgresのドキュメントを参照しタイムゾーンに注意せよ
  public int executeUpdate(String sqlString) throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException("connection not established");
    } else {
      Statement s = null;
      try {
        s = connection.createStatement();

        startDebugLog(sqlString);

        long startTime = System.currentTimeMillis();
        int count = s.executeUpdate(sqlString);
        long endTime = System.currentTimeMillis();

        writeDebugLog(sqlString, startTime, endTime);

        return count;
      } catch (SQLException e) {
        LogWriter.qwrite("DEBUG", "update failed [", e.getMessage(), "]");
        if (e.getNextException() != null) {
          LogWriter.qwrite("DEBUG", "detailed exception is [", e.getNextException().getMessage());
        }
        throw new DatabaseConnectionException("update failed: " + e.getMessage(), e);
      } finally {
        if (s != null) {
          try {
            s.close();
          } catch (SQLException e) {
            throw new DatabaseConnectionException("statement can't close", e);
          }
        }
      }
    }
  }

  /**
   * Closes the given statement in finally even when the update succeeds, so a PreparedStatement
   * can run only once through this method. The return value is the driver's count of affected
   * rows.
   */
  public int executeUpdate(PreparedStatement statement) throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException("connection not established");
    } else {
      try {
        startDebugLog(statement);

        long startTime = System.currentTimeMillis();
        int count = statement.executeUpdate();
        long endTime = System.currentTimeMillis();

        writeDebugLog(statement, startTime, endTime);

        return count;
      } catch (SQLException e) {
        LogWriter.qwrite("DEBUG", "update failed [", e.getMessage(), "]");
        if (e.getNextException() != null) {
          LogWriter.qwrite("DEBUG", "detailed exception is [", e.getNextException().getMessage());
        }
        throw new DatabaseConnectionException("update failed: " + e.getMessage(), e);
      } finally {
        if (statement != null) {
          try {
            statement.close();
          } catch (SQLException e) {
            throw new DatabaseConnectionException("statement can't close", e);
          }
        }
      }
    }
  }

  /**
   * Lists tables with SHOW TABLES and drops each one on a second statement, because the first
   * statement's result set is still being read. The first failing drop stops the loop and throws.
   */
  public void dropAllTables() throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException(
          "can't drop all tables because connection is not established yet");
    }

    Statement s = null;
    ResultSet r = null;

    try {
      s = connection.createStatement();
      r = s.executeQuery("SHOW TABLES");

      while (r.next()) {
        Statement d = null;

        try {
          d = connection.createStatement();
          String sql = "DROP TABLE IF EXISTS " + r.getString(1);
          startDebugLog(sql);
          d.executeUpdate("DROP TABLE IF EXISTS " + r.getString(1));
          d.close();
        } catch (SQLException e) {
          throw new DatabaseConnectionException("`drop table' failed", e);
        } finally {
          if (d != null) {
            try {
              d.close();
            } catch (SQLException e) {
              throw new DatabaseConnectionException("statement can't close", e);
            }
          }
        }
      }
    } catch (SQLException e) {
      throw new DatabaseConnectionException("`drop all tables' failed", e);
    } finally {
      if (s != null) {
        try {
          s.close();
        } catch (SQLException e) {
          throw new DatabaseConnectionException("statement can't close", e);
        }
      }
    }
  }

  /**
   * Any SQL error from the drop, including a missing table, is logged and swallowed; only a
   * failure to close the statement throws.
   */
  public void dropTableIfExists(String tableName) throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException(
          "can't drop table [" + tableName + "]" + " because connection is not established yet");
    }

    Statement d = null;

    try {
      d = connection.createStatement();
      String sql = "DROP TABLE " + tableName;
      startDebugLog(sql);
      d.executeUpdate(sql);
    } catch (SQLException e) {
      LogWriter.qwrite("DEBUG", "DatabaseConnection:dropTableIfExists: drop failed, ignored");
    } finally {
      if (d != null) {
        try {
          d.close();
        } catch (SQLException e) {
          throw new DatabaseConnectionException("statement can't close", e);
        }
      }
    }
  }

  /**
   * Returns table names in the order SHOW TABLES gives them; with no tables the list is empty.
   */
  public List<String> showTables() throws DatabaseConnectionException {
    if (connection == null) {
      throw new DatabaseConnectionException(
          "can't show tables because connection is not established yet");
    }

    List<String> ret = new ArrayList<String>();
    Statement s = null;

    try {
      s = connection.createStatement();
      ResultSet r = s.executeQuery("SHOW TABLES");

      while (r.next()) {
        ret.add(r.getString(1));
      }
    } catch (SQLException e) {
      throw new DatabaseConnectionException("show tables failed", e);
    } finally {
      if (s != null) {
        try {
          s.close();
        } catch (SQLException e) {
          throw new DatabaseConnectionException("can't close statement", e);
        }
      }
    }
    return ret;
  }

  /**
   * The names are spliced into the SQL text as given. For example, table "trip" and column "id"
   * give "SELECT MAX(id) FROM trip". An empty table yields 0, as getSingleLongValue explains.
   */
  public long getMaxLongValueFromTable(String tableName, String columnName)
      throws DatabaseConnectionException {
    QueryResult r = null;

    try {
      r = executeQuery(
          "SELECT MAX(" + columnName + ")" +
          " FROM " + tableName +
          "");
      return r.getSingleLongValue(1);
    } finally {
      if (r != null) {
        r.close();
      }
    }
  }

  /**
   * The value is read from the given column.
   */
  public long getSingleLongValueFromPreparedStatement(PreparedStatement statement, int column)
      throws DatabaseConnectionException {
    // Runs the query, requires exactly one row and always closes the result, which also closes the
    // passed statement.
    QueryResult r = null;

    try {
      r = executeQuery(statement);
      return r.getSingleLongValue(column);
    } finally {
      if (r != null) {
        r.close();
      }
    }
  }

  /**
   * Logs the SQL before it runs, together with free and maximum heap, so a failing statement shows
   * in the log before the error does.
   */
  private void startDebugLog(PreparedStatement statement) {
    LogWriter.qwrite("DEBUG", "#", statement);
    LogWriter.qwrite("DEBUG",
                     "free/max memory = ",
                     Runtime.getRuntime().freeMemory(),
                     "/", Runtime.getRuntime().maxMemory());
  }

  private void startDebugLog(String sqlString) {
    LogWriter.qwrite("DEBUG", "#", sqlString);
    LogWriter.qwrite("DEBUG",
                     "free/max memory = ",
                     Runtime.getRuntime().freeMemory(),
                     "/", Runtime.getRuntime().maxMemory());
  }

  private void writeDebugLog(PreparedStatement statement) {
    LogWriter.qwrite("DEBUG", "#", statement);
    LogWriter.qwrite("DEBUG",
                     "free/max memory = ",
                     Runtime.getRuntime().freeMemory(),
                     "/", Runtime.getRuntime().maxMemory());
  }

  /**
   * Logs the time spent in the driver call. For example, start 1000 and end 1042 give "! 42 msec"
   * followed by a tab and the statement.
   */
  private void writeDebugLog(PreparedStatement statement,
                             long startTime,
                             long endTime) {
    LogWriter.qwrite("DEBUG", "! ", endTime - startTime,
                     " msec", "\t", '#', statement);
  }

  private void writeDebugLog(String sqlString,
                             long startTime,
                             long endTime) {
    LogWriter.qwrite("DEBUG", "! ", endTime - startTime,
                     " msec", "\t", '#', sqlString);
  }

}
