package net.garrino.emea.sap.pojo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Plain old Java bean to hold a waiting job, stored in the JCO_ROUTE_CARDS database table.
 */
@Entity
@Table (name = "JCO_ROUTE_CARDS")
@NamedQueries(
	@NamedQuery(name = "job.pendingJobs", query = "SELECT job FROM Job job "
	+ "WHERE job.enabled = true AND job.errorMessage IS NULL AND job.loadStarted IS NULL AND job.loadScheduled < :loadScheduled "
	+ "ORDER BY job.loadScheduled, job.order")
)
public class Job implements Serializable, Comparable<Job> {

	private static final long serialVersionUID = 1L;

	// Mapping annotations sit on the getters, so Hibernate reads and writes every column through
	// these accessors. setErrorMessage's normalization therefore also applies to values loaded
	// from the database.
	private Long id;

	private Long rowsLoaded;

	private String tableName;

	private String fileName;

	private String errorMessage;

	private String bapiName;

	private String returnTableName;

	private Integer order;

	private Integer archiveCount;

	private Date loadScheduled;

	private Date loadStarted;

	private Date loadFinished;

	private Date customDateParameter;

	private boolean enabled;

	private boolean truncate;

	/**
	 * @return the id
	 */
	@Id
	@Column (name = "JCO_ROUTE_CARD_ID")
	public Long getId() {
		return id;
	}

	/**
	 * @param id sets the id
	 */
	protected void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the archive history count
	 */
	@Column (name = "ARCHIVE_HISTORY")
	public Integer getArchiveCount() {
		return archiveCount;
	}

	/**
	 * @param archiveCount sets the archive history count
	 */
	public void setArchiveCount(Integer archiveCount) {
		this.archiveCount = archiveCount;
	}

	/**
	 * @return the file name
	 */
	@Column (name = "FILE_NAME")
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName sets the file name (might be null)
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * @return the date when the job is scheduled
	 */
	@Column (name = "LOAD_SCHEDULED")
	@Temporal (TemporalType.TIMESTAMP)
	public Date getLoadScheduled() {
		return loadScheduled;
	}

	/**
	 * @param loadScheduled sets the date when the job is scheduled
	 */
	public void setLoadScheduled(Date loadScheduled) {
		this.loadScheduled = loadScheduled;
	}

	/**
	 * @return the order for loading the job
	 */
	@Column (name = "ORDER_NO")
	public Integer getOrder() {
		return order;
	}

	/**
	 * @param order sets the order for loading the job
	 */
	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * @return the name of the table
	 */
	@Column (name = "TABLE_NAME")
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName sets the name of the table (might be null)
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @return true if the job is enabled
	 */
	@Column (name = "ENABLED")
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled indicates it the job is enabled for job extraction
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return true if the destination table should be truncated
	 */
	@Column (name = "TRUNCATE_TABLE")
	public boolean isTruncate() {
		return truncate;
	}

	/**
	 * @param truncate indicates it the destination table should be truncated before fetching RFC data
	 */
	public void setTruncate(boolean truncate) {
		this.truncate = truncate;
	}

	/**
	 * @return the error message
	 */
	@Column (name = "ERROR_MESSAGE")
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage an error message (can be null)
	 */
	public void setErrorMessage(String errorMessage) {
		/*
		 * Remove blank spaces and ensure there is no length problem when saving the error message in the column (being a varchar of 2000 chars)
		 */
		errorMessage = StringUtils.stripToNull(errorMessage);
		this.errorMessage = StringUtils.abbreviate(errorMessage, 2000);
	}

	/**
	 * @return the name of the method to call or table to extract
	 */
	@Column (name = "BAPI_NAME")
	public String getBapiName() {
		return bapiName;
	}

	/**
	 * @param bapiName sets the name of the method to call or table to extract
	 */
	public void setBapiName(String bapiName) {
		this.bapiName = bapiName;
	}

	/**
	 * @return the name of the result table
	 */
	@Column (name = "RESULT_TABLE_NAME")
	public String getReturnTableName() {
		return returnTableName;
	}

	/**
	 * @param returnTableName sets the name of the result table (if bapiName is calling a method) or null
	 */
	public void setReturnTableName(String returnTableName) {
		this.returnTableName = returnTableName;
	}

	/**
	 * @return the custom date parameter
	 */
	@Column (name = "PARAM_S_EXDAT")
	@Temporal (TemporalType.TIMESTAMP)
	public Date getCustomDateParameter() {
		return customDateParameter;
	}

