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
    boolean sendMessage(String url, String sessionId, int eventNumber,
                        EventKind eventKind, UUID correlationId, String integrationId,
                        SendContext context, String storageKey);

    /**
     * Sends a record.
     *
     * @return send result
     */
    boolean sendRecord(byte[] encryptedPayload, String sessionId, int eventNumber,
                       UUID correlationId, SendContext sendContext, String storageKey);


    /**
     * Sends a payload.
     *
     * @return send result
     */
    boolean sendBytes(byte[] payload,
                      String sessionId,
                      int eventNumber,
                      String integrationId,
                      UUID correlationId,
                      SendContext sendContext,
                      String storageKey);

    /**
     * Sends an encrypted payload.
     *
     * @return send result
     */
    boolean sendEncrypted(byte[] encryptedPayload,
                      String sessionId, int eventNumber, EventKind kind, String integrationId,
                      UUID correlationId, String route,
                      SendContext sendContext, String storageKey, boolean isAzurStorage);

    /**
     * Sends a batch of events.
     *
     * @return send result
     */
    boolean sendBatch(byte[] encodedBatch,
                      String sessionId,
                      int eventNumber,
                      String integrationId,
                      int eventCount,
                      SendContext sendContext,
                      String storageKey, boolean isAzurite);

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
