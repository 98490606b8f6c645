package net.garrino.emea.sap.persistence.metadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;

public final class DatabaseTableDescriptor {

	private DatabaseTableDescriptor() {
		// Private constructor to avoid instantiation
	}

	/**
	 * SQL table descriptor.
	 * 
	 * @param connection the connection to read the metadata from (not null).
	 * @param tableName the name of the SQL table to describe (not null).
	 * @return a Table object, or null if no such table or view exists.
	 * @throws NullPointerException in case of the connection or table name is null.
	 */
	public static Table describeDatabaseTable(Connection connection, String tableName) throws SQLException {
		if (connection == null) {
			throw new NullPointerException("Connection must not be null");
		}
		if (tableName == null) {
			throw new NullPointerException("Table name must not be null");
		}

		DatabaseMetaData dbMetaData = connection.getMetaData();

		ResultSet resultSet = null;
		Table table = null;
		try {
			/*
			 * Compute table metadata: use dbutils to close the result set objects in all cases. Get all table information first.
			 */
			resultSet = dbMetaData.getTables(null, null, tableName.trim().toUpperCase(), null);
			while (resultSet.next()) {

				// Get table information
				String tableType = resultSet.getString("TABLE_TYPE");
				// If several rows match, the last TABLE or VIEW read wins. Other types such as
				// SYSTEM TABLE or SYNONYM are ignored.
				if ("TABLE".equals(tableType) || "VIEW".equals(tableType)) {
					table = new Table(resultSet.getString("TABLE_CAT"), resultSet.getString("TABLE_SCHEM"), resultSet.getString("TABLE_NAME"));
				}
			}
		}
		finally {
			DbUtils.closeQuietly(resultSet);
		}
		if (table == null) {
			return null;
		}
		assert table != null;

		// Get column information
		resultSet = dbMetaData.getColumns(table.getCatalog(), table.getSchema(), table.getName(), "%");
		try {
			while (resultSet.next()) {
				String name = resultSet.getString("COLUMN_NAME");
				int dataType = resultSet.getInt("DATA_TYPE");
				int size = resultSet.getInt("COLUMN_SIZE");
				// Only columnNullable counts as nullable. columnNullableUnknown is treated as not
				// nullable.
				boolean nullable = resultSet.getInt("NULLABLE") == DatabaseMetaData.columnNullable;

				Column column = new Column(name, dataType, size, nullable);
				table.addColumn(column);
			}
		}
		finally {
			DbUtils.closeQuietly(resultSet);
		}

		return table;
	}

}
