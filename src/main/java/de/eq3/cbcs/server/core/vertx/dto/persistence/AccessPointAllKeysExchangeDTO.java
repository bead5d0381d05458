/*
 * Holds both encrypted keys of an access point and writes them into one JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * The network and the backbone key of an access point, encrypted.
 */
public class AccessPointAllKeysExchangeDTO {

    private String encryptedNetworkKey;

    private String encryptedBackboneKey;

    public void setEncryptedNetworkKey(final String encryptedNetworkKey) {
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    public void setEncryptedBackboneKey(final String encryptedBackboneKey) {
        this.encryptedBackboneKey = encryptedBackboneKey;
    }

    public JsonObject toJson() {
        // Keys that were never set are written as null. The network key uses the same name as
        // AccessPointNetworkKeyExchangeDTO, so that class's init can read the network key from
        // this JSON.
        return new JsonObject().put("encrypted.network.key", this.encryptedNetworkKey)
                .put("encrypted.backbone.key", this.encryptedBackboneKey);
    }
}
