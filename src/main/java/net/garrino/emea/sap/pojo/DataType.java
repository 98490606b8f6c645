package net.garrino.emea.sap.pojo;

import java.sql.Types;

/**
 * Internal data type used to describe basic values.
 */
public enum DataType {
	/** A java.lang.String value. */
	STRING((byte) 0x01),
	
	/** A java.util.Date value. */
	DATE((byte) 0x02),
	
	/** A java.math.BigDecimal value. */
	NUMBER((byte) 0x03);
	
	/**
	 * This byte is written into row files by TableRowData. Changing a value makes files already
	 * written unreadable.
	 */
	private final byte cellHeader;

	private DataType(byte  cellHeader) {
		this.cellHeader = cellHeader;
	}
	
	public byte getCellHeader() {
		return cellHeader;
	}
	
	/**
	 * Get the data type matching a cell header read from a file.
	 * 
	 * @param cellHeader the one-byte information describing a data type.
	 * @return the matching data type if found, null otherwise.
	 */
	public static DataType getDataTypeFromCellHeader(byte cellHeader) {
		// An unknown byte returns null rather than throwing. TableRowData.read checks the headers
		// directly instead.
		for (DataType dataType : values()) {
			if (dataType.getCellHeader() == cellHeader) {
				return dataType;
			}
		}
		return null;
	}
	
	/**
	 * Get the concrete data type matching a generic SQL type from the {@link Types} class.
	 * 
	 * @param sqlType the value of the SQL type to get the data type for.
	 * @return a values from the {@link DataType} class, or null if the generic value is not supported.
	 */
	public static DataType getDataTypeFromSqlType(int sqlType) {
		// Only the listed JDBC types are mapped. Anything else, for example Types.CLOB or
		// Types.BIT, returns null.
		switch (sqlType) {

			/*
			 * Number types
			 */
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return DataType.NUMBER;
			
			/*
			 * Date types
			 */
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return DataType.DATE;
			
			/*
			 * String types
			 */
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				return DataType.STRING;
			default:
				return null;
		}
	}
}
