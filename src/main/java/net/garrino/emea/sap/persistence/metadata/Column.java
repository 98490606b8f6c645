package net.garrino.emea.sap.persistence.metadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Column metadata: name, JDBC data type (see java.sql.Types), size and nullability.
 */
public final class Column {

	private final String name;
	
	private final int dataType;
	
	private final int size;
	
	private final boolean nullable;

	public Column(String name, int dataType, int size, boolean nullable) {
		if (name == null) {
			throw new NullPointerException("Name must not be null");
		}
		this.name = name;
		this.dataType = dataType;
		this.size = size;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public int getSize() {
		return size;
	}

	@Override
	public String toString() {
		return name + " (type " + dataType + ", size " + size + (nullable ? ", nullable)" : ", not null)");
	}
	
	/**
	 * Binary layout: the name, then the int data type, the int size and the nullable flag. read
	 * must consume the fields in exactly this order.
	 */
	public void write(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeInt(dataType);
		output.writeInt(size);
		output.writeBoolean(nullable);
	}
	
	public static Column read(DataInputStream input) throws IOException {
		String name = input.readUTF();
		int dataType = input.readInt();
		int size = input.readInt();
		boolean nullable = input.readBoolean();
		return new Column(name, dataType, size, nullable);
	}
}
