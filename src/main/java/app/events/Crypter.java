package app.events;

/**
 * Interface for encryption and decryption engines.
 */
public interface Crypter {
    byte[] encryptBytes(final byte[] value);

    String encryptString(final String value);

    /**
     * Decrypt a string
     * @return unencrypted string value
     */
    String decryptString(final String value);

    /**
     * Takes a String but returns raw bytes, unlike decryptString.
     */
    byte[] decryptBytes(final String value);

    String encodeBytes(byte[] payload);
}
