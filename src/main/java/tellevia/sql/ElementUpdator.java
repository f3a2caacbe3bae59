package tellevia.sql;

import tellevia.geometry.DrmGeometry;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.util.ISO8601DateFormat;
import tellevia.util.LogWriter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Updates columns of the rows of an element table that a where block selects. Empty columns are
 * set to NULL, and the sub tables of external columns get the new occurrences.
 */
public class ElementUpdator {

	private ElementUpdator() {
	}

	@SuppressWarnings("unchecked")
	public static int executeUpdate(DatabaseConnection db, String tableName, List<TableColumn> columns,
			long transactionSN, String whereBlock) throws DatabaseConnectionException {
		// The rows are picked before the update, which may change the columns the where block reads.
		List<Long> ids = new ArrayList<Long>();
		DatabaseConnection.QueryResult r = db.executeQuery("SELECT _id_ FROM " + tableName + " WHERE " + whereBlock);
		while (r.next()) {
			ids.add(r.getLong(1));
		}
		r.close();

		// _create_time_ is set to itself, so the server does not move it to the time of this update.
		StringBuilder sql = new StringBuilder("UPDATE " + tableName + " SET _transaction_id_=" + transactionSN
			+ ",_create_time_=_create_time_,_update_time_=?");
		// Bound strings for the non-empty columns, in SET order; NULL columns bind nothing, which
		// keeps the indexes aligned.
		List<String> values = new ArrayList<String>();
		for (TableColumn c : columns) {
			sql.append(",").append(c.getDefinition().getColumnName()).append("=");
			Class<?> javaClass = c.getDefinition().getSQLDataType().getJavaClass();
			if (c.isEmptyColumn()) {
				sql.append("NULL");
				continue;
			}
			// Geometries are bound as WKT text and converted on the server by GeomFromText.
			sql.append(DrmGeometry.class.isAssignableFrom(javaClass) ? "GeomFromText(?)" : "?");
			if (Date.class.isAssignableFrom(javaClass)) {
				try {
					// The ISO 8601 input is rewritten as the UTC SQL text of
					// SQLTimeFormatConverter.
					values.add(SQLTimeFormatConverter.convertDateToString(new ISO8601DateFormat().parse(c.getValue())));
				} catch (ParseException e) {
					throw new DatabaseConnectionException(e);
				}
			} else {
				values.add(c.getValue());
			}
		}
		sql.append(" WHERE ").append(whereBlock);
		LogWriter.qwrite("DEBUG", "#", sql);

		PreparedStatement st = db.prepareStatement(sql.toString());
		try {
			// Parameter 1 is _update_time_, taken from the database clock; column values start at
			// 2.
			st.setTimestamp(1, new Timestamp(db.getCurrentTime().getTime()));
			for (int i = 0; i < values.size(); i++) {
				st.setString(i + 2, values.get(i));
			}
		} catch (SQLException e) {
			throw new DatabaseConnectionException(e.getMessage(), e);
		}
		int count = db.executeUpdate(st);

		for (TableColumn c : columns) {
			if (!c.getDefinition().isExternalTable()) {
				continue;
			}
			String subTable = ColumnNameFactory.genSubTableName(tableName, c.getDefinition().getColumnName());
			// Uses the ids picked before the update, so rows the update moves out of the where
			// block still get their sub tables replaced.
			for (long id : ids) {
				// Old occurrences are removed first, so the sub table holds only the new ones, and
				// none for an empty column.
				db.executeUpdate("DELETE FROM " + subTable + " WHERE _parent_id_=" + id);
				if (c.isEmptyColumn()) {
					continue;
				}
				// The id is one past the largest in the sub table, read after this row's delete.
				long subID = db.getMaxLongValueFromTable(subTable, "_id_") + 1;
				for (String v : c.getSubValues()) {
					PreparedStatement ins = db.prepareStatement("INSERT INTO " + subTable + " (_id_,_parent_id_,"
						+ ColumnNameFactory.getTopLevelElementColumnName() + ") VALUES (" + subID + "," + id + ",?)");
					try {
						ins.setString(1, v);
					} catch (SQLException e) {
						throw new DatabaseConnectionException(e.getMessage(), e);
					}
					db.executeUpdate(ins);
				}
			}
		}
		return count;
	}
}
