package net.garrino.emea.sap.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV reader that can tell whether another row follows. opencsv does the parsing; a quote char
 * of '\0' means no quoting.
 */
public final class CSVReader implements Closeable {

  private final au.com.bytecode.opencsv.CSVReader reader;

  /** The row read ahead by hasNext(), or null. */
  private String[] nextRow;

  public CSVReader(final Reader reader, final char delimiter, final char quote) {
    this.reader = new au.com.bytecode.opencsv.CSVReader(reader, delimiter, quote);
  }

  /**
   * @return true if another row can be read.
   */
  public boolean hasNext() throws IOException {
    if(nextRow == null) {
      nextRow = reader.readNext();
    }
    return nextRow != null;
  }

  /**
   * @return the next row, or null at the end of the file.
   */
  public String[] readNext() throws IOException {
    final String[] row = hasNext() ? nextRow : null;
    nextRow = null;
    return row;
  }

  /**
   * @return all remaining rows.
   */
  public List<String[]> readAll() throws IOException {
    final List<String[]> rows = new ArrayList<String[]>();
    while(hasNext()) {
      rows.add(readNext());
    }
    return rows;
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }

}
