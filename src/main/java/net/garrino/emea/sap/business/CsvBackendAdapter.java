/*
 * Reads a table's rows from a CSV file named after the table and turns each row into typed values.
 * The constructor takes the directory, header flag, delimiter, quote and date pattern from the
 * backend configuration singleton. iterator() needs the table meta data to be set first; it opens
 * the file, works out which CSV cell feeds each table column, and passes the open parser to a
 * private iterator that converts cells to string, number or date values. The parser is also kept
 * in a field so close() can release it.
 */
package net.garrino.emea.sap.business;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.garrino.emea.sap.configuration.BackendConfiguration;
import net.garrino.emea.sap.csv.CSVReader;
import net.garrino.emea.sap.persistence.metadata.Column;
import net.garrino.emea.sap.pojo.DataType;
import net.garrino.emea.sap.pojo.TableRowData;

import org.apache.log4j.Logger;

public final class CsvBackendAdapter extends AbstractBackendAdapter {

  protected static final Logger LOGGER = Logger.getLogger(CsvBackendAdapter.class);

  /* *********************************************************************** */

  private final File directory;
  private final char delimiter;
  private final char quote;
  private final String dateFormatPattern;
  private final boolean hasHeader;

  /**
   * Parser from the most recent iterator() call; each call replaces it, so close() releases only
   * the latest one.
   */
  private CSVReader csvParser;

  /* *********************************************************************** */

  public CsvBackendAdapter() {
    super();
    final BackendConfiguration backendConfiguration = BackendConfiguration.getInstance();
    this.directory = new File(backendConfiguration.getBackendCsvDirectory());
    this.hasHeader = backendConfiguration.isBackendCsvHeader();
    this.delimiter = backendConfiguration.getBackendCsvDelimiter();
    this.quote = backendConfiguration.getBackendCsvQuote();
    this.dateFormatPattern = backendConfiguration.getBackendCsvDatePattern();
  }

  /* *********************************************************************** */

  @Override
  public Iterator<TableRowData> iterator() {
    if(tableMetaData == null) {
      throw new IllegalStateException("Table meta data must be set before requesting the iterator");
    }
    // The file name is the upper-cased table name plus .csv, e.g. table orders reads ORDERS.csv in
    // the configured directory.
    final File csvFile = new File(directory, tableMetaData.getName().toUpperCase() + ".csv");
    if(!csvFile.exists()) {
      throw new BackendException("CSV file does not exist (" + csvFile.getAbsolutePath() + ") for table " + tableMetaData);
    }

    try {
      BufferedReader reader = new BufferedReader(new FileReader(csvFile));
      csvParser = new CSVReader(reader, delimiter, quote);

      final List<Column> columns = tableMetaData.getColumns();
      final int columnCount = columns.size();
      // columnMapping[i] is the CSV cell index for table column i. It starts as the identity, so
      // without a header the file's column order must match the meta data order.
      final int[] columnMapping = new int[columnCount];
      for(int i = 0 ; i < columnCount ; i++) {
        columnMapping[i] = i;
      }

      // The first row is read to check its width and, with a header, to build the mapping; a file
      // with fewer cells than meta data columns is rejected before any row is delivered.
      if(csvParser.hasNext()) {
        final String[] firstRow = csvParser.readNext();
        if(firstRow.length < columnCount) {
          throw new BackendException("CSV file has less columns (" + firstRow.length + ") than the table's meta data requires (" + columnCount + "): " + columns);
        }
        if(hasHeader) {
          assert(firstRow.length >= columnCount);
          // Header names are upper-cased on both sides, so matching ignores case; if two header
          // cells share a name, the later position wins because put overwrites.
          final HashMap<String,Integer> mapOfColumnNames2Positions = new HashMap<String,Integer>(firstRow.length);
          int i;
          for(i = 0 ; i < firstRow.length ; i++) {
            mapOfColumnNames2Positions.put(firstRow[i].toUpperCase(), Integer.valueOf(i));
          }
          // E.g. columns ID, NAME with header name;id;extra give the map NAME=0, ID=1, EXTRA=2 and
          // the mapping [1, 0]; extra CSV columns are ignored and a missing name aborts.
          for(i = 0 ; i < columnCount ; i++) {
            final String columnName = columns.get(i).getName().toUpperCase();
            final Integer position = mapOfColumnNames2Positions.get(columnName);
            if(position == null) {
              throw new BackendException("CSV backend configuration is defined to expect header rows, but CSV file has a non-matching (or completely no) header row: " + csvFile.getAbsolutePath() + " with first row: " + Arrays.toString(firstRow) + " (table's meta data has columns " + columns + ")");
            }
            columnMapping[i] = position.intValue();
          }
        } else {
          // no header: reopen the file so the first row is delivered as data
          if(csvParser != null) {
            try {
              csvParser.close();
            } catch (Exception e) {
            }
          }
          reader = new BufferedReader(new FileReader(csvFile));
          csvParser = new CSVReader(reader, delimiter, quote);
        }
      } else {
        // An empty file is only logged; an iterator with the identity mapping is still returned.
        LOGGER.info("Empty CSV file: " + csvFile.getAbsolutePath());
      }

      return new CsvIterator(csvParser, dateFormatPattern, csvFile, columnMapping, columns);
    } catch (FileNotFoundException e) {
      if(csvParser != null) {
        try {
          csvParser.close();
        } catch (Exception ignore) {
        }
      }
      throw new BackendException("CSV file is not readable: " + csvFile.getAbsolutePath(), e);
    } catch (IOException e) {
      if(csvParser != null) {
        try {
          csvParser.close();
        } catch (Exception ignore) {
        }
      }
      throw new BackendException("Unable to work on CSV file: " + csvFile.getAbsolutePath(), e);
    }
  }

