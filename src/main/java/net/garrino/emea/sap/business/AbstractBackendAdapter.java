/*
 * Holds the job and table meta data that backend adapters share. Both setters reject null with a
 * NullPointerException and are final, so subclasses read the protected fields instead of
 * overriding how they are stored.
 */
package net.garrino.emea.sap.business;

import net.garrino.emea.sap.persistence.metadata.Table;
import net.garrino.emea.sap.pojo.Job;

public abstract class AbstractBackendAdapter implements BackendAdapter {

  protected Job job;
  protected Table tableMetaData;

  @Override
  public final void setJob(final Job job) {
    if(job == null) {
      throw new NullPointerException("Job must not be null");
    }
    this.job = job;
  }

  @Override
  public final void setTableMetaData(final Table table) {
    if(table == null) {
      throw new NullPointerException("Table meta data must not be null");
    }
    this.tableMetaData = table;
  }

}
