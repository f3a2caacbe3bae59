/*
 * Builds and runs one INSERT for a single row described by a list of TableColumn values, then
 * writes child rows for columns that point at an external table. Empty columns are skipped both
 * when writing the SQL text and when binding parameters, with the same column order each time, so
 * the placeholders line up by position. Geometry and ordinary values go through JDBC placeholders,
 * while dates are written into the SQL text as literals. The new row's id is the current maximum
 * plus one, and it is passed to the child-table step as the parent id.
 */
package tellevia.sql;

import tellevia.geometry.DrmGeometry;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.util.ISO8601DateFormat;
import tellevia.util.LogWriter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * This class has TableCulumn and provide the methods for executing insert
 * method.
 *
 */
public class TableRecord {

	/**
	 * Set of TableColumns.
	 */
	private List<TableColumn> columns;

	/**
	 * 
	 * @param columns
	 *            Set of TableColumns.
	 */
	 public TableRecord(List<TableColumn> columns) {
		this.columns = columns;
	}

	/**
	 * Executes insert to the table which this object has..
	 * 
	 * @param db
	 *            DatabaseConnection object
	 * @param tableName
	 *            Table Name
	 * @param transactionSN
	 *            Transaction serial number stored with the record
	 * @throws DatabaseConnectionException
	 *             There are some problems when connecting to the database.
	 */

	public void executeInsert(DatabaseConnection db, String tableName,
			long transactionSN) throws DatabaseConnectionException {

		// The new id is MAX(_id_)+1; for example, with a current maximum of 41 the row gets 42.
		long id = db.getMaxLongValueFromTable(tableName, "_id_");
		id++;
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO `" + tableName + "` (");
		// _id_ is given explicitly, so the sub-table rows below refer to this very row even when
		// the auto-increment counter has moved past MAX(_id_)+1.
		s.append("_id_,_transaction_id_");
		s.append(",_create_time_");
		s.append(",_update_time_");
		for (TableColumn c : columns) {
			if (c.isEmptyColumn())
				continue;
			s.append(",");
			s.append("`" + c.getDefinition().getColumnName() + "`");
		}
		s.append(") VALUES (");
		s.append(Long.toString(id) + "," + Long.toString(transactionSN));
		// Both timestamp columns are given NULL rather than a value taken from this record.
		s.append(",NULL");
		s.append(",NULL");

		// Counts the placeholders written into the SQL; if it stays zero, the statement is run as
		// plain text with nothing to bind.
		int wildcardCount = 0;

		for (TableColumn c : columns) {
			if (c.isEmptyColumn())
				continue;
			s.append(",");

			Class javaClass = c.getDefinition().getSQLDataType().getJavaClass();
			if (DrmGeometry.class.isAssignableFrom(javaClass)) {

				wildcardCount++;
				// Geometry values are sent as text and converted by the database's GeomFromText
				// function.
				s.append("GeomFromText(?)");

			} else if (Date.class.isAssignableFrom(javaClass)) {

				Date dateTime;
				try {
					// A date that does not parse as ISO 8601 stops the insert before any SQL is
					// sent, and the ParseException is wrapped in DatabaseConnectionException.
					dateTime = new ISO8601DateFormat().parse(c.getValue());
				} catch (ParseException e) {
					throw new DatabaseConnectionException(e);
				}

				s.append("\"");
				s.append(SQLTimeFormatConverter.convertDateToString(dateTime));
				s.append("\"");

			} else {
				wildcardCount++;
				s.append("?");

			}
		}

		s.append(")");

		LogWriter.qwrite("DEBUG", "#", s);

		if (wildcardCount == 0) {
			db.executeUpdate(s.toString());
			return;
		}

		PreparedStatement st = null;

		try {
			st = db.prepareStatement(s.toString());
		} catch (DatabaseConnectionException e) {
			throw e;
		}
		// JDBC parameter indexes start at 1, and this index moves on only for columns that got a
		// placeholder, so date columns must not advance it.
		int wildcard_index = 1;
		try {

			for (int i = 0; i < columns.size(); i++) {
				TableColumn col = columns.get(i);
				if (col.isEmptyColumn())
					continue;

				Class c = col.getDefinition().getSQLDataType().getJavaClass();
				if (c.equals(String.class)) {
					st.setString(wildcard_index, col.getValue());
					wildcard_index++;
				} else if (c.equals(Boolean.class)) {
					// Boolean.parseBoolean yields true only for the text "true" in any letter
					// case, so any other value binds false.
					st.setBoolean(wildcard_index, Boolean.parseBoolean(col.getValue()));
					wildcard_index++;
				} else if (c.equals(Double.class)) {
					st.setDouble(wildcard_index, Double.parseDouble(col.getValue()));
					wildcard_index++;
				} else if (c.equals(Float.class)) {
					st.setFloat(wildcard_index, Float.parseFloat(col.getValue()));
					wildcard_index++;
				} else if (DrmGeometry.class.isAssignableFrom(c)) {
					st.setString(wildcard_index, col.getValue());
					wildcard_index++;
				} else if (Date.class.isAssignableFrom(c)) {
					// already written inline into the SQL text
				} else {
					st.setString(wildcard_index, col.getValue());
					wildcard_index++;
				}
			}

			st.executeUpdate();

		} catch (SQLException e) {
			throw new DatabaseConnectionException(e.getMessage(), e);
		} finally {
			try {
				st.close();
			} catch (SQLException e) {
				throw new DatabaseConnectionException("statement can't close", e);
			}
		}

		// Child rows are written only after the main insert has succeeded, and they use this row's
		// id as their _parent_id_.
		executeInsertToSubTable(db, id);

	}

	/**
	 * For each non-empty column marked as external, the column value is the child table's name and
	 * each sub-value becomes one row there, with ids counting up from that table's MAX(_id_)+1;
	 * for example, a maximum of 7 and three sub-values give ids 8, 9 and 10.
	 */
	private void executeInsertToSubTable(DatabaseConnection db, long id)
			throws DatabaseConnectionException {

		for (TableColumn c : columns) {
			if (c.isEmptyColumn())
				continue;
			if (!c.getDefinition().isExternalTable())
				continue;

			String tableName = c.getValue();
			LogWriter.qwrite("DEBUG", "tableName = [", tableName, "]");

			long cid = db.getMaxLongValueFromTable(tableName, "_id_");
			cid++;

			for (String v : c.getSubValues()) {

				LogWriter.qwrite("DEBUG", "value = [", v, "]");

				String sql = "INSERT INTO `" + c.getValue()
						+ "` (`_id_`,`_parent_id_`, `"
						+ ColumnNameFactory.getTopLevelElementColumnName()
						+ "`) VALUES (" + cid
						+ "," + id + ",?)";
				PreparedStatement st = null;

				try {
					st = db.prepareStatement(sql);
				} catch (DatabaseConnectionException e) {
					throw e;
				}

				LogWriter.qwrite("DEBUG", "#", sql);

				try {
					st.setString(1, v);
					st.executeUpdate();

				} catch (SQLException e) {
					throw new DatabaseConnectionException(e.getMessage(), e);
				} finally {
					try {
						st.close();
					} catch (SQLException e) {
						throw new DatabaseConnectionException("statement can't close", e);
					}
				}
				// Advanced once per sub-value, so rows inserted one after another get distinct ids
				// without querying the maximum again.
				cid++;
			}

		}
	}

}
