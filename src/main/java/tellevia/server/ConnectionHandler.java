/*
 * Serves one client connection from start to finish: run registers the socket with the daemon's
 * ConnectionInfoHolder, then takes a lock shared by all handlers so that only one connection at a
 * time goes through runImplement. runImplement connects the backend database, loads the user's
 * permissions, and wraps the raw streams in buffering, UTF-8 conversion, gzip, and debug or file
 * taps as configured. It then passes the streams to the SOAP WFS processor. Each output wrapper is
 * recorded in outputStreamList so that the finally block can flush and close the whole chain. The
 * same block also releases the socket entry and the database storage.
 */
package tellevia.server;

import tellevia.auth.AuthenticationInfo;
import tellevia.auth.PermissionManager;
import tellevia.global_switch.ImplementationSwitches;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.MySQLDatabaseConnectionFactory;
import tellevia.sql.PostgreSQLDatabaseConnectionFactory;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.storage_manager.StorageException;
import tellevia.util.EncodingConversionOutputStream;
import tellevia.util.FatalException;
import tellevia.util.Itk;
import tellevia.util.LogWriter;
import tellevia.util.PropertyReader;
import tellevia.util.TeeInputStream;
import tellevia.util.TeeOutputStream;
import tellevia.wfs.SOAPFaultDocumentBuilder;
import tellevia.wfs.SOAPWFSProcessor;
import tellevia.xml.util.XMLFormatConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * <b>ConnectionHandler</b>スレッド。
 */
public class ConnectionHandler implements Runnable {
	/**
	 * 全 ConnectionHandler で共有する排他用ロック。
	 */
	private static Object lock = new Object();

	/**
	 * このスレッドを起動しているデーモン。
	 */
	private TelleviaDaemon daemon;
	/**
	 * クライアントからのリクエスト用ストリーム。
	 */
	private InputStream in;
	/**
	 * 接続先クライアントへのレスポンス用ストリーム。
	 */
	private OutputStream out;
	/**
	 * クローズ時に flush/close する出力ストリームの一覧。
	 */
	private List<OutputStream> outputStreamList = new ArrayList<OutputStream>();
	/**
	 * ユーザ {@link AuthenticationInfo} と対応する、権限情報を管理する PermissionManager インスタンス。
	 */
	private PermissionManager permissionManager;
	/**
	 * (クライアントの)認証情報。
	 */
	private AuthenticationInfo authInfo;
	/**
	 * Can be null; the read timeout is then skipped, and closeSocket sets it to null once the
	 * holder has closed the connection.
	 */
	private Socket socket;
	/**
	 * DB ストレージ。
	 */
	private DBMSStorageManager storage;
	/**
	 * ConnectionHandlerスレッドのデバッグ用マーカーとなる文字列。
	 */
	private String debugTag;
	/**
	 * When true, both streams are copied to System.out.
	 */
	private boolean debug = false;
	/**
	 * When true, both streams are copied to per-connection files in ioLogDirectory.
	 */
	private boolean ioLog = false;
	private File ioLogDirectory = null;
	private boolean compressReceiveStreamByGzip = false;
	private boolean compressSendStreamByGzip = false;
	/**
	 * Key of this connection in the daemon's ConnectionInfoHolder, also used in the io log file
	 * names.
	 */
	private long connectionID = -1;
	/**
	 * While false, a SocketException raised during processing has its stack trace printed.
	 */
	private boolean isShuttingDown = false;
	/**
	 * ユーザが利用するデータベース名。
	 */
	private String databaseName = null;
	/**
	 * データベースユーザ。
	 */
	private String user = null;
	/**
	 * データベースパスワード。
	 */
	private String passwd = null;

