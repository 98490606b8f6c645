/*
 * Describes a table by catalog, schema, name and an ordered list of Column objects, and converts
 * it to and from a binary stream. For catalog and schema, write emits a boolean that is true when
 * the value is null, then the string only if present, followed by the name, a column count and
 * each column. read consumes the same fields in the same order, so both methods must change
 * together.
 */
package net.garrino.emea.sap.persistence.metadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Table {

	private final String catalog;
	
	private final String schema;
	
	private final String name;
	
	/**
	 * Only mutated through addColumn and removeColumn; duplicates are allowed and keep insertion
	 * order.
	 */
	private List<Column> columns = new ArrayList<Column>();

	public Table(String catalog, String schema, String name) {
		if (name == null) {
			throw new NullPointerException("Name must not be null");
		}
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}
	
	public void addColumn(Column column) {
		if (column == null) {
			throw new NullPointerException("Column must not be null");
		}
		columns.add(column);
	}
	
	public void removeColumn(Column column) {
		if (column == null) {
			throw new NullPointerException("Column must not be null");
		}
		columns.remove(column);
	}
	
	public List<Column> getColumns() {
		// Returns a copy, so changing the returned list does not affect this table.
		return new ArrayList<Column>(columns);
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer(schema == null ? "" : schema + ".")
		.append(name).append(" with ")
		.append(columns.size()).append(" columns: ").append(columns);
		return result.toString();	
	}
	
	public void write(DataOutputStream output) throws IOException {
		output.writeBoolean(catalog == null);
		if (catalog != null) {
			output.writeUTF(catalog);	
		}
		output.writeBoolean(schema == null);
		if (schema != null) {
			output.writeUTF(schema);
		}
		output.writeUTF(name);
		
		// Write columns
		output.writeInt(columns.size());
		for (Column column : columns) {
			column.write(output);
		}
	}
	
	public static Table read(DataInputStream input) throws IOException {
		// A true flag means null was written and no string follows.
		String catalog = input.readBoolean() ? null : input.readUTF();
		String schema = input.readBoolean() ? null : input.readUTF();
		String name = input.readUTF();
		Table table = new Table(catalog, schema, name);
		
		// Read columns
		int columnCount = input.readInt();
		for (int i = 0; i < columnCount; i++) {
			Column column = Column.read(input);
			table.addColumn(column);
		}
		
		return table;
	}
}
