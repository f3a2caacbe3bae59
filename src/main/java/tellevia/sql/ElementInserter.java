/*
 * Static helpers that insert element rows, one TableRecord per instance, each tagged with the
 * caller's transaction serial number.
 */
package tellevia.sql;

import tellevia.storage_manager.type_definition.TypedInstance;

import java.util.List;

/**
 * Inserts element instances through TableRecord.
 */
public class ElementInserter {

	private ElementInserter() {
	}

	public static void executeInsert(DatabaseConnection db, String tableName, List<TableColumn> columns,
			long transactionSN) throws DatabaseConnectionException {
		new TableRecord(columns).executeInsert(db, tableName, transactionSN);
	}

	public static void executeBulkInsert(DatabaseConnection db, String tableName, List<TypedInstance> objs,
			long transactionSN) throws DatabaseConnectionException {
		// Rows go in one at a time, and the first failure stops the loop after the earlier inserts
		// have run.
		for (TypedInstance obj : objs) {
			executeInsert(db, tableName, obj.getColumns(), transactionSN);
		}
	}
}
