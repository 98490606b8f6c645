/*
 * Builds one Hibernate SessionFactory when the class is first initialized, using driver, URL, user
 * and password from DatabaseConfiguration, mapping only Job with an Oracle dialect and a c3p0
 * pool. getSessionFactory returns that shared instance. A missing setting or a failed build is
 * logged and rethrown as ExceptionInInitializerError, so the class fails to initialize and no
 * factory is ever handed out.
 */
package net.garrino.emea.sap.persistence;

import net.garrino.emea.sap.configuration.DatabaseConfiguration;
import net.garrino.emea.sap.pojo.Job;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Singleton for Hibernate's {@link SessionFactory}.
 */
public final class HibernateUtility {
	protected static final Logger LOGGER = Logger.getLogger(HibernateUtility.class);
	
	/**
	 * Assigned once in the static block and read afterwards without locking.
	 */
	private static SessionFactory sessionFactory;

	static {
		try {

			DatabaseConfiguration jdbc = DatabaseConfiguration.getInstance();
			
			String jdbcDriver = jdbc.getDriver();
    		// These NullPointerExceptions are caught below and wrapped, so a missing setting
    		// aborts class initialization.
    		if (jdbcDriver == null) {
    			throw new NullPointerException("JDBC driver must not be null in configuration");
    		}
    		LOGGER.info("Using JDBC driver: " + jdbcDriver);
    		
			String jdbcUrl = jdbc.getUrl();
    		if (jdbcUrl == null) {
    			throw new NullPointerException("JDBC url must not be null in configuration");
    		}
    		LOGGER.info("Using JDBC url: " + jdbcUrl);
    		
        	String jdbcUser = jdbc.getUser();
    		if (jdbcUser == null) {
    			throw new NullPointerException("JDBC user must not be null in configuration");
    		}
    		LOGGER.info("Using JDBC user: " + jdbcUser);
    		
        	// The password is checked like the other settings but deliberately not logged.
        	String jdbcPassword = jdbc.getPassword();
    		if (jdbcPassword == null) {
    			throw new NullPointerException("JDBC password must not be null in configuration");
    		}
    		
    		// show_sql and format_sql receive the debug flag as the string "true" or "false".
    		sessionFactory = new Configuration()
			    .addAnnotatedClass(Job.class)
			    .setProperty("hibernate.connection.driver_class", jdbcDriver)
			    .setProperty("hibernate.connection.url", jdbcUrl)
			    .setProperty("hibernate.connection.username", jdbcUser)
			    .setProperty("hibernate.connection.password", jdbcPassword)
			    .setProperty("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect")			    
			    
			    // c3p0 connection pool
			    .setProperty("hibernate.c3p0.min_size", "1")
			    .setProperty("hibernate.c3p0.max_size", "20")
			    .setProperty("hibernate.c3p0.timeout", "1800")
			    .setProperty("hibernate.c3p0.max_statements", "50")
			    
			    .setProperty("hibernate.show_sql", "" + jdbc.isDebug())
			    .setProperty("hibernate.format_sql", "" + jdbc.isDebug())
			    .buildSessionFactory();
		}
		catch (Throwable e) {
			LOGGER.error("Initial SessionFactory creation failed." + e);
			// Rethrowing as ExceptionInInitializerError keeps the original cause and stops the
			// class from loading half-configured.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}

}
