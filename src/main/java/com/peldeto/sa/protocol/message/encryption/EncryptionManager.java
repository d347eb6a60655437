package com.peldeto.sa.protocol.message.encryption;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * class managing encryption of data
 */
public final class EncryptionManager {

	/** Modulo value for private VIN size */
	private static final byte VIN_MODULO_VALUE = 8;
	/** Size of generated keys */
	private static final short KEY_SIZE = 16;
	/** AES block size */
	private static final short AES_BLOCK_SIZE = 16;
	/** Modulo value for key size */
	private static final short KEY_MODULO_VALUE = 10;
	/** Index in KEYS array of key used for generating encryption key */
	private static final int IDX_ENCRYPTION_KEY = 17;
	/** Index in KEYS array of key used for generating challenge key */
	private static final int IDX_CHALLENGE_KEY = 65;
	/** Reference instance */
	private static EncryptionManager instance = null;
	/** Key material (81 bytes) */
	private static final byte[] KEYS = new byte[81];

	/** VIN */
	private byte[] currentVin = null;
	/** Key for messages */
	private byte[] keyMessage;
	/** Key for challenge */
	private byte[] keyChallenge;
	/** Activation status for encryption feature */
	private boolean isEnable = true;

	/**
	 * Get instance
	 * 
	 * @return EncryptionManager
	 */
	public static EncryptionManager getInstance() {
		if (instance == null) {
			instance = new EncryptionManager();
		}
		return instance;
	}

	/** Singleton constructor */
	private EncryptionManager() {
	}

	/**
	 * Get encrypted message
	 * 
	 * @param clearMessage
	 *            Byte array to encrypt
	 * @return Encrypted byte array of given BLOB
	 */
	public byte[] encrypt(byte[] clearMessage) {
		byte[] result = null;
		// Only the size is logged: the clear bytes stay out of the device log.
		Log.i("MY_PEUGEOT_LOG_TRACE", "message to encrypt = " + clearMessage.length + " bytes");

		//Pad up to a multiple of the AES block size (a full block is added when already aligned)
		int spareBytes = clearMessage.length % AES_BLOCK_SIZE;
		int paddingLength = AES_BLOCK_SIZE - spareBytes ;
		byte[] messageWithPadding = new byte[clearMessage.length + paddingLength];
		System.arraycopy(clearMessage, 0, messageWithPadding, 0, clearMessage.length);
		
		// AES encryption if key has been set and encryption enabled
		if (isEnable && currentVin != null) {
			SecretKeySpec skeySpec = new SecretKeySpec(keyMessage, "AES");
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				result = cipher.doFinal(messageWithPadding);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			result = messageWithPadding;
		}
		return result;
	}

	/**
	 * Get decrypted message
	 * 
	 * @param encryptedMessage
	 *            Byte array to decrypt
	 * @return decrypted byte array of given BLOB
	 * @throws EncryptionException
	 *             Thrown if VIN has not been set or decryption fails
	 */
	public byte[] decrypt(byte[] encryptedMessage) throws EncryptionException {

		byte[] result;
		// AES decryption if key has been set and encryption enabled
		if (isEnable) {
			if (currentVin == null) {
				throw new EncryptionException();
			} else {
				SecretKeySpec skeySpec = new SecretKeySpec(keyMessage, "AES");
				try {
					Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, skeySpec);
					result = cipher.doFinal(encryptedMessage);
				} catch (Exception e) {
					throw new EncryptionException();
				}
			}
		} else {
			result = encryptedMessage;
		}
		if (result != null) {
			Log.i("MY_PEUGEOT_LOG_TRACE", "decrypted message = " + result.length + " bytes");
		} else {
			Log.i("MY_PEUGEOT_LOG_TRACE", "No message decrypted");
		}
		return result;

	}

	/**
	 * Challenge encryption method.
	 * 
	 * @param clearChallenge
	 *            Clear challenge
	 * @return Encrypted challenge
	 */
	public byte[] encryptChallenge(byte[] clearChallenge) {
		byte[] result = null;
		// AES encryption if encryption enabled
		if (isEnable) {
			SecretKeySpec skeySpec = new SecretKeySpec(keyChallenge, "AES");
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				result = cipher.doFinal(clearChallenge);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			result = clearChallenge;
		}
		return result;
	}

	/**
	 * Challenge decryption method.
	 *
	 * @param encryptedChallenge
	 *            Encrypted challenge
	 * @return Decrypted challenge
	 */
	public byte[] decryptChallenge(byte[] encryptedChallenge) {
		byte[] result = null;
		// AES decryption if encryption enabled
		if (isEnable) {
			SecretKeySpec skeySpec = new SecretKeySpec(keyChallenge, "AES");
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				result = cipher.doFinal(encryptedChallenge);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			result = encryptedChallenge;
		}
		return result;
	}

	/**
	 * @param newActivationStatus
	 *            New activation status of encryption feature
	 */
	public void setEnable(boolean newActivationStatus) {
		isEnable = newActivationStatus;
	}

	/**
	 * @param vin
	 *            VIN
	 */
	public void generateKeys(byte[] vin) {

		if (vin.length >= KEY_SIZE) {
			currentVin = vin;

			// Generate private key for message
			keyMessage = new byte[KEY_SIZE];
			keyChallenge = new byte[KEY_SIZE];
			for (int i = 0; i < KEY_SIZE; i++) {
				keyMessage[i] = (byte) (vin[AES_BLOCK_SIZE - (i % VIN_MODULO_VALUE)] + vin[AES_BLOCK_SIZE - ((i + 1) % VIN_MODULO_VALUE)]
						% KEY_MODULO_VALUE ^ KEYS[i + IDX_ENCRYPTION_KEY]);
				keyChallenge[i] = (byte) (vin[AES_BLOCK_SIZE - (i % VIN_MODULO_VALUE)] + vin[AES_BLOCK_SIZE - ((i + 1) % VIN_MODULO_VALUE)]
						% KEY_MODULO_VALUE ^ KEYS[i + IDX_CHALLENGE_KEY]);
			}
		}
	}
}