  /* *********************************************************************** */

  @Override
  public void close() {
    if(csvParser != null) {
      try {
        csvParser.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Diagnostic entry point: reads the file named by the first argument with ';' as delimiter and
   * '\0' as quote, prints the row index and content of each cell longer than 10000 characters,
   * then prints how many there were. It loads the whole file via readAll and ignores the backend
   * configuration.
   */
  public static void main(String... args) throws Exception {
    final File csvFile = new File(args[0]);
    CSVReader csvParser = null;
    try {
    	final BufferedReader reader = new BufferedReader(new FileReader(csvFile));
    	csvParser = new CSVReader(reader, ';', '\0');
		final List<String[]> rows = csvParser.readAll();
		int errors = 0;
		for (int i = 0; i < rows.size(); i++) {
			final String[] cells = rows.get(i);
			for (String cell : cells) {
				if (cell.length() > 10000) {
					System.out.println(i + ": " + cell);
					errors++;
				}
			}
		}
		System.out.println("\n\n\nerrors: " + errors);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if(csvParser != null) {
        try { csvParser.close(); } catch (IOException e) {}
      }
    }
  }

  /* *********************************************************************** */

  private static final class CsvIterator implements Iterator<TableRowData> {

    /**
     * Same parser object as the adapter's csvParser field; this iterator closes it when the rows
     * run out or reading fails.
     */
    private final CSVReader csvParser;

    private final String dateFormatPattern;
    private final File csvFile;
    private final int[] columnMapping;
    private final List<Column> columns;

    public CsvIterator(
      final CSVReader csvParser,
      final String dateFormatPattern,
      final File csvFile,
      final int[] columnMapping,
      final List<Column> columns
    ) {
      super();

      if(csvParser == null) {
        throw new NullPointerException("csvParser must not be null");
      }
      if(dateFormatPattern == null) {
        throw new NullPointerException("dateFormatPattern must not be null");
      }
      if(csvFile == null) {
        throw new NullPointerException("csvFile must not be null");
      }
      if(columnMapping == null) {
        throw new NullPointerException("columnMapping must not be null");
      }
      if(columns == null) {
        throw new NullPointerException("columns must not be null");
      }

      this.csvParser = csvParser;
      this.dateFormatPattern = dateFormatPattern;
      this.csvFile = csvFile;
      this.columnMapping = columnMapping;
      this.columns = columns;
    }

    /* ********************************************************************* */

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public synchronized boolean hasNext() {
      // Running out of rows closes the parser, so the file handle is released even if the caller
      // never calls close(); an IOException also closes it before being wrapped.
      try {
        final boolean next = this.csvParser.hasNext();
        if(!next && csvParser != null) {
          try {
            csvParser.close();
          } catch (Exception ignore) {
          }
        }
        return next;
      } catch (IOException e) {
        if(csvParser != null) {
          try {
            csvParser.close();
          } catch (Exception ignore) {
          }
        }
        throw new BackendException("Unable to continue parsing of CVS file: " + csvFile.getAbsolutePath(), e);
      }
    }

    /* ********************************************************************* */

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public synchronized TableRowData next() {
      // Going through hasNext() means a call past the end both closes the parser and throws
      // NoSuchElementException.
      if(!hasNext()) {
        throw new NoSuchElementException();
      }
      // A new SimpleDateFormat is built per row because that class keeps mutable parse state.
      final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
      try {
        final String[] row = csvParser.readNext();
        final TableRowData tableRowData = new TableRowData();
        int cellIndex = 0;
        try {
          // Columns are walked in meta data order, each taking its value from its mapped cell, so
          // TableRowData receives values in meta data order whatever the CSV order is.
          for(Column column : columns) {
            final String parsedValue = row[columnMapping[cellIndex]];
            final DataType dataType = DataType.getDataTypeFromSqlType(column.getDataType());
            switch (dataType) {
              case STRING:
                tableRowData.addStringValue(parsedValue);
                break;
              case NUMBER:
                // new BigDecimal accepts forms like 12.50 or 1E3, but an empty cell, grouping
                // separators or surrounding spaces raise NumberFormatException.
                tableRowData.addNumberValue(parsedValue == null ? null : new BigDecimal(parsedValue));
                break;
              case DATE:
                // parse reads from the start of the text and may ignore trailing characters; text
                // it cannot match raises ParseException.
                tableRowData.addDateValue(parsedValue == null ? null : dateFormat.parse(parsedValue));
                break;
              default:
                throw new IllegalArgumentException("Unknown data type provided: " + dataType);
            }
            cellIndex++;
          }
          return tableRowData;
        } catch (NumberFormatException e) {
          throw new BackendException("CSV file (" + csvFile.getAbsolutePath() + ") contains invalid number formats: " + Arrays.toString(row) + " at cell index " + cellIndex, e);
        } catch (ParseException e) {
          throw new BackendException("CSV file (" + csvFile.getAbsolutePath() + ") contains invalid date formats: " + Arrays.toString(row) + " at cell index " + cellIndex, e);
        }
      } catch (IOException e) {
        throw new BackendException("Unable to continue parsing of CVS file: " + csvFile.getAbsolutePath(), e);
      }
    }

    /* ********************************************************************* */

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public synchronized void remove() {
      throw new UnsupportedOperationException("This iterator does not support the optional remove method");
    }

    /* ********************************************************************* */

    @Override
    protected void finalize() throws Throwable {
      super.finalize();
      if(csvParser != null) {
        try {
          csvParser.close();
        } catch (Exception ignore) {
        }
      }
    }

  }

}
