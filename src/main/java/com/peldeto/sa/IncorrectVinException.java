package com.peldeto.sa;

/**
 * Exception that is dropped when the client try to access into a secured activity
 * and there relative vin is not exactly the same than the value found into
 * the vehicle
 */
public class IncorrectVinException extends Exception {

	/**
	 * Fixed at 1; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

}
