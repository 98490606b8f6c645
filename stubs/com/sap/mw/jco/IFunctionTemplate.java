/*
 * Stand-in for SAP's JCo connector (see README): not SAP's code. Against a real SAP system,
 * SAP's own connector jar takes the place of this folder.
 */
package com.sap.mw.jco;

/**
 * The description of a function of the SAP system, from which callable functions are made.
 */
public interface IFunctionTemplate {

    /**
     * @return a new function, with empty parameter lists, ready to be executed.
     */
    JCO.Function getFunction();

}
