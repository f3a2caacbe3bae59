/*
 * Keeps a table of client connections keyed by connection ID, plus the ID of the one currently
 * running. Every change and lookup from outside goes through a single lock. A handler adds its
 * socket, then marks it current, which sets its status to Running. closeSocket later closes that
 * socket and removes it from the table. forceDisconnectClient closes whatever connection is
 * current and reports the outcome as a DisconnectResult.
 */
package tellevia.server;

import tellevia.util.LogWriter;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * <p>クライアントとの接続状態を管理する。</p>
 */
public class ConnectionInfoHolder {
	/**
	 * Guards clientConnectionMap and currentClientConnectionID together.
	 */
	private Object lock = new Object();

	/**
	 * 接続の状態。
	 */
	public enum ConnectionStatus {
		/**
		 * 待機状態。
		 */
		Waiting,
		/**
		 * 実行中。
		 */
		Running,
	};
	/**
	 * <p>接続情報を保持する。</p><br>
	 */
	public class ConnectionInfo implements Comparable<ConnectionInfo> {
		private long connectionID;
		private Socket socket;
		private Date connectedDate;
		/**
		 * 接続状態。
		 */
		private ConnectionStatus status;

		/**
		 * コンストラクタ。
		 */
		public ConnectionInfo(Socket socket, long connectionID, Date connectedDate) {
			this.connectionID = connectionID;
			this.socket = socket;
			this.connectedDate = connectedDate;
			this.status = ConnectionStatus.Waiting;
		}
		public long getConnectionID() {
			return connectionID;
		}
		public Socket getSocket() {
			return socket;
		}
		public Date getConnectedDate() {
			return connectedDate;
		}
		public ConnectionStatus getStatus() {
			return status;
		}
		private void updateStatus(ConnectionStatus status) {
			this.status = status;
		}
		/**
		 * connectionID の順に比較する。
		 */
		public int compareTo(ConnectionInfo c) {
			// Orders by ascending ID; for IDs 5 and 3 the result is 2. Two infos with the same ID
			// are treated as equal.
			return (int)(this.connectionID - c.connectionID);
		}
	};

	/**
	 * success false with done false means the ID was not registered; success true with done false
	 * means nothing was current; both true means a socket was closed.
	 */
	public class DisconnectResult {
		private boolean success;
		private boolean done;
		public DisconnectResult(boolean success, boolean done) {
			this.success = success;
			this.done = done;
		}
		public boolean getSuccess() {
			return success;
		}
		public boolean getDone() {
			return done;
		}
	}
	/**
	 * 現在処理中の接続の ID。無い場合は -1。
	 */
	private long currentClientConnectionID = -1;
	/**
	 * 接続中の Socket の一覧。
	 */
	private Map<Long, ConnectionInfo> clientConnectionMap = new TreeMap<Long, ConnectionInfo>();

	/**
	 * 接続中の Socket を登録する。
	 * @param s
	 * @param connectionID
	 * @param date
	 */
	public void addClientSocket(Socket s, long connectionID, Date date) {
		synchronized (lock) {
			clientConnectionMap.put(connectionID, new ConnectionInfo(s, connectionID, date));
		}
	}

	/**
	 * Does not lock; each caller holds lock already.
	 */
	private ConnectionInfo getClientInfo(long connectionID) {
		return clientConnectionMap.get(connectionID);
	}

	public Set<ConnectionInfo> getClientSocketSet() {
		synchronized (lock) {
			// Returns a copy sorted by ID, so callers can iterate over it without holding the
			// lock.
			return new TreeSet<ConnectionInfo>(clientConnectionMap.values());
		}
	}

	public void setCurrentClientSocket(long connectionID) {
		synchronized (lock) {
			// The ID must already be registered through addClientSocket, because the looked-up
			// info is used without a null check.
			ConnectionInfo c = getClientInfo(connectionID);
			currentClientConnectionID = connectionID;
			c.updateStatus(ConnectionStatus.Running);
		}
	}

	public Socket getCurrentClientSocket() {
		synchronized (lock) {
			// Needs a current connection; with ID -1 no entry is found and the lookup result is
			// dereferenced.
			return getClientInfo(currentClientConnectionID).getSocket();
		}
	}

	/**
	 * 現在処理中の接続を強制的にクローズするためのメソッド。
	 *
	 * @throws IOException
	 */
	public DisconnectResult forceDisconnectClient() throws IOException {
		synchronized (lock) {
			if (currentClientConnectionID != -1) {
				LogWriter.qwrite("INFO", "forced closing client Socket: ", getClientInfo(currentClientConnectionID).getSocket());
				return closeSocket(currentClientConnectionID);
			} else {
				return new DisconnectResult(true, false);
			}
		}
	}

	public DisconnectResult closeSocket(long connectionID) throws IOException {
		synchronized (lock) {
			ConnectionInfo c = getClientInfo(connectionID);
			if(c == null){ // already closed
				return new DisconnectResult(false, false);
			}
			else{
				Socket s = c.getSocket();
				try {
					// The current marker is cleared before closing, so a later
					// forceDisconnectClient does not target this ID again.
					if (connectionID == currentClientConnectionID) {
						currentClientConnectionID = -1;
					}
					s.close();
					return new DisconnectResult(true, true);
				} catch(IOException e) {
					throw e;
				} finally {
					// The entry is removed even when close throws, so a second closeSocket call
					// for the same ID returns false, false.
					clientConnectionMap.remove(connectionID);
				}
			}
		}
	}
}