	/**
	 * コンストラクタ。
	 * @throws DatabaseConnectionException
	 * @throws IOException
	 */
	public ConnectionHandler(
			TelleviaDaemon daemon,
			Socket socket,
			InputStream in,
			OutputStream out,
			AuthenticationInfo authInfo,
			String databaseName,
			String user,
			String passwd,
			boolean compressReceiveStreamByGzip,
			boolean compressSendStreamByGzip,
			String debugTag,
			boolean debug,
			boolean ioLog,
			File ioLogDirectory,
			long connectionID
			) throws DatabaseConnectionException, IOException {
		this.daemon = daemon;
		this.socket = socket;
		this.in = in;
		this.out = out;
		// The raw stream is registered first, so it is flushed and closed last, after every
		// wrapper around it.
		this.outputStreamList.add(this.out);
		this.authInfo = authInfo;
		// Stays null until runImplement connects; the finally block closes it only if it is still
		// set.
		this.storage = null;
		this.debugTag = debugTag;

		this.debug = debug;
		this.ioLog = ioLog;
		this.ioLogDirectory = ioLogDirectory;

		this.connectionID = connectionID;

		this.compressReceiveStreamByGzip = compressReceiveStreamByGzip;
		this.compressSendStreamByGzip = compressSendStreamByGzip;

		isShuttingDown = false;

		this.permissionManager = null;
		this.databaseName = databaseName;
		this.user = user;
		this.passwd = passwd;
	}

	/**
	 * TelleviaDaemon に対して, 現在応答処理中の ConnectionHandler instance を登録し, 接続を処理する。
	 */
	public void run() {
		// Registration happens before taking the lock, so connections queued behind the running
		// one are already listed in the holder with Waiting status.
		if (daemon != null) {
			daemon.getConnectionInfoHolder().addClientSocket(socket, connectionID, new Date());
		}

		// The lock is static, so handlers on different threads run one after another, not in
		// parallel.
		synchronized (lock) {
			if (daemon != null) {
				// Marks this connection as Running and as the one forceDisconnectClient would
				// close.
				daemon.getConnectionInfoHolder().setCurrentClientSocket(connectionID);
			}
			try {
				logOpenSocket();
				runImplement();
			} catch (DatabaseConnectionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs even when runImplement throws, so every Open log line has a matching Close
				// line.
				logCloseSocket();
			}
		}
	}

	/**
	 * 外部から Socket がオープンしたことを log に出力するためのメソッド。
	 */
	protected void logOpenSocket() {
		LogWriter.qwrite("INFO",
			"["+ Itk.getCurrentTimeStr() +"] ",
			"Open  :", debugTag
		);
	}

	/**
	 * 外部から Socket がクローズされたことを log に出力するためのメソッド。
	 */
	protected void logCloseSocket() {
		LogWriter.qwrite("INFO",
			"["+ Itk.getCurrentTimeStr() +"] ",
			"Close :", debugTag
		);
	}

