/*
 * Nests the key exchange data under key.exchange inside an access point command's JSON and reads
 * it back in init.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command with the network or backbone key exchange data of an access point.
 */
public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO {

    private static final String KEY_EXCHANGE = "key.exchange";

    /**
     * The same instance is refilled by each call to init.
     */
    private final AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A message without key.exchange reads an empty object, so the encrypted key becomes null.
        this.networkKeyExchangeDTO.init(json.getJsonObject(KEY_EXCHANGE, new JsonObject()));
    }

    public AccessPointNetworkKeyExchangeDTO getNetworkKeyExchangeDTO() {
        return this.networkKeyExchangeDTO;
    }

    @Override
    public JsonObject toJson() {
        // The key data is written as a nested object, which init reads back.
        return super.toJson().put(KEY_EXCHANGE, this.networkKeyExchangeDTO.toJson());
    }
}
