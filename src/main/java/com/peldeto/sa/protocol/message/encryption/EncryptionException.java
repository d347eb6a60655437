/*
 * Checked exception with no message or cause, raised when message decryption cannot proceed.
 */
package com.peldeto.sa.protocol.message.encryption;

public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;
}
