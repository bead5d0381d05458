/*
 * Lists the persistence commands and binds each to a supplier of the DTO class that carries its
 * arguments. Since toJson writes the constant's name, a receiver can take "command.type" from the
 * JSON, find the constant with valueOf, get a fresh DTO from getCommandDTO and init it with that
 * same JSON. Renaming a constant therefore changes the text that is sent on the event bus.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import java.util.function.Supplier;

/**
 * The persistence commands, each with the DTO that carries its arguments.
 */
public enum PersistenceCommandType {
    PERSISTENCE_COMMAND_ADD_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_DELETE_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES(PersistenceAccessPointCommandDTO::new),
    /**
     * Loading all access points, like saving the blacklist and loading all devices, takes no
     * argument but its type, so it uses the base DTO.
     */
    PERSISTENCE_COMMAND_LOAD_ACESS_POINTS(PersistenceBaseCommandDTO::new),
    PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA(PersistenceAccessPointCommandDTO::new),
    /**
     * The two save commands for key exchange data use their own DTO, while the three load commands
     * above use the access point DTO.
     */
    PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA(PersistenceAccessPointNetworkKeyExchangeCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA(PersistenceAccessPointNetworkKeyExchangeCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_BLACKLIST(PersistenceBaseCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICES(PersistenceBaseCommandDTO::new),
    PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST(PersistenceDeviceCommandDTO::new),
    PERSISTENCE_COMMAND_ADD_DEVICE(PersistenceDeviceCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE(PersistenceDeviceCommandDTO::new),
    PERSISTENCE_COMMAND_DELETE_DEVICE(PersistenceDeviceCommandDTO::new),
    /**
     * The configuration loads need only a device and a channel, and the saves also carry values.
     * Each WITHOUT_OPTIMIZATION variant shares its DTO with its plain counterpart, so the two
     * differ only by type.
     */
    PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION(PersistenceDeviceChannelCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION(PersistenceDeviceChannelCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION(PersistenceDeviceChannelValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION(PersistenceDeviceChannelValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION(PersistenceDeviceChannelValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION(PersistenceDeviceChannelValuesCommandDTO::new),
    /**
     * Link commands name two device channels, and the values DTO below adds the link's
     * configuration.
     */
    PERSISTENCE_COMMAND_ADD_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
    PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK(PersistenceDeviceLinkCommandDTO::new),
    PERSISTENCE_COMMAND_ADD_DEVICE_LINK_WITH_CONFIG(PersistenceDeviceLinkValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_LINK(PersistenceDeviceLinkValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK(PersistenceDeviceLinkValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION(PersistenceDeviceLinkValuesCommandDTO::new);

    private final Supplier<IPersistenceCommandDTO> commandDTO;

    PersistenceCommandType(final Supplier<IPersistenceCommandDTO> commandDTO) {
        this.commandDTO = commandDTO;
    }

    /**
     * @return a new, uninitialised DTO of this command
     */
    public IPersistenceCommandDTO getCommandDTO() {
        // Each call builds a new instance through the constructor reference, so no DTO is shared
        // between commands. The instance has no type until init runs.
        return this.commandDTO.get();
    }
}