	/**
	 * @param customDateParameter the date to pass as a custom parameter to the bapiName calling a method (or null if no specific parameter)
	 */
	public void setCustomDateParameter(Date customDateParameter) {
		this.customDateParameter = customDateParameter;
	}


	/**
	 * @return the date of finishing the task
	 */
	@Column (name = "LOAD_FINISHED")
	@Temporal (TemporalType.TIMESTAMP)
	public Date getLoadFinished() {
		return loadFinished;
	}

	/**
	 * @param loadFinished the date of finishing the task (if applicable)
	 */
	public void setLoadFinished(Date loadFinished) {
		this.loadFinished = loadFinished;
	}

	/**
	 * @return the date of starting the job
	 */
	@Column (name = "LOAD_STARTED")
	@Temporal (TemporalType.TIMESTAMP)
	public Date getLoadStarted() {
		return loadStarted;
	}

	/**
	 * @param loadStarted the date of starting the job (if applicable)
	 */
	public void setLoadStarted(Date loadStarted) {
		this.loadStarted = loadStarted;
	}

	/**
	 * @return the rows loaded by the task (for information only)
	 */
	@Column (name = "ROWS_LOADED")
	public Long getRowsLoaded() {
		return rowsLoaded;
	}

	/**
	 * @param rowsLoaded the rows loaded to store after execution of the job
	 */
	public void setRowsLoaded(Long rowsLoaded) {
		this.rowsLoaded = rowsLoaded;
	}

	// Derived from tableName and not mapped to any column.
	@Transient
	public boolean isTableJob() {
		return tableName != null;
	}

	@Transient
	public boolean isFileJob() {
		return fileName != null;
	}

	/**
	 * Convenient way to get the name of the job, which is a file name or a table name.
	 * 
	 * @return the name of the job.
	 */
	@Transient
	public String getName() {
		// When both names are set, the table name wins. When neither is set, the result is null.
		return isTableJob() ? tableName : fileName;
	}
	
	@Override
	public int compareTo(Job job) {
		// Sorts by order first, then by every other field, with id last. CompareToBuilder ranks
		// null below non-null, and a null argument throws NullPointerException. This must stay
		// consistent with equals, which compares the same fields.
		return new CompareToBuilder()
			.append(order, job.order)
			.append(enabled, job.enabled)
			.append(truncate, job.truncate)
			.append(loadScheduled, job.loadScheduled)
			.append(tableName, job.tableName)
			.append(fileName, job.fileName)
			.append(archiveCount, job.archiveCount)
			.append(loadStarted, job.loadStarted)
			.append(loadFinished, job.loadFinished)
			.append(rowsLoaded, job.rowsLoaded)
			.append(errorMessage, job.errorMessage)
			.append(bapiName, job.bapiName)
			.append(returnTableName, job.returnTableName)
			.append(customDateParameter, job.customDateParameter)
			.append(id, job.id)
			.toComparison();
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (!(obj instanceof Job)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		
		// Every field takes part, including mutable ones. Any setter call changes equality and the
		// hash, so a Job must not be changed while it sits in a hash-based set or map.
		Job job = (Job) obj;
		return new EqualsBuilder()
		.append(order, job.order)
		.append(enabled, job.enabled)
		.append(truncate, job.truncate)
		.append(loadScheduled, job.loadScheduled)
		.append(tableName, job.tableName)
		.append(fileName, job.fileName)
		.append(archiveCount, job.archiveCount)
		.append(loadStarted, job.loadStarted)
		.append(loadFinished, job.loadFinished)
		.append(rowsLoaded, job.rowsLoaded)
		.append(errorMessage, job.errorMessage)
		.append(bapiName, job.bapiName)
		.append(returnTableName, job.returnTableName)
		.append(customDateParameter, job.customDateParameter)
		.append(id, job.id)
		.isEquals();
	}

	@Override
	public int hashCode() {
		// Must append the same fields as equals. 17 is the builder's starting value and 37 its
		// multiplier; both are odd numbers, as the builder requires.
		return new HashCodeBuilder(17, 37)
		.append(order)
		.append(enabled)
		.append(truncate)
		.append(loadScheduled)
		.append(tableName)
		.append(fileName)
		.append(archiveCount)
		.append(loadStarted)
		.append(loadFinished)
		.append(rowsLoaded)
		.append(errorMessage)
		.append(bapiName)
		.append(returnTableName)
		.append(customDateParameter)
		.append(id)
		.toHashCode();
	}
}
