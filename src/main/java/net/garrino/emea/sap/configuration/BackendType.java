package net.garrino.emea.sap.configuration;

import net.garrino.emea.sap.business.BackendAdapter;
import net.garrino.emea.sap.business.CsvBackendAdapter;
import net.garrino.emea.sap.business.SapBackendAdapter;
import net.garrino.emea.sap.business.SimulationBackendAdapter;

/**
 * The backend type.
 * 
 * 
 */
public enum BackendType {
	
	/**
	 * Simulation backend.
	 */
	SIMULATION(SimulationBackendAdapter.class),

	/**
	 * CSV backend.
	 */
	CSV(CsvBackendAdapter.class),
	
	/**
	 * SAP backend.
	 */
	SAP(SapBackendAdapter.class);
	
	
	/**
	 * The class to create the instances.
	 */
	private final Class<? extends BackendAdapter> backendAdapterClass;

	/**
	 * Constructor
	 * 
	 * @param backendAdapterClass the adapter class to instantiate
	 */
	BackendType(Class<? extends BackendAdapter> backendAdapterClass) {
		// Each constant keeps its adapter class, which is instantiated on demand.
		this.backendAdapterClass = backendAdapterClass;
	}
	
	/**
	 * Creates an instance of the adapter.
	 * 
	 */
	public BackendAdapter createBackendAdapter()
	throws InstantiationException, IllegalAccessException {
		// A new adapter is created on every call, through the class's accessible no-argument
		// constructor. For SIMULATION this reads backend.properties. Reflection failures reach the
		// caller as checked exceptions.
		return backendAdapterClass.newInstance();
	}
}
