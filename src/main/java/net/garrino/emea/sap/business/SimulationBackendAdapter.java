package net.garrino.emea.sap.business;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.garrino.emea.sap.configuration.BackendConfiguration;
import net.garrino.emea.sap.persistence.metadata.Column;
import net.garrino.emea.sap.pojo.DataType;
import net.garrino.emea.sap.pojo.TableRowData;

import org.apache.log4j.Logger;

/**
 * Backend Adapter: Simulation
 * 
 * 
 */
public final class SimulationBackendAdapter extends AbstractBackendAdapter {
	
	/**
	 * The LOGGER instance
	 */
	protected static final Logger LOGGER = Logger.getLogger(SimulationBackendAdapter.class);
	
	/**
	 * Never negative, because the configuration clamps it at 0. The iterator yields exactly this
	 * many rows, so 0 gives an empty result.
	 */
	private final int count;
	private final boolean nullEnabled;
	
	/**
	 * Constructor
	 */
	public SimulationBackendAdapter() {
		// The settings are read once, here. Later changes to backend.properties are not seen by an
		// existing adapter.
		BackendConfiguration backendConfiguration = BackendConfiguration.getInstance();
		count = backendConfiguration.getBackendSimulationCount();
		nullEnabled = backendConfiguration.isBackendSimulationNullEnabled();
	}

	/**
	 * Iterate over all the records.
	 */
	@Override
	public Iterator<TableRowData> iterator() {
		// Each row gets one value per column of the meta data, so there is nothing to build
		// without it.
		if (tableMetaData == null) {
			throw new IllegalStateException("Table meta data must be set before requesting the iterator");
		}

		return new Iterator<TableRowData>() {
			private int index = 0;
			
			/**
			 * Are there more rows to fetch?
			 * 
			 */
			@Override
			public synchronized boolean hasNext() {
				// The iterator methods are synchronized so that threads sharing this iterator see
				// one index.
				return index < count;
			}

			/**
			 * Gets the next row as value object.
			 * 
			 */
			@Override
			public synchronized TableRowData next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}

				// The index is raised before the row is built, so rows are numbered from 1. NUMBER
				// values run 1..count, and with NULL simulation rows 2, 4, 6 ... are all-null.
				index++;
				
				TableRowData tableRowData = new TableRowData();
				
				// Every second row is filled with NULL values if enabled.
				boolean nullSimulation = nullEnabled && (index % 2 == 0);
				
				for (Column column : tableMetaData.getColumns()) {
					DataType dataType = DataType.getDataTypeFromSqlType(column.getDataType());
					
					switch (dataType) {
						case STRING: tableRowData.addStringValue(nullSimulation ? null : "X"); break;
						case NUMBER: tableRowData.addNumberValue(nullSimulation ? null : new BigDecimal("" + index)); break;
						// Each row takes the current time, so DATE values differ from row to row
						// and from run to run.
						case DATE  : tableRowData.addDateValue(nullSimulation ? null : new Date()); break;
						// Only STRING, NUMBER and DATE columns can be simulated; any other type
						// aborts the row.
						default    : throw new IllegalArgumentException("Unknown data type provided: " + dataType);
					}
				}
				
				return tableRowData;
			}

			/**
			 * Remove the row fetched last. Fails as this iterator does not
			 * support this.
			 * 
			 */
			@Override
			public synchronized void remove() {
				throw new UnsupportedOperationException("This iterator does not support the optional remove method");
			}
		};
	}
	
	/**
	 * Closes the simulation. There are no resources to release.
	 * 
	 */
	@Override
	public void close() throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Simulation closed");
		}
	}
	
}
