package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * The key exchange data of an access point: its network (or backbone) key, encrypted.
 */
public class AccessPointNetworkKeyExchangeDTO {

    private static final String ENCRYPTED_NETWORK_KEY = "encrypted.network.key";

    private String encryptedNetworkKey;

    public void init(final JsonObject json) {
        // A missing entry leaves the key null. The same field holds a backbone key when one is
        // exchanged.
        this.encryptedNetworkKey = json.getString(ENCRYPTED_NETWORK_KEY);
    }

    public String getEncryptedNetworkKey() {
        return this.encryptedNetworkKey;
    }

    public JsonObject toJson() {
        return new JsonObject().put(ENCRYPTED_NETWORK_KEY, this.encryptedNetworkKey);
    }
}
