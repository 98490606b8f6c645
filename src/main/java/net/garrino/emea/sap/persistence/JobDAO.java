package net.garrino.emea.sap.persistence;

import java.util.Date;
import java.util.List;

import net.garrino.emea.sap.pojo.Job;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public final class JobDAO {
	protected static final Logger LOGGER = Logger.getLogger(JobDAO.class);
	
	private static JobDAO instance;

	/**
	 * Lazy singleton. Synchronization makes sure concurrent first calls still create only one
	 * instance.
	 */
	public synchronized static JobDAO getInstance() {
		if (instance == null) {
			instance = new JobDAO();
		}
		return instance;
	}

	private JobDAO() {
	}

	/**
	 * Return a list of jobs that are pending. Let Hibernate open a Session to load the data, and close the session once the objects are loaded (even if an exception
	 * is thrown). All objects are detached in this method.
	 * 
	 * @return a list of {@link Job} objects that have a load scheduled before the current time, but which are enabled with an empty
	 *         error message and no start date, ordered by the scheduled date then the order field.
	 */
	@SuppressWarnings ("unchecked")
	public List<Job> loadPendingJobsAndDetach() throws PersistenceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Loading pending jobs");
		}
		// HibernateException is a RuntimeException. The inner catch rolls back and rethrows it
		// first, and this outer catch then wraps it, together with errors from open, begin, commit
		// or rollback, as PersistenceException.
		try {
			Session session = null;
			Transaction tx = null;
			
			try {
				session = HibernateUtility.getSessionFactory().openSession();
				tx = session.beginTransaction();
				
				// Only jobs scheduled strictly before now are selected. The list is fully loaded
				// before commit and close, so the returned objects are detached.
				List<Job> jobs = session.getNamedQuery("job.pendingJobs").setTimestamp("loadScheduled", new Date()).list();
				
				// Commit
				tx.commit();
				return jobs;
			}
			catch (RuntimeException e) {
				// Rollback in case of an error occurred and throw exception
				if (tx != null) {
					tx.rollback();
				}
				throw e;
			}
			finally {
				// Close the session even if an exception is thrown
				if (session != null) {
					try {
						// Close errors are swallowed so they neither replace the returned list nor
						// hide the exception already being thrown.
						session.close();
					}
					catch (HibernateException ex) {
						// Ignore if an error occurs here
					}
				}
			}
		}
		catch (HibernateException e) {
			throw new PersistenceException("Unable to execute persistence operation", e);
		}
	}

	

	/**
	 * Open an own session and update a detached job in the database.
	 * 
	 * @param job the detached job to save in the database.
	 * @throws PersistenceException in case of an exception during the SQL operation.
	 */
	public void updateDetachedJob(Job job) throws PersistenceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Opening a separate session for updating detached job object in database: " + job);
		}
		try {
			Session session = null;
			Transaction tx = null;

			try {
				session = HibernateUtility.getSessionFactory().openSession();
				tx = session.beginTransaction();

				// Update object
				updateDetachedJob(job, session);
				
				// Commit
				tx.commit();
			}

			catch (RuntimeException e) {
				if (tx != null) {
					tx.rollback();
				}
				throw e;
			}
			catch (PersistenceException e) {
				if (tx != null) {
					tx.rollback();
				}
				throw e;
			}
			finally {
				// Close the session even if an exception is thrown
				if (session != null) {
					try {
						session.close();
					}
					catch (HibernateException ex) {
						// Ignore if an error occurs here
					}
				}
			}
		}
		catch (HibernateException e) {
			throw new PersistenceException("Unable to execute persistence operation while opening a separate session", e);
		}
	}

	/**
	 * Update a detached job in the database using the given session.
	 * 
	 * @param job the detached job to save in the database.
	 * @param session the session to use for the update.
	 * @throws NullPointerException in case job or session parameter is null.
	 * @throws PersistenceException in case of an exception during the SQL operation.
	 */
	public void updateDetachedJob(Job job, Session session) throws PersistenceException {
		if (job == null) {
			throw new NullPointerException("Job must not be null");
		}
		if (session == null) {
			throw new NullPointerException("Session must not be null");
		}
		try {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Updating detached job object in database (using session \"" + session + "\"): " + job);
			}

			// Update object
			session.update(job);

		}
		catch (HibernateException e) {
			throw new PersistenceException("Unable to execute persistence operation while updating job in database", e);
		}
	}	
}
