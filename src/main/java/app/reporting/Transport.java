package app.reporting;

import java.net.ConnectException;
import java.util.Map;
import java.util.UUID;

import e4.SendContext;
import app.event.EventKind;
import m3.ConfigException;

/**
 * Sends events and fetches keys and config from the server; every send returns true on success.
 */
public interface Transport {
    /**
     * Sends a message.
     *
     * @return send result
     */
    boolean sendMessage(String url, String sessionId, int encryptedSettings,
                        EventKind eventKind, UUID correlationId, String integrationId,
                        SendContext context, String key);

    /**
     * Sends a record.
     *
     * @return send result
     */
    boolean sendRecord(byte[] encryptedPayload, String sessionId, int microFeeNumber,
                       UUID correlationId, SendContext sendContext, String encryptedAesAndGmc);


    /**
     * Sends a payload.
     *
     * @return send result
     */
    boolean sendBytes(byte[] payload,
                      String sessionId,
                      int microFeeNumber,
                      String integrationPluginHash,
                      UUID correlationId,
                      SendContext sendContext,
                      String encryptionParam);

    /**
     * Sends an encrypted payload.
     *
     * @return send result
     */
    boolean sendEncrypted(byte[] encryptedPayload,
                      String sessionId, int settings, EventKind kind, String integrationId,
                      UUID correlationId, String route,
                      SendContext sendContext, String encryptionParam, boolean isAzurStorage);

    /**
     * Sends a batch of events.
     *
     * @return send result
     */
    boolean sendBatch(byte[] encodedBatch,
                      String sessionId,
                      int microFeeNumber,
                      String integrationId,
                      int settings,
                      SendContext sendContext,
                      String encryptionParam, boolean isAzurite);

    /**
     * Fetches the public key for this session.
     *
     * @return the server response holding the public key
     * @throws ConnectException if connection failed
     */
    String fetchPublicKey() throws ConnectException, ConfigException;

    /**
     * Fetches config from the server.
     *
     * @param headers request headers, may be null
     * @return config string
     * @throws ConnectException if connection failed
     */
    String fetchConfig(Map<String, String> headers) throws ConnectException, ConfigException;
}
