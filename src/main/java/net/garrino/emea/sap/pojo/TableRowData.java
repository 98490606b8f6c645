package net.garrino.emea.sap.pojo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An array of cells representing the data for a database table to insert or update.
 * <p>
 * We assume we get a BigDecimal object for number types.
 * <p>
 * Note the values in the list can be null if the SAP record has a null value for the given field.
 */
public class TableRowData {

	/**
	 * Cells are kept in insertion order, so index i is the i-th field added. Null entries stand
	 * for null source values.
	 */
	private List<Object> cells = new ArrayList<Object>();

	/**
	 * Add a new string value.
	 * 
	 * @param value sets a java.lang.String [fixed length]
	 */
	public void addStringValue(String value) {
		cells.add(value);
	}

	/**
	 * @param index the cell index to get the value for.
	 * @return the stored string value.
	 * @throws ClassCastException if the value was not a string
	 * @throws IndexOutOfBoundsException if the index is not in the range of the row.
	 */
	public String getStringValue(int index) {
		return (String) cells.get(index);
	}

	/**
	 * Add a date value.
	 * 
	 * @param value extracted data from SAP (not null)
	 */
	public void addDateValue(Date value) {
		cells.add(value);
	}

	/**
	 * @param index the cell index to get the value for.
	 * @return the stored date value.
	 * @throws ClassCastException if the value was not a date
	 * @throws IndexOutOfBoundsException if the index is not in the range of the row.
	 */
	public Date getDateValue(int index) {
		return (Date) cells.get(index);
	}

	/**
	 * Add a number value with an internal representation.
	 * 
	 * @param value extracted data from SAP (not null)
	 */
	public void addNumberValue(BigDecimal value) {
		cells.add(value);
	}

	/**
	 * @param index the cell index to get the value for.
	 * @return the stored number value in a BigDecimal object.
	 * @throws ClassCastException if the value was not a number
	 * @throws IndexOutOfBoundsException if the index is not in the range of the row.
	 */
	public BigDecimal getNumberValue(int index) {
		return (BigDecimal) cells.get(index);
	}

	/**
	 * @return the number of elements into the array, the number of fields of the table.
	 */
	public int getSize() {
		return cells.size();
	}

	/**
	 * @return the list of java objects represented in the row (internal representation).
	 */
	public List<Object> getCells() {
		// Returns a copy of the list, but the elements are shared, so a Date taken from it can
		// still be changed in place.
		return new ArrayList<Object>(cells);
	}

	/**
	 * Add a null cell value at the end of the array.
	 */
	private void addNull() {
		cells.add(null);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("cells", cells).toString();
	}

	/**
	 * A table entry is represented with the array of internal Java object types (String, java.util.Date or BigDecimal).
	 * 
	 * @param output a binary file to write rows in.
	 * @throws IOException in case of error while writing the file.
	 */
	public void write(DataOutputStream output) throws IOException {

		/*
		 * Use a short to store the size. Structure tables are not generated usually with a large number of columns (at least not
		 * 32000 at a time).
		 */
		output.writeShort(cells.size());
		for (Object value : cells) {
			// Output null indicator
			output.writeBoolean(value == null);
			if (value == null) {
				continue;
			}
			
			if (value instanceof String) {
				output.writeByte(DataType.STRING.getCellHeader());
				// Strings longer than 65535 encoded bytes make writeUTF throw
				// UTFDataFormatException.
				output.writeUTF((String) value);
			}
			else if (value instanceof Date) {
				output.writeByte(DataType.DATE.getCellHeader());
				// Dates are stored as epoch milliseconds, so no time zone is written.
				output.writeLong(((Date) value).getTime());
			}
			else if (value instanceof BigDecimal) {
				output.writeByte(DataType.NUMBER.getCellHeader());
				// toString may use exponent form, for example 1E+3. new BigDecimal parses that
				// back to an equal value with the same scale.
				output.writeUTF(((BigDecimal) value).toString());
			}
			else {
				// The null flag for this cell is already on the stream when this exception is
				// thrown.
				throw new IOException("Unknown type to write: " + value);
			}
		}
	}
	
	/**
	 * Read a row written by {@link #write(DataOutputStream)}.
	 * 
	 * @param input a binary file to read rows from.
	 * @return an array of Java object types.
	 * @throws IOException in case of error while reading the file.
	 */
	public static TableRowData read(DataInputStream input) throws IOException {
		TableRowData row = new TableRowData();
		
		// Signed read. A negative size reads no cells and returns an empty row.
		int size = input.readShort();
		for (int i = 0; i < size; i++) {
			boolean isNull = input.readBoolean();
			if (isNull) {
				row.addNull();
			}
			else {
				byte type = input.readByte();
				if (type == DataType.STRING.getCellHeader()) {
					row.addStringValue(input.readUTF());
				}
				else if (type == DataType.DATE.getCellHeader()) {
					row.addDateValue(new Date(input.readLong()));
				}
				else if (type == DataType.NUMBER.getCellHeader()) {
					row.addNumberValue(new BigDecimal(input.readUTF()));
				}
				else {
					// Header values must match DataType and the order used in write.
					throw new IOException("Unknown type identifier read: " + type);
				}
			}
		}
		return row;
	}

}
