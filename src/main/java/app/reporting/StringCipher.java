/*
 * Declares string encryption and decryption with an iv, optionally tied to a stream id or to a key
 * id and version.
 */
package app.reporting;

public interface StringCipher {
    String encrypt(String toEncrypt, String iv);
    String encryptWithIv(String toEncrypt, String iv, String streamId, boolean fingerprint);
    String encryptWithKey(String toEncrypt, String iv, String keyId, int keyVersion, boolean isReference);
    String decrypt(String raw, String iv);
    String decryptWithKey(String raw, String iv, String keyId, int keyVersion, boolean isEncrypted);
}
