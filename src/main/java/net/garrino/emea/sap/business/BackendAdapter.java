/*
 * Contract for a backend source of table rows: callers set the job and table meta data, iterate
 * over the rows, then close the adapter to release its resources.
 */
package net.garrino.emea.sap.business;

import java.io.Closeable;
import java.util.Iterator;

import net.garrino.emea.sap.persistence.metadata.Table;
import net.garrino.emea.sap.pojo.Job;
import net.garrino.emea.sap.pojo.TableRowData;

public interface BackendAdapter extends Iterable<TableRowData>, Closeable {

  public void setJob(Job job);

  public void setTableMetaData(Table table);

  @Override
  public Iterator<TableRowData> iterator();

}