	/**
	 * run method から呼び出される定型処理。ConnectionHandlerの処理を行う。<br/>
	 * クライアントからの接続(リクエスト)を統括的に処理する。
	 * @throws DatabaseConnectionException
	 * @throws IOException
	 */
	public void runImplement() throws DatabaseConnectionException, IOException {
		// The finally below closes the streams, the socket and the storage even when the
		// connection to the database fails.
		try {
			DatabaseConnection backendDB;
			// Backend choice comes from the global switches; when neither PostGIS nor MySQL is
			// selected, the method throws before any storage exists.
			if (ImplementationSwitches.instance().isPostGISBackend()) {
				backendDB = (new PostgreSQLDatabaseConnectionFactory()).create();
			} else if (ImplementationSwitches.instance().isMySQLBackend()) {
				backendDB = (new MySQLDatabaseConnectionFactory(
					ImplementationSwitches.instance().getMySQLHost(),
					ImplementationSwitches.instance().getMySQLPort())).create();
			} else {
				throw new DatabaseConnectionException("Unknown backend DBMS");
			}
			storage = new DBMSStorageManager(backendDB);
			try {
				storage.connect(databaseName, user, passwd);
			} catch (DatabaseConnectionException e) {
				throw e;
			}

			// set readonly mode
			String runMode = PropertyReader.getProperty("tellevia.run_mode", "normal");
			// Only the exact value read-only enables read-only mode; the default normal and any
			// other value leave writes allowed.
			boolean isRreadOnly = runMode.equals("read-only");
			try {
				storage.setReadOnly(isRreadOnly);
			} catch (StorageException e) {
				// Rewrapped so that the DatabaseConnectionException handler below prints it.
				throw new DatabaseConnectionException(e);
			}

			// restore the user privileges
			try {
				// Permissions are restored from storage, using the configured default rule, and
				// later handed to the processor along with authInfo.
				permissionManager = storage.restorePermissionManager(ImplementationSwitches.instance().getAuthDefaultRule());
			} catch (StorageException e) {
				throw new DatabaseConnectionException(e);
			}

			in = new BufferedInputStream(in);
			
			// Each wrapper that goes on the output side is pushed onto outputStreamList, so the
			// list runs from innermost to outermost stream.
			out = new BufferedOutputStream(out);
			outputStreamList.add(out);
			// Adds an encoding conversion layer only when the platform encoding is not UTF-8.
			out = get_ostream(out);
			if (compressSendStreamByGzip) {
				// Compression wraps the conversion layer, so text is converted to UTF-8 before it
				// is compressed.
				out = new GZIPOutputStream(out);
				outputStreamList.add(out);
			}
			if (compressReceiveStreamByGzip) {
				in = new GZIPInputStream(in);
			}
			// The debug tap is added after gzip, so System.out sees the uncompressed data.
			if (debug) {
				in = new TeeInputStream(in, System.out, false);
				out = new TeeOutputStream(out, System.out, false);
				outputStreamList.add(out);
			}
			if (ioLog) {
				// For connectionID 42 the files are log-42-from-client and log-42-to-client.
				String fileNameBase = "log-" + this.connectionID;
				OutputStream inputLogFile = new FileOutputStream(new File(ioLogDirectory, fileNameBase + "-from-client"));
				OutputStream outputLogFile = new FileOutputStream(new File(ioLogDirectory, fileNameBase + "-to-client"));
				in = new TeeInputStream(in, inputLogFile, false);
				// This tap wraps everything else, so the files record the data that the processor
				// reads and writes.
				out = new TeeOutputStream(out, outputLogFile, false);
				outputStreamList.add(out);
			}

			// ここが本体
			SOAPWFSProcessor p = new SOAPWFSProcessor();
			p.setDebugTag(debugTag);

			int timeout = ImplementationSwitches.instance().getNetTimeoutMSec();
			if (timeout > 0 && socket != null) {
				// Seconds and milliseconds are used only in the debug message; 2500 gives 2 sec
				// and 500 msec, while the socket gets the full 2500.
				int timeoutSec = timeout / 1000;
				int timeoutMSec = timeout % 1000;

				if (debug) {
					LogWriter.qwrite("DEBUG",
						"["+ Itk.getCurrentTimeStr() +"] ",
						"set timeout = ", timeout, " msec", " (= ", timeoutSec, " sec, ", timeoutMSec, " msec)", ": ", debugTag
					);
				}

				// A read that blocks longer than this raises a SocketTimeoutException, which is a
				// SocketException and is caught below.
				socket.setSoTimeout(timeout);
			}
			// The processor reads the request from in and writes the response to out, using
			// storage and permissionManager.
			p.process(in, out, authInfo, storage, permissionManager);
			try {
				storage.close();
				// Cleared so the finally block does not close the storage a second time.
				storage = null;
			} catch (DatabaseConnectionException e) {
				throw e;
			}
		} catch (SocketException e) {
			// SocketException is an IOException, but it is caught first, so a broken or timed-out
			// socket gets no SOAP fault reply.
			if (isShuttingDown == false) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			try {
				// Any other I/O failure is sent back to the client as a SOAP fault document on the
				// wrapped output stream.
				XMLFormatConverter.print(
					new SOAPFaultDocumentBuilder(e).newDocument(),
					out
				);
			} catch (ParserConfigurationException pe) {
				pe.printStackTrace();
			} catch (TransformerException te) {
				te.printStackTrace();
			}
		} catch (DatabaseConnectionException dce) {
			dce.printStackTrace();
		} catch (FatalException e) {
			e.printStackTrace();
		} finally {
			try {
				// Outputs are flushed and closed before the input and the socket, so buffered and
				// compressed data reaches the client first.
				closeAllOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				closeAllInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				closeSocket();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Still set when the request failed before the storage was closed above.
			if (storage != null) {
				try {
					storage.close();
					storage = null;
				} catch (DatabaseConnectionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes only the outermost input wrapper held in in, and clears the field.
	 */
	private void closeAllInputStream() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}

	/**
	 * 登録された出力ストリームを後ろから順に flush し, その後 close する。
	 */
	private void closeAllOutputStream() throws IOException {
		LogWriter.qwrite("DEBUG",
			"["+ Itk.getCurrentTimeStr() +"] ",
			getClass().getName(), ".", "closeAllOutputStream(), ", debugTag
		);
		// The first pass runs from outermost to innermost. Each stream's flush pushes data into
		// the layer below before that layer is flushed, and finish writes the gzip trailer before
		// the inner buffer is flushed.
		for (int i = outputStreamList.size() - 1; i >= 0; i--) {
			OutputStream ostr = outputStreamList.get(i);
			LogWriter.qwrite("DEBUG",
				"["+ Itk.getCurrentTimeStr() +"] ",
				"flush OutputStream[", i, "]: ", ostr, ", ", debugTag
			);
			ostr.flush();
			if (ostr instanceof GZIPOutputStream) {
				((GZIPOutputStream) ostr).finish();
			}
		}
		// All streams are flushed before any is closed, and the closing pass uses the same
		// outermost-first order.
		for (int i = outputStreamList.size() - 1; i >= 0; i--) {
			OutputStream ostr = outputStreamList.get(i);
			LogWriter.qwrite("DEBUG",
				"["+ Itk.getCurrentTimeStr() +"] ",
				"close OutputStream[", i, "]: ", ostr, ", ", debugTag
			);
			ostr.close();
		}
		outputStreamList.clear();
		out = null;
	}

	/**
	 * The holder closes the socket and drops its entry; when daemon is null, this only clears the
	 * field.
	 */
	private void closeSocket() throws IOException {
		if (daemon != null) {
			daemon.getConnectionInfoHolder().closeSocket(connectionID);
		}
		socket = null;
	}

	/**
	 * Static, so the warning is logged at most once for the process, not once for each connection.
	 */
	private static Boolean cEncodingWarned = false;

	private OutputStream get_ostream(OutputStream raw) {
		OutputStream enc;
		String encoding = System.getProperty("file.encoding");
		// UTF-8 and UTF8 are matched in any letter case; the raw stream is then returned unchanged
		// and nothing extra is registered.
		if (encoding.equalsIgnoreCase("utf-8") || encoding.equalsIgnoreCase("utf8")) {
			enc = raw;
		}
		else {
			if ( !cEncodingWarned )
			{
				/*
				 * I/O がUTF-8 でないが, 出力ストリームに UTF-8 変換を適用。
				 */	
				LogWriter.qwrite("WARN", "I/O encoding is not UTF-8. Applies trivial encoding conversion.");
				cEncodingWarned = true;
			}

			try {
				enc = new EncodingConversionOutputStream(raw, "utf-8");
				// Registered so that closeAllOutputStream flushes and closes the conversion layer
				// too.
				outputStreamList.add(enc);
			}
			catch (UnsupportedEncodingException uee) {
				LogWriter.qwrite("FATAL", "Encoding name error. Message: ", uee.getMessage());
				enc = null;
				// Any encoding failure stops the connection with an unchecked exception after
				// logging it.
				throw new RuntimeException();
			}
		}
		return enc;
	}
}
