/*
 * Keeps access points, devices and their configuration on disk in a configured directory,
 * answering JSON commands that arrive on the Vert.x event bus address persistence.hmip. handle()
 * turns each message into a typed command DTO and sends it to access point handling, to device
 * handling, or, for the remaining device commands, to link partner handling. Access points and
 * devices are written with one Kryo instance whose default serializers are registered in start(),
 * so start() must run before any command; key exchange data is stored as JSON text instead. Device
 * files are written to a .new file and then rotated into .dev, with the previous copy briefly kept
 * as .old, and every loader reads .dev, or reads .new only when .dev is missing and .old is
 * present. Loaded devices pass through release-version migrations, are saved again when they
 * changed, and are put into Vert.x shared local maps that are looked up by fixed names.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.CurrentDetectionBehavior;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkProfileActionType;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.AbstractPersistency;
import de.eq3.cbcs.server.core.persistence.InvalidChannelIndexException;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceLinkConfiguration;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointAllKeysExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointPersistenceQueryResult;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A verticle for persisting data about the devices (channel properties) with Kryo.
 *
 */
public class KryoPersistenceWorker extends AbstractPersistency implements Handler<Message<JsonObject>> {

	// Private member

	private static final String ACCESS_POINT_CONFIG_FILE_SUFFIX = ".ap";

	/**
	 * Key exchange data has two files per access point: this suffix for the network key data and
	 * the next one for the backbone data; getAccessPointNetworkKeyExchangeFilePath picks between
	 * them with its boolean flag, and removeAccessPointPersistenceFiles deletes both.
	 */
	private static final String ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".apkx";

	private static final String ACCESS_POINT_BACKBONE_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".bbkx";

	private static final String DEVICE_CONFIG_FILE_SUFFIX = ".dev";

	/**
	 * saveDevice never writes the .dev file in place: it writes id.new and renameDeviceFile then
	 * moves the current id.dev to id.old and id.new to id.dev. While that runs, a .new file beside
	 * an .old file and no .dev is the newest complete copy, which is the case the loaders look
	 * for.
	 */
	private static final String DEVICE_CONFIG_FILE_NEW_SUFFIX = ".new";

	private static final String DEVICE_CONFIG_FILE_OLD_SUFFIX = ".old";

	/**
	 * Set once in start() from the "directory" config key. An empty string switches persistence
	 * off: handle() replies empty to every command, and the load methods do nothing. File paths
	 * are built by plain concatenation with the platform separator, not resolved through Path.
	 */
	private String dataDirectory;

	/**
	 * Created in start(); every read and write of access points and devices in this class goes
	 * through it, except the retry in tryGenericMigration, which builds its own Kryo per file.
	 */
	private Kryo kryo;

	private HMIPDeviceSerializer deviceSerializer;

	private HMIPAccessPointSerializer accessPointSerializer;

	/**
	 * The three maps are fetched in start() from Vert.x shared data; the loaders fill the access
	 * point and device maps, and handle() looks entries up there by the id carried in each
	 * command.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	private LocalMap<String, ShareableHMIPDevice> deviceMap;

	private LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;

	/**
	 * Passed by reference to every HMIPDeviceSerializer built here, both the main one and the ones
	 * made for generic migration, so they all work on one map; this class itself never reads or
	 * writes it.
	 */
	private final Map<String, Integer> channelCountChangeDevices = new HashMap<>();

	// Override public member

	@Override
	public void start() throws Exception {

		// The base class starts first; only after that are the consumer, maps, serializers and
		// Kryo set up here.
		super.start();
		logger.debug("start KryoPersistenceWorker");

		// Registers this object as the handler for the address, so every message sent to
		// persistence.hmip ends up in handle().
		this.vertx.eventBus().consumer("persistence.hmip", this);

		// Vert.x local maps with the same name are the same map within one Vert.x instance, which
		// is how these objects are shared beyond this worker.
		this.accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		this.deviceMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		this.deviceTypesMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");

		// The device serializer gets the device type map, the access point map and the shared
		// channel count map; the access point serializer gets the Vert.x instance.
		this.deviceSerializer = new HMIPDeviceSerializer(this.deviceTypesMap, this.accessPointMap,
				this.channelCountChangeDevices, true);
		this.accessPointSerializer = new HMIPAccessPointSerializer(this.vertx);

		// Kryo applies a default serializer to the registered class and its subclasses, so every
		// ShareableHMIPDevice or ShareableHMIPAccessPoint inside a written object graph goes
		// through these two serializers.
		this.kryo = new Kryo();
		this.kryo.addDefaultSerializer(ShareableHMIPDevice.class, this.deviceSerializer);
		this.kryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, this.accessPointSerializer);

		final JsonObject config = this.vertx.getOrCreateContext().config();

		// A missing key yields the empty string, which turns persistence off as described for the
		// field.
		this.dataDirectory = config.getString("directory", "");

		// A failure to create the directory is only logged; dataDirectory stays set, so later file
		// operations fail one by one and log their own errors.
		if (!this.dataDirectory.isEmpty()) {
			final Path dataDirectoryPath = Paths.get(this.dataDirectory);

			if (!Files.exists(dataDirectoryPath)) {
				this.logger.debug("Create datalogging directory");
				try {
					Files.createDirectories(dataDirectoryPath);
				} catch (IOException | SecurityException e) {
					this.logger.error("The directory for datalogging could not be created", e);
				}
			} else {
				// An existing path that is not a directory is also only logged, with dataDirectory
				// left unchanged.
				if (!Files.isDirectory(dataDirectoryPath)) {
					this.logger.error("The given datalogging path is not a directory");
				}
			}
		} else {
			// Without a data directory there is nothing to load.
			Condition.fulfilled(this);
		}
	}

	// Interface implementation

	@Override
	public void handle(final Message<JsonObject> message) {

		// Decoding takes two passes: the base DTO reads just enough of the body to learn the
		// command type, the type then supplies an instance of its concrete DTO class, and that
		// instance reads the same body again with all fields. The casts further down depend on
		// this concrete class.
		IPersistenceCommandDTO commandDTO = new PersistenceBaseCommandDTO();
		commandDTO.init(message.body());

		commandDTO = commandDTO.getCommandType().getCommandDTO();

		commandDTO.init(message.body());
		// The trace line is tagged by which kind of id the command carries: a device id, an access
		// point id, or none.
		if (this.logger.isTraceEnabled()) {
			if (commandDTO instanceof PersistenceDeviceCommandDTO) {
				this.logger.trace("DEV {}: Receive persistence command: {}",
						((PersistenceDeviceCommandDTO) commandDTO).getDeviceId(), commandDTO.getCommandType());
			} else if (commandDTO instanceof PersistenceAccessPointCommandDTO) {
				this.logger.trace("AP {}: Receive persistence command: {}",
						((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCommandType());
			} else {

				this.logger.trace("SYSTEM: received persistence command: {}", commandDTO.getCommandType());
			}
		}

		// With persistence off no file is touched, yet a reply is still sent, so callers waiting
		// for an answer are not left hanging; this includes the load commands, which then load
		// nothing.
		if (this.dataDirectory.isEmpty()) {
			this.replyWithEmptyResponseIfNeeded(message);
			return;
		}

		// Any RuntimeException from a command, such as a ClassCastException from a DTO of the
		// wrong kind or a KryoException from a read, is logged and answered with an empty reply.
		try {
			switch (commandDTO.getCommandType()) {
			// ADD falls through to SAVE: both write the access point from the shared map to its
			// .ap file, and ADD then also calls addLocalAdapterDeviceIfNeeded. An access point
			// missing from the map is only logged and the reply is empty.
			case PERSISTENCE_COMMAND_ADD_ACESS_POINT :

			case PERSISTENCE_COMMAND_SAVE_ACESS_POINT :
				final ShareableHMIPAccessPoint accessPoint = this.accessPointMap
						.get(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
				if (accessPoint != null) {
					this.saveAccessPoint(accessPoint);

					if (commandDTO.getCommandType() == PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT) {
						this.addLocalAdapterDeviceIfNeeded();
					}
					this.replyWithEmptyResponseIfNeeded(message);
				} else {
					this.logger.trace("The access point (" + ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId()
							+ ") that should have been persisted does not exist");
					this.logger.debug("(The received command type was " + commandDTO.getCommandType() + ")");
					this.replyWithEmptyResponseIfNeeded(message);
				}
				break;

			// Deletes the .ap file and both key exchange files of the access point; device files
			// are not touched here.
			case PERSISTENCE_COMMAND_DELETE_ACESS_POINT :

				final String accessPointId = ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId();

				this.removeAccessPointPersistenceFiles(accessPointId);
				this.replyWithEmptyResponseIfNeeded(message);
				break;
			// The reply is the JSON from loadAccessPointWithDevices with the command's own JSON
			// merged into it. When the .ap file does not exist that JSON is empty, so the reply
			// holds only the command fields.
			case PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES :

				final JsonObject response = this.loadAccessPointWithDevices(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
				response.mergeIn(commandDTO.toJson());
				this.replyIfNeeded(message, response);
				break;
			// Load commands reply empty once loading has finished; the loaded objects are
			// delivered through the shared maps, not in the reply.
			case PERSISTENCE_COMMAND_LOAD_ACESS_POINTS :
				this.loadAllAccessPoints();
				this.replyWithEmptyResponseIfNeeded(message);
				break;
			case PERSISTENCE_COMMAND_DELETE_DEVICE :
				final Path deviceFile = Paths
				.get(this.getDeviceFilePath(((PersistenceDeviceCommandDTO) commandDTO).getDeviceId()));

				try {
					Files.deleteIfExists(deviceFile);
				}catch(final Exception e){
					this.logger.trace("Could not delete file: " +deviceFile,e);
				}

				this.replyWithEmptyResponseIfNeeded(message);
				break;

			case PERSISTENCE_COMMAND_LOAD_DEVICES :
				this.loadAllDevices();
				this.replyWithEmptyResponseIfNeeded(message);
				break;

			// Both load types share one branch; the flag passed on is true only for the backbone
			// type, which selects the .bbkx file over the .apkx file. A missing file yields an
			// empty DTO in the reply.
			case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA :

			case PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA :

				final AccessPointNetworkKeyExchangeDTO keyExchangeDTO = this.loadNetworkKeyExchangeData(
						((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId(),
						PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA.equals(commandDTO.getCommandType()));
				this.replyIfNeeded(message, keyExchangeDTO.toJson());
				break;

			case PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA :
				final AccessPointAllKeysExchangeDTO allKeyExchangeDTO = this
						.loadAllKeyExchangeData(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
				this.replyIfNeeded(message, allKeyExchangeDTO.toJson());
				break;

			// The access point object is written again first, when it is in the map; the key
			// exchange file is written in any case, even for an access point that is not in the
			// map.
			case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA :

			case PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA :

				final PersistenceAccessPointNetworkKeyExchangeCommandDTO keyExchangeCommandDTO = (PersistenceAccessPointNetworkKeyExchangeCommandDTO) commandDTO;
				final ShareableHMIPAccessPoint keyExchangeAccessPoint = this.accessPointMap
						.get(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());

				if (keyExchangeAccessPoint != null) {
					this.saveAccessPoint(keyExchangeAccessPoint);
				}

				this.saveNetworkKeyExchangeData(keyExchangeCommandDTO.getAccessPointId(),
						keyExchangeCommandDTO.getNetworkKeyExchangeDTO(),
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA.equals(commandDTO.getCommandType()));
				this.replyWithEmptyResponseIfNeeded(message);
				break;

			// saveAccessPointBlackList has an empty body in this class, so this command only
			// produces the reply.
			case PERSISTENCE_COMMAND_SAVE_BLACKLIST :
				this.saveAccessPointBlackList();
				this.replyWithEmptyResponseIfNeeded(message);
				break;

			// This command replies empty without looking at any file.
			case PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST :
				this.replyWithEmptyResponseIfNeeded(message);
				break;

			case PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST :
				this.replyIfNeeded(message, checkAccessPointExistance((PersistenceAccessPointCommandDTO) commandDTO));
				break;
			// Every command type not listed above is treated as a device command: the DTO is cast
			// to PersistenceDeviceCommandDTO and the device must already be in the shared device
			// map.
			default :
				final ShareableHMIPDevice device = this.deviceMap
						.get(((PersistenceDeviceCommandDTO) commandDTO).getDeviceId());
				if (device != null)
					this.handleDeviceSpecificCommand(message, commandDTO, device);
				else {
					this.logger.warn("The device (" + ((PersistenceDeviceCommandDTO) commandDTO).getDeviceId()
							+ ") that should have been persisted does not exist");
					this.logger.debug("(The received command type was " + commandDTO.getCommandType() + ")");
					this.replyWithEmptyResponseIfNeeded(message);
				}

			}
		} catch (final RuntimeException ex) {
			logger.error("Could not do command: " + commandDTO.getCommandType(), ex);
			this.replyWithEmptyResponseIfNeeded(message);
		}
	}

	/**
	 * Gives a three-way answer under the key access.point.persistence.query.result:
	 * IN_PERSISTENCE_PRIMARY when the id has an .ap file; otherwise IN_PERSISTENCE_SECONDARY when
	 * a .dev file for the same id reads back as a device whose inclusion state is neither UNKNOWN
	 * nor TO_BE_EXCLUDED; otherwise NOT_IN_PERSISTENCE. For example, no .ap file and a readable
	 * .dev file in another inclusion state yields SECONDARY. Only the .dev file is checked, not a
	 * .new file.
	 */
	private JsonObject checkAccessPointExistance(final PersistenceAccessPointCommandDTO commandDTO) {
		final JsonObject response = new JsonObject();

		final File accessPointFile = new File( this.getAccessPointFilePath( commandDTO.getAccessPointId() ) );
		if(accessPointFile.exists()){
			response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.IN_PERSISTENCE_PRIMARY);
			return response;
		}

		final File accessPointDeviceFile = new File( this.getDeviceFilePath( commandDTO.getAccessPointId() ) );
		if(!accessPointDeviceFile.exists()){
			response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
			return response;
		}

		VersionendPersistentDevice persistentDevice = null;
		// The stream is closed by try-with-resources; a read or parse error leaves
		// persistentDevice null, which then gives NOT_IN_PERSISTENCE.
		try(InputStream inputStream = new FileInputStream(accessPointDeviceFile)){
			final Input input = new Input(inputStream);
			final Object deserializedObject = kryo.readClassAndObject(input);

			// A file may hold a VersionendPersistentDevice or a plain PersistentDevice; the plain
			// one is wrapped, and any other object leaves persistentDevice null.
			if(deserializedObject instanceof VersionendPersistentDevice) {
				persistentDevice = (VersionendPersistentDevice)deserializedObject;
			}else if (deserializedObject instanceof PersistentDevice) {
				persistentDevice = new VersionendPersistentDevice((PersistentDevice) deserializedObject);
			}

		}
		catch(final IOException | KryoException e){
			// An unreadable file is treated as not persisted
		}

		if(persistentDevice == null){
			response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
			return response;
		}

		final InclusionState inclusionStateOfDevice = persistentDevice.getDevice().getInclusionState();
		if(inclusionStateOfDevice==InclusionState.UNKNOWN || inclusionStateOfDevice==InclusionState.TO_BE_EXCLUDED){
			response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
			return response;
		}

		response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.IN_PERSISTENCE_SECONDARY);
		return response;
	}

	/**
	 * Handles the device commands that need no link partner and passes every other type on to
	 * handleDeviceLinkPartnerSpecificCommand. The device is the live object from the shared map;
	 * each case replies once it has finished.
	 */
	private void handleDeviceSpecificCommand(final Message<JsonObject> message, final IPersistenceCommandDTO commandDTO,
			final ShareableHMIPDevice device) {

		PersistentDevice deviceConfiguration = null;
		switch (commandDTO.getCommandType()) {
		// The stored record is loaded first so its configuration, pending and link data are kept,
		// the device object inside it is swapped for the live one, parameters the description does
		// not define are dropped, and the result is written back through saveDevice. With no
		// stored file, loadSpecificDevice returns a fresh record built around the device.
		case PERSISTENCE_COMMAND_SAVE_DEVICE :

			deviceConfiguration = this.loadSpecificDevice(device);
			deviceConfiguration.setDevice(device);
			this.removeUndefinedConfigurationParameter(deviceConfiguration);
			
			this.saveDevice(deviceConfiguration);
			this.replyWithEmptyResponseIfNeeded(message);
			break;

		// Brings the stored configuration up to the device's channel count. Example: 3 stored
		// channel configurations and a device with 5 channels: the first loop adds missing
		// parameters to channels 0 to 2, the second adds new configurations for channels 3 and 4.
		// With 5 stored and 5 channels the second loop does not run.
		case PERSISTENCE_COMMAND_ADD_DEVICE :

			deviceConfiguration = this.loadSpecificDevice(device);
			for (int i = 0; i < deviceConfiguration.getConfiguration().getConfigurationSize(); i++) {
				deviceConfiguration.getConfiguration().addMissingChannelParameter(device, i);
			}

			if (deviceConfiguration.getConfiguration().getConfigurationSize() < device.getChannelList().size()) {
				for (int i = deviceConfiguration.getConfiguration()
						.getConfigurationSize(); i < device.getChannelList().size(); i++) {
					deviceConfiguration.getConfiguration().addChannelConfiguration(device, i);
				}
			}

			this.updateAndNotifyChannelOperationMode(deviceConfiguration);

			this.saveDevice(deviceConfiguration);
			this.replyWithEmptyResponseIfNeeded(message);

			break;

		// The optimized and "without optimization" variants differ only in the boolean passed on:
		// true here, false in the next case. The same holds for the two pending variants below.
		case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION :
			this.saveDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
					((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), true);

			this.replyWithEmptyResponseIfNeeded(message);
			break;

		case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION :
			this.saveDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
					((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), false);
			this.replyWithEmptyResponseIfNeeded(message);
			break;

		case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION :

			// Persist pending device configuration.
			this.savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
					((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), true);

			this.replyWithEmptyResponseIfNeeded(message);
			break;

		case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION :

			this.savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
					((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), false);

			this.replyWithEmptyResponseIfNeeded(message);
			break;

		// The reply carries the JSON built by the base class for the requested channel.
		case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION :

			final JsonObject outputParameters = this.handleGetDeviceConfigurationCommand(device,
					((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex());
			this.replyIfNeeded(message, outputParameters);
			break;

		case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION :

			final JsonObject pendingParameters = this.handleGetDevicePendingConfigurationCommand(device,
					((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex());
			this.replyIfNeeded(message, pendingParameters);
			break;

		default :
			this.handleDeviceLinkPartnerSpecificCommand(message, commandDTO, device);
			break;
		}
	}

	/**
	 * Every link command shares this prelude: channel index, partner id and partner channel index
	 * are read from the link DTO, the stored record is loaded with the live device set into it,
	 * and the LinkPartner is looked up on the live channel. The remove case uses the raw id and
	 * index, not the looked-up partner.
	 */
	private void handleDeviceLinkPartnerSpecificCommand(final Message<JsonObject> message,
			final IPersistenceCommandDTO commandDTO, final ShareableHMIPDevice device) {
		final int channelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO).getChannelIndex();
		final String linkPartnerID = ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondDeviceId();
		final int linkPartnerChannelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondChannelIndex();

		final PersistentDevice deviceConfiguration = this.loadSpecificDevice(device);
		deviceConfiguration.setDevice(device);

		final LinkPartner linkPartner = device.getChannel(channelIndex).getLinkPartner(linkPartnerID,
				linkPartnerChannelIndex);

		// Handle the link partner specific command.
		switch (commandDTO.getCommandType()) {
		case PERSISTENCE_COMMAND_ADD_DEVICE_LINK :
			this.handleAddDeviceLinkCommand(device, channelIndex, deviceConfiguration, linkPartner);
			this.replyWithEmptyResponseIfNeeded(message);
			break;

		case PERSISTENCE_COMMAND_ADD_DEVICE_LINK_WITH_CONFIG :
			this.handleAddDeviceLinkWithConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
					((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues());
			this.replyWithEmptyResponseIfNeeded(message);
			break;

		case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK :
			this.handleRemoveDeviceLinkCommand(channelIndex, deviceConfiguration, linkPartnerID, linkPartnerChannelIndex);
			this.replyWithEmptyResponseIfNeeded(message);
			break;

		case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK :
			this.handleSaveDeviceLinkConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
					((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues());

			this.replyWithEmptyResponseIfNeeded(message);

			break;

		case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK :
			this.handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
					((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues(), true);
			this.replyWithEmptyResponseIfNeeded(message);
			break;

		case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION :
			this.handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
					((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues(), false);
			this.replyWithEmptyResponseIfNeeded(message);
			break;

		case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK :
			final JsonObject outputParameters = this.handleGetDeviceLinkConfigurationCommand(channelIndex,
					deviceConfiguration, linkPartner);
			this.replyIfNeeded(message, outputParameters);
			break;

		// With no pending link configuration for this partner the reply is empty; otherwise its
		// values are wrapped in a JsonObject and sent.
		case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK :
			final PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration
					.getPendingLinkConfiguration(channelIndex, linkPartner);
			if (pendingLinkConfiguration == null) {
				this.replyWithEmptyResponseIfNeeded(message);
			} else {
				this.replyIfNeeded(message, new JsonObject(pendingLinkConfiguration.getConfigurationValues()));
			}
			break;

		// Any other type still gets an empty reply, so the sender gets an answer.
		default :
			this.logger.trace("Unnown command: " + commandDTO.getCommandType());
			this.replyWithEmptyResponseIfNeeded(message);
			break;
		}

	}

	/**
	 * Writes the whole access point object to id.ap, replacing the earlier content; failures to
	 * create or write the file are only logged. The file is created first because, when
	 * Persistence.AlwaysSync is set, the open options hold only SYNC and so do not include CREATE.
	 */
	private void saveAccessPoint(final ShareableHMIPAccessPoint accessPoint) {
		final Path accessPointConfigFile = Paths
				.get(this.getAccessPointFilePath(accessPoint.getID()));

		if (!accessPointConfigFile.toFile().exists()) {
			try {
				Files.createFile(accessPointConfigFile);
			} catch (final Exception e) {
				this.logger.error(
						"AP " + accessPoint.getID() + ": The config file for the AP could not be created",
						e);
				return;
			}
		}

		// writeClassAndObject stores the class along with the object, which is why every reader
		// here uses readClassAndObject. The flush moves Kryo's buffered bytes into the file stream
		// before try-with-resources closes it.
		try (final OutputStream configFileStream = Files.newOutputStream(accessPointConfigFile, this.createOutputStreamOptions())) {
			final Output output = new Output(configFileStream);
			this.kryo.writeClassAndObject(output, accessPoint);
			output.flush();
		} catch (final IOException e) {
			this.logger.error(
					"AP " + accessPoint.getID() + ": The config file for the AP could not be written",
					e);
			return;
		}
	}

	@Override
	public void loadAllAccessPoints() {
		if (!this.dataDirectory.isEmpty()) {
			final Path dataDirectoryPath = Paths.get(this.dataDirectory);

			try {

				final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);

				for (final Path filePath : directoryStream) {

					final String filename = filePath.getFileName().toString();
					if (filename.endsWith(KryoPersistenceWorker.ACCESS_POINT_CONFIG_FILE_SUFFIX)) {
						try (InputStream inputStream = Files
								.newInputStream(Paths.get(this.dataDirectory + this.getSeparator() + filename))) {

							final Input input = new Input(inputStream);
							final Object deserializedObject = this.kryo.readClassAndObject(input);

							final ShareableHMIPAccessPoint deserializedAccessPoint = (ShareableHMIPAccessPoint) deserializedObject;

							this.accessPointMap.put(deserializedAccessPoint.getID(), deserializedAccessPoint);
							addAccessPointToCompoundInformation( deserializedAccessPoint );
							if (this.logger.isDebugEnabled()) {
								this.logger.debug("Load access point from file: " + deserializedAccessPoint.getID());
							}
						} catch (IOException | KryoException e) {
							this.logger.error("The config file " + filename + " could not be read or parsed", e);
						}
					}
				}
				directoryStream.close();
			} catch (final IOException e) {
				this.logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
			}
		}
	}

	@Override
	public JsonObject loadAccessPointWithDevices(final String accessPointId ) {

		if (!this.dataDirectory.isEmpty()) {
			final Path accessPointConfigFile = Paths.get(this.getAccessPointFilePath(accessPointId));

			if ( !accessPointConfigFile.toFile().exists()) {
				return new JsonObject();
			}

			try (final InputStream inputStream = Files
						.newInputStream(accessPointConfigFile)) {
				final Input input = new Input(inputStream);
				final Object deserializedObject = this.kryo.readClassAndObject(input);

				final ShareableHMIPAccessPoint deserializedAccessPoint = (ShareableHMIPAccessPoint) deserializedObject;

				this.accessPointMap.put(deserializedAccessPoint.getID(), deserializedAccessPoint);
				addAccessPointToCompoundInformation( deserializedAccessPoint );
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("Load access point from file: " + deserializedAccessPoint.getID());
				}
			} catch (IOException | KryoException e) {
				this.logger.error("The config file " + accessPointConfigFile.toAbsolutePath()
				+ " could not be read or parsed", e);
			}

			// The whole directory is scanned and each device is filtered by its access point ID
			// after deserialization, because file names hold only the device id.
			final Path dataDirectoryPath = Paths.get(this.dataDirectory);
			try {
				final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);
				for (final Path filePath : directoryStream) {
					boolean loadFile = false;
					
					// Check if configuration file exists.
					final String filename = filePath.getFileName().toString();
					// Chooses files per device id. Example: the directory holds A.dev, B.new,
					// B.old and C.new. A.dev is loaded; B.new is loaded because B.dev is missing
					// and B.old exists, which is the state in the middle of a renameDeviceFile
					// rotation; C.new is skipped because no C.old exists; .old files are never
					// loaded directly.
					if(filename.endsWith(DEVICE_CONFIG_FILE_SUFFIX)){
						loadFile = true;
					} else if(filename.endsWith(DEVICE_CONFIG_FILE_NEW_SUFFIX)){
						final String configFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_SUFFIX);
						final Path configFile = Paths.get(this.dataDirectory + this.getSeparator() + configFileName);
						
						final String oldConfigFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_OLD_SUFFIX);
						final Path oldConfigFile = Paths.get(this.dataDirectory + this.getSeparator() + oldConfigFileName);
						
						if(!configFile.toFile().exists() && oldConfigFile.toFile().exists()){
							loadFile = true;
						}
					}
					
					if( loadFile ){					
						try (InputStream inputStream = Files
								.newInputStream(Paths.get(this.dataDirectory + this.getSeparator() + filename))) {

							final Input input = new Input(inputStream);
							final Object deserializedObject = this.kryo.readClassAndObject(input);

							ShareableHMIPDevice deserializedDevice = null;

							// Files may hold a bare device or a PersistentDevice wrapping one;
							// anything else is logged at debug level and skipped.
							if(deserializedObject instanceof ShareableHMIPDevice) {
								deserializedDevice = (ShareableHMIPDevice) deserializedObject;
							}
							else if (deserializedObject instanceof PersistentDevice) {
								deserializedDevice = ((PersistentDevice) deserializedObject).getDevice();
							} else {
								if (this.logger.isDebugEnabled()) {
									this.logger.debug("Invalid file content: " + filename);
								}
								continue;
							}

							// Only devices whose access point ID equals the requested one are
							// attached to that access point object and put in the shared device
							// map; the others are read and dropped.
							if (deserializedDevice.getAccessPoint().getID().equals(accessPointId)) {
								deserializedDevice.getAccessPoint().addDevice(deserializedDevice);

								this.deviceMap.put(deserializedDevice.getID(), deserializedDevice);
								if (this.logger.isDebugEnabled()) {
									this.logger.debug("Load device from file: " + deserializedDevice.getID());
								}
							}
						} catch (IOException | KryoException e) {
							this.logger.error("The config file " + filename + " could not be read or parsed", e);
						}
					}					
				}
				directoryStream.close();
			} catch (final IOException e) {
				this.logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
			}
		}

		final JsonObject response = new JsonObject();
		response.put("primaryAccessPointId", accessPointId);
		return response;
	}

	@Override
	public void saveDevice(final PersistentDevice device) {
		if (skipDevicePersisting(device)) {
			return;
		}
		
		// The device of the access point itself is not persisted
		if( device.getDevice() == null || !device.getDevice().getID().equals( device.getDevice().getAccessPoint().getID() ) ){
			final Path deviceConfigFile = Paths
					.get(this.getDeviceNewFilePath(device.getDevice().getID()));
	
			// Created first for the same reason as in saveAccessPoint: with Persistence.AlwaysSync
			// the open options lack CREATE.
			if (!deviceConfigFile.toFile().exists()) {
				try {
					Files.createFile(deviceConfigFile);
				} catch (final Exception e) {
					this.logger.error(
							"AP " + device.getDevice().getAccessPoint().getID() + ": The config file for device "
									+ device.getDevice().getID() + " could not be created",
							e);
					return;
				}
			}
	
			try (final OutputStream configFileStream = Files.newOutputStream(deviceConfigFile,  this.createOutputStreamOptions())) {
				final Output output = new Output(configFileStream);
				this.kryo.writeClassAndObject(output, device);
				output.flush();
	
				// The stream is closed before the rename so every byte is in the .new file before
				// it is moved; a write failure is logged and leaves the .dev file as it was.
				configFileStream.close();
				
				renameDeviceFile(device);
			} catch (final IOException e) {
				this.logger.error("AP " + device.getDevice().getAccessPoint().getID()
						+ ": The config file for device " + device.getDevice().getID() + " could not be written", e);
			}
		}
	}

	/**
	 * Rotates the freshly written id.new into id.dev, with existence checked once at the start.
	 * Example: only A.dev exists and A.new was just written: A.dev is moved to A.old, A.new to
	 * A.dev, and A.old is deleted, leaving only A.dev. On a first save only A.new exists and is
	 * moved straight to A.dev. Each failed step is only logged at debug level.
	 */
	private void renameDeviceFile(final PersistentDevice device) {
		final Path deviceConfigFile = Paths
				.get(this.getDeviceFilePath(device.getDevice().getID()));
		final Path deviceConfigNewFile = Paths
				.get(this.getDeviceNewFilePath(device.getDevice().getID()));
		final Path deviceConfigOldFile = Paths
				.get(this.getDeviceOldFilePath(device.getDevice().getID()));
		
		final boolean normalFileExists = deviceConfigFile.toFile().exists();
		final boolean oldFileExists = deviceConfigOldFile.toFile().exists();
		final boolean newFileExists = deviceConfigNewFile.toFile().exists();
		
		// A leftover .old file from an interrupted earlier commit is removed first so the later
		// move of .dev to .old does not collide with it; without a .dev file it stays, as the
		// loaders read the .new file only beside it.
		if( oldFileExists && normalFileExists ){
			try{
				Files.delete(deviceConfigOldFile);
			} catch(final Exception e){
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("AP {}: The old configuration file from device {} could not be deleted", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}
		}
		
		// Dev and new file are there: rename dev file to old, rename new file to dev
		if( normalFileExists && newFileExists ){
			try{
				// ATOMIC_MOVE makes each rename a single filesystem operation or throws; a thrown
				// exception is caught and logged, and the next step still runs.
				Files.move(deviceConfigFile, deviceConfigOldFile, StandardCopyOption.ATOMIC_MOVE);
			} catch(final Exception e){
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("AP {}: The dev configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}
			
			boolean newFileRenamed = false;
			try{
				Files.move(deviceConfigNewFile, deviceConfigFile, StandardCopyOption.ATOMIC_MOVE);
				newFileRenamed = true;
			} catch(final Exception e){
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("AP {}: The new configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}
			
			// Remove the old file, only once the new file is the dev file: until then the loaders
			// read the new file only beside the old one
			if( newFileRenamed ){
				try{
					Files.delete(deviceConfigOldFile);
				} catch(final Exception e){
					if (this.logger.isDebugEnabled()) {
						this.logger.debug("AP {}: The old configuration file from device {} could not be deleted", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
					}
				}
			}
		}
		// Dev file not found, rename new to dev
		else if( !normalFileExists && newFileExists ){
			try{
				Files.move(deviceConfigNewFile, deviceConfigFile, StandardCopyOption.ATOMIC_MOVE);
			} catch(final Exception e){
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("AP {}: The new configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}
		}
	}

	@Override
	@EnsuresCondition("persistent.data.loaded")
	public void loadAllDevices() {
		if (!this.dataDirectory.isEmpty()) {
			final List<String> kryoParseExceptionDeviceFilenames = new LinkedList<>();
			final Path dataDirectoryPath = Paths.get(this.dataDirectory);
			
			try {
				final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);
				
				for (final Path filePath : directoryStream) {
					boolean loadFile = false;
					
					// Check if configuration file exists.
					final String filename = filePath.getFileName().toString();
					// The same file selection as in loadAccessPointWithDevices: .dev, or .new only
					// when .dev is missing and .old exists.
					if(filename.endsWith(DEVICE_CONFIG_FILE_SUFFIX)){
						loadFile = true;
					} else if(filename.endsWith(DEVICE_CONFIG_FILE_NEW_SUFFIX)){
						final String configFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_SUFFIX);
						final Path configFile = Paths.get(this.dataDirectory + this.getSeparator() + configFileName);
						
						final String oldConfigFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_OLD_SUFFIX);
						final Path oldConfigFile = Paths.get(this.dataDirectory + this.getSeparator() + oldConfigFileName);
						
						if(!configFile.toFile().exists() && oldConfigFile.toFile().exists()){
							loadFile = true;
						}
					}
					
					// A KryoException only queues the file for tryGenericMigration; read errors
					// and InvalidChannelIndexException are logged and the file stays unloaded.
					if( loadFile ){					
						try {
							loadDevice(filename);
						} catch (final KryoException e){
							kryoParseExceptionDeviceFilenames .add(filename);
							if( logger.isInfoEnabled() ){
								this.logger.info("The config file {} could not be parsed. Scheduling file for generic migration.", filename);
							}
						} catch(final IOException | InvalidChannelIndexException e) {
							this.logger.error("The config file " + filename + " could not be read or parsed", e);
						}
					}
				}
				directoryStream.close();
			} catch (final IOException e) {
				this.logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
			}
			
			// Runs after every file has been tried once, so the adapter check sees all devices
			// loaded so far, and before the retry of files that failed to parse.
			addLocalAdapterDeviceIfNeeded();
			tryGenericMigration(kryoParseExceptionDeviceFilenames);
			// Signals the persistent.data.loaded condition declared by @EnsuresCondition; with an
			// empty directory start() fulfils it.
			Condition.fulfilled(this);
		}
	}

	/**
	 * Reads one device file and closes it before doing anything with the content. A plain
	 * PersistentDevice is wrapped, any other object is only logged. The record is then migrated,
	 * and the device is put in the shared map and handed to its access point with the channel 0
	 * configuration; the listener mode and channel operation modes are updated after that.
	 * IOException, InvalidChannelIndexException and KryoException reach the caller.
	 */
	private void loadDevice(final String filename) throws IOException, InvalidChannelIndexException {
		final Object deserializedObject;
		try (final InputStream inputStream = Files
				.newInputStream(Paths.get(this.dataDirectory + this.getSeparator() + filename))) {
			final Input input = new Input(inputStream);
			deserializedObject = this.kryo.readClassAndObject(input);
		}

		VersionendPersistentDevice persistentDevice = null;
		if(deserializedObject instanceof VersionendPersistentDevice) {
			persistentDevice = (VersionendPersistentDevice) deserializedObject;
		} else if (deserializedObject instanceof PersistentDevice) {
			persistentDevice = new VersionendPersistentDevice((PersistentDevice) deserializedObject);
		} else {
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("Invalid file content: " + filename);
			}
		}

		if (persistentDevice != null) {
			// Apply migrations if needed
			this.migrateDeviceIfNeeded(persistentDevice);

			final ShareableHMIPDevice deserializedDevice = persistentDevice.getDevice();
			final ShareableHMIPAccessPoint accessPoint = deserializedDevice.getAccessPoint();

			this.deviceMap.put(deserializedDevice.getID(), deserializedDevice);

			// Throws InvalidChannelIndexException to the caller when the stored configuration has
			// no channel 0.
			final JsonObject deviceConfiguration = persistentDevice.getConfiguration().getConfigurationValues(0);
			accessPoint.addExistingDevice(deserializedDevice, deviceConfiguration);

			if (deserializedDevice != null) {
				final IChannel maintenanceChannel = deserializedDevice.getChannel(0);

				if (maintenanceChannel != null) {
					// The listener mode is taken from the stored channel 0 values only when the
					// maintenance channel defines BURST_RX or PERMANENT_FULL_RX; a missing
					// maintenance configuration is logged and loading goes on.
					if (maintenanceChannel.getConfigurationParameter("BURST_RX") != null
							|| maintenanceChannel.getConfigurationParameter("PERMANENT_FULL_RX") != null) {

						try {
							this.updateListenerModeByParameter(deserializedDevice,
									persistentDevice.getConfiguration().getConfigurationValues(0).getMap(), false);
						} catch (final InvalidChannelIndexException e) {
							this.logger.error(deserializedDevice.getID()
									+ " could not update listener mode, maintenance channel configuration not found",
									e);
						}
					}
				}
			}

			this.updateAndNotifyChannelOperationMode(persistentDevice);

			if (this.logger.isDebugEnabled()) {
				this.logger.debug("Load device from file: " + deserializedDevice.getID());
			}
		}
	}

	/**
	 * Retries each file that failed with a KryoException, one by one. A file that reads through
	 * cleanly with the analyzing serializer is left unloaded; one that throws a KryoException
	 * there is loaded again through loadDevice, with success logged at info level. The first file
	 * that still fails ends the whole pass.
	 */
	private void tryGenericMigration(final List<String> kryoParseExceptionDeviceFilenames) {		
		for(final String filename : kryoParseExceptionDeviceFilenames){
			// Separate Kryo instance with a device serializer in analyze mode
			final Kryo localKryo = new Kryo();
			final HMIPDeviceSerializer localDeviceSerializer = new HMIPDeviceSerializer(this.deviceTypesMap, this.accessPointMap, channelCountChangeDevices, true);
			localDeviceSerializer.setAnalyzeMode(true);
			localKryo.addDefaultSerializer(ShareableHMIPDevice.class, localDeviceSerializer);
			localKryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, accessPointSerializer);

			// The stream is opened inside the try, so it is closed by hand in finally, with errors
			// on close ignored.
			InputStream inputStream = null;
			try{				
				inputStream = Files.newInputStream(Paths.get(this.dataDirectory + this.getSeparator() + filename));
				
				final Input input = new Input(inputStream);
				localKryo.readClassAndObject(input);
				
				// No exception: the device is not loaded
				
			} catch (final KryoException e) {
				try{
					// Trying to load as usual
					this.loadDevice(filename);
					
					if( this.logger.isInfoEnabled() ){
						this.logger.info("Generic migration completed successfully for config {}.", filename);
					}
				} catch (final Exception migrationException) {
					this.logger.error("The config file " + filename + " could finally not be read or parsed", e);
					
					// Stop processing the remaining files
					return;
				}
			} catch (final IOException e) {
				this.logger.error("The config file " + filename + " could not be read or parsed", e);
			} catch (final Exception e) {
				// Catch all other exceptions which could be dangerous
				this.logger.error("Caught exception while parsing " + filename, e);
			} finally {
				if( inputStream != null){
					try{
						inputStream.close();
					} catch (final Exception e) {
						// Ignore this exception
					} 
				}
			}
		}
	}

	/**
	 * Applies release-version steps in rising order, each guarded by "version below N", and saves
	 * once at the end if anything changed. Versions 4, 5, 10 and 11 are raised for every device,
	 * so a device at version 3 ends at 11, or at 13 when its channel 5 matches the last step.
	 * Because those raises always happen, a step with a lower version that did not match or failed
	 * is not tried again on a later load. Any exception escaping a step is logged and nothing is
	 * saved.
	 */
	private void migrateDeviceIfNeeded(final VersionendPersistentDevice persistentDevice) {
		boolean saveNeeded = false;

		try {
			// Release version 1 migration: set LOW_BAT_LIMIT of the maintenance channel to its default value
			// in the pending configuration.
			final int releaseVersion1 = 1;
			if (persistentDevice.getReleaseVersion() < releaseVersion1) {				
				// Each step is restricted by the manufacturer code and a list of type ids,
				// compared directly against the device type.
				final boolean needsMigratingForThisRelease = persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
						&& (persistentDevice.getDevice().getDeviceType().getId() == 258
								|| persistentDevice.getDevice().getDeviceType().getId() == 286
								|| persistentDevice.getDevice().getDeviceType().getId() == 266
								|| persistentDevice.getDevice().getDeviceType().getId() == 293
								|| persistentDevice.getDevice().getDeviceType().getId() == 294);
				
				if (needsMigratingForThisRelease) {
					try {
						// Get default value from device description first channel
						final Object defaultValue = persistentDevice.getDevice().getDeviceDescription()
								.getChannelDescriptionList().get(0).getChannelTypeDescription()
								.getConfigurationDescription().getParameter("LOW_BAT_LIMIT").getDefaultValue();

						// The version is raised and a save requested even when the record has no
						// pending channel 0 values; the pending value and the pending flag are set
						// only when those values exist.
						if (persistentDevice.getPendingConfiguration() != null
								&& persistentDevice.getPendingConfiguration().getConfigurationValues(0) != null) {

							final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);
							configPending.put("LOW_BAT_LIMIT", defaultValue);
							persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());

							// Set pending config dirty
							persistentDevice.getDevice().setDeviceConfigPending(true);
						}

						// Set Release version
						persistentDevice.setReleaseVersion(releaseVersion1);
						saveNeeded = true;

					} catch (final Exception e) {
						this.logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
					}
				}
			}
			
			// Release version 2 migration: remove BURST_RX from the maintenance channel configuration.
			final int releaseVersion2 = 2;
			// BURST_RX is removed from both the stored and the pending channel 0 values, each
			// written back with setConfigurationValues.
			if (persistentDevice.getReleaseVersion() < releaseVersion2) {				
				final boolean needsMigratingForThisRelease = persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
						&& (persistentDevice.getDevice().getDeviceType().getId() == 320
								|| persistentDevice.getDevice().getDeviceType().getId() == 267
								|| persistentDevice.getDevice().getDeviceType().getId() == 297
								|| persistentDevice.getDevice().getDeviceType().getId() == 312
								|| persistentDevice.getDevice().getDeviceType().getId() == 313
								|| persistentDevice.getDevice().getDeviceType().getId() == 282
								|| persistentDevice.getDevice().getDeviceType().getId() == 281);
				
				if (needsMigratingForThisRelease) {
					try {
						// Remove this parameter from the channel 0 configuration
						JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(0);
						config .remove( "BURST_RX" );
						persistentDevice.getConfiguration().setConfigurationValues(0, config.getMap());
	
						// And from pending configuration
						final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);
						configPending .remove( "BURST_RX" );
						persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());

						// Set Release version
						persistentDevice.setReleaseVersion(releaseVersion2);
						saveNeeded = true;

					} catch( final InvalidChannelIndexException e ){
						this.logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
					}
				}
			}
			
			// Release version 3 migration: remove CURRENTDETECTION_BEHAVIOR from channel 4-6.
			// On channel 3 the value CURRENTDETECTION_BEHAVIOR.CURRENTDETECTION_ACTIVE is set.
			final int releaseVersion3 = 3;
			// This step sets neither saveNeeded nor the version; both follow from the version 4
			// and 5 steps, which always run for a device below version 3.
			if (persistentDevice.getReleaseVersion() < releaseVersion3) {				
				final boolean needsMigratingForThisRelease = persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
						&& (persistentDevice.getDevice().getDeviceType().getId() == 355
								|| persistentDevice.getDevice().getDeviceType().getId() == 288);
				
				if (needsMigratingForThisRelease) {
					try {
						// Remove this parameter from the channel 4-6 configuration
						for( int i=4; i<=6; i++ ){
							JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(i);
							config .remove( "CURRENTDETECTION_BEHAVIOR" );
							persistentDevice.getConfiguration().setConfigurationValues(i, config.getMap());
	
							// And from pending configuration
							final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(i);
							configPending .remove( "CURRENTDETECTION_BEHAVIOR" );
							persistentDevice.getPendingConfiguration().setConfigurationValues(i, configPending.getMap());
						}
						
						// Set CURRENTDETECTION_BEHAVIOR.CURRENTDETECTION_ACTIVE on channel 3
						JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(3);
						config.put("CURRENTDETECTION_BEHAVIOR", CurrentDetectionBehavior.CURRENTDETECTION_ACTIVE.name());					
						persistentDevice.getConfiguration().setConfigurationValues(3, config.getMap());

					} catch( final InvalidChannelIndexException e ){
						this.logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
					}
				}
			}
			
			final int releaseVersion4 = 4;
			// Version 4 holds three independent sub-steps; the version is raised at the end
			// whether or not any of them matched, and saveNeeded is set only by the sub-steps that
			// changed something.
			if (persistentDevice.getReleaseVersion() < releaseVersion4) {
				
				// Release version 4 migration: 
				// channel 1 to n: LED_DISABLE_CHANNELSTATE is removed
				{
					final boolean needsMigratingForThisRelease = persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
							&& (persistentDevice.getDevice().getDeviceType().getId() == 342
									|| persistentDevice.getDevice().getDeviceType().getId() == 343
									|| persistentDevice.getDevice().getDeviceType().getId() == 348);
					
					if (needsMigratingForThisRelease) {
						try {
							// Remove this parameter from the channel 1 to n configuration
							for(int i = 1; i < persistentDevice.getDevice().getChannelList().size(); i++){
								JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(i);
								if( config.containsKey( "LED_DISABLE_CHANNELSTATE" ) ){
									config.remove( "LED_DISABLE_CHANNELSTATE" );
									persistentDevice.getConfiguration().setConfigurationValues(i, config.getMap());								
		
									// And from pending configuration
									final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(i);
									configPending .remove( "LED_DISABLE_CHANNELSTATE" );
									persistentDevice.getPendingConfiguration().setConfigurationValues(i, configPending.getMap());
		
									logger.info("MIGRATION: Device {} remove LED_DISABLE_CHANNELSTATE on channel {}", persistentDevice.getDevice().getID(), i);									
									saveNeeded = true;
								}
							}
		
						} catch (final InvalidChannelIndexException e) {
							this.logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
						}
					}
				}
				
				// Release version 4 migration: 
				// Add parameter LONGITUDE and LATITUDE to channel 0 configuration
				{
					final boolean needsMigratingForThisRelease = persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
							&& persistentDevice.getDevice().getDeviceType().getId() == 320;
					
					if (needsMigratingForThisRelease) {
						try {
							// Add LONGITUDE and LATITUDE as fixed parameter to the maintenance channel
							JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(0);
							// A missing LONGITUDE marks a configuration that still needs both
							// values; both defaults come from the channel 0 configuration
							// description.
							if( !config.containsKey( "LONGITUDE" ) ){
								final ConfigurationDescription maintenanceConfigurationDescription = persistentDevice.getDevice().getDeviceDescription()
										.getChannelDescriptionList().get(0).getChannelTypeDescription()
										.getConfigurationDescription();
								config.put("LONGITUDE", maintenanceConfigurationDescription.getParameter("LONGITUDE").getDefaultValue());
								config.put("LATITUDE", maintenanceConfigurationDescription.getParameter("LATITUDE").getDefaultValue());	
								persistentDevice.getConfiguration().setConfigurationValues(0, config.getMap());								
	
								logger.info("MIGRATION: Device {} add LONGITUDE and LATITUDE on MAINTENANCE channel", persistentDevice.getDevice().getID());									
								saveNeeded = true;
							}
		
						} catch (final InvalidChannelIndexException e) {
							this.logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
						}
					}
				}
				
				// Virtual remote control migration: 
				{
					// If virtual remote control legacy mode is active, central links of sender channels are moved to the reserved channel index.
					if( ServiceProperties.getBool("Legacy.VirtualRemoteControl.Enabled", false ) ){
						// Property defaults: reserved index 63, channel range 0 to 50. The loop
						// also stops at the device's channel count, and channels without a type
						// description are skipped.
						final int reportValueIndex = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.Reserverd", 63);
						final int firstVrcChannelIndex = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.First", 0);
						final int lastVrcChannelIndex = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.Last", 50);
						
						// Remove all other central links for VRC and migrate them to the reserved central link
						final ShareableHMIPDevice device = persistentDevice.getDevice();
						boolean updateLinkConfigPending = false;						
						
						for( int i = firstVrcChannelIndex; i <= lastVrcChannelIndex && i < device.getChannelList().size(); i++ ){
							final IChannel channel = device.getChannel( i );
							
							if( channel == null || channel.getChannelDescription() == null || channel.getChannelDescription().getChannelTypeDescription() == null ){
								continue;
							}

							// On sender channels each central link whose channel index differs
							// from the reserved index is marked TO_BE_REMOVED, and a replacement
							// partner at the reserved index is built from its id and address.
							// Example: central links at indices 3 and 7: both are marked for
							// removal, a replacement is built for 3 and then for 7, the second is
							// logged as a duplicate, and only the replacement built from 7 is
							// added to the channel.
							if( LinkRole.SENDER.equals( channel.getChannelDescription().getChannelTypeDescription().getLinkRole() )){								
								// Remove all existing central links
								
								LinkPartner reportValueUsageLinkPartner = null;
								for( LinkPartner linkPartner : channel.getLinkPartners() ){
									if( !linkPartner.isCentralDeviceLink() ){
										continue;
									}
									
									if( linkPartner.getChannelIndex() != reportValueIndex ){
										// Delete all link partner except central partner which should be used
										updateLinkConfigPending = true;
										linkPartner.setState( LinkState.TO_BE_REMOVED );
										
										if( reportValueUsageLinkPartner != null ){
											logger.info("MIGRATION: Device {} remove duplicated central link {}:{}", device.getID(), linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex() );
										} else {
											logger.info("MIGRATION: Device {} migrate central link {}:{} to {}:{}", device.getID(), linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex(), linkPartner.getLinkPartnerID(), reportValueIndex);											
										}
										
										// And add a new one for report-value-usage central link
										reportValueUsageLinkPartner = new LinkPartner(linkPartner.getLinkPartnerID(), reportValueIndex, linkPartner.getAddress());
										reportValueUsageLinkPartner.setState(LinkState.TO_BE_ADDED);
									}
								}
								
								// The replacement is added only after the loop over the channel's
								// partners has finished.
								if( reportValueUsageLinkPartner != null ){
									// Add pending central link partner to report value usage
									channel.addLinkPartner(reportValueUsageLinkPartner);
								}
							}
						}
						
						// The device's link pending state is refreshed once, after every channel
						// has been processed.
						if( updateLinkConfigPending ){
							device.updateLinkConfigPending();
							saveNeeded = true;
						}
					}
				}
				
				persistentDevice.setReleaseVersion(releaseVersion4);
			}
			
			// Release version 5: only the version is raised
			final int releaseVersion5 = 5;
			if (persistentDevice.getReleaseVersion() < releaseVersion5) {
				persistentDevice.setReleaseVersion(releaseVersion5);
				saveNeeded = true;
			}
			
			final int releaseVersion7 = 7;
			// Channel 5 of the matching types gets the description defaults for both thresholds in
			// its pending values, but only when the stored values still equal the two numbers
			// checked below; otherwise nothing changes. The version goes to 7 for matching types
			// either way, unless an exception interrupts the step.
			if (persistentDevice.getReleaseVersion() < releaseVersion7) {
				
				// Release version 7: 
				// channel 5 gets a specific pending config for COND_TX_THRESHOLD_HI/LO.
				{
					final boolean needsMigratingForThisRelease = persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
							&& (persistentDevice.getDevice().getDeviceType().getId() == 350
									|| persistentDevice.getDevice().getDeviceType().getId() == 351
									|| persistentDevice.getDevice().getDeviceType().getId() == 352);
					
					if (needsMigratingForThisRelease) {
						try {
							// Change COND_TX_THRESHOLD_HI/LO on channel 5 to the defaults of the device description
							final int channelIndex = 5;
							final Object defaultValueHi = persistentDevice.getDevice().getDeviceDescription()
									.getChannelDescriptionList().get(channelIndex).getChannelTypeDescription()
									.getConfigurationDescription().getParameter("COND_TX_THRESHOLD_HI").getDefaultValue();
							final Object defaultValueLo = persistentDevice.getDevice().getDeviceDescription()
									.getChannelDescriptionList().get(channelIndex).getChannelTypeDescription()
									.getConfigurationDescription().getParameter("COND_TX_THRESHOLD_LO").getDefaultValue();
		
							if (persistentDevice.getPendingConfiguration() != null
									&& persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex) != null
									&& persistentDevice.getConfiguration() != null
									&& persistentDevice.getConfiguration().getConfigurationValues(channelIndex) != null) {
								final JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(channelIndex);
								final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex);
								final Object currentValueHi = config.getValue("COND_TX_THRESHOLD_HI");
								final Object currentValueLo = config.getValue("COND_TX_THRESHOLD_LO");
								
								// Only when the thresholds still hold 271.0 and 10.0,
								// set the defaults from the description on the pending config
								if( ((Number)currentValueHi).doubleValue() == 271.0D &&  ((Number)currentValueLo).doubleValue() == 10D ){
									configPending.put("COND_TX_THRESHOLD_HI", defaultValueHi);
									configPending.put("COND_TX_THRESHOLD_LO", defaultValueLo);
									persistentDevice.getPendingConfiguration().setConfigurationValues(channelIndex, configPending.getMap());
		
									// Set pending config dirty
									persistentDevice.getDevice().setDeviceConfigPending(true);
								}
							}
		
							// Set Release version
							persistentDevice.setReleaseVersion(releaseVersion7);
							saveNeeded = true;
		
						} catch (final Exception e) {
							this.logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
						}
					}
				}
			}
			
			final int releaseVersion8 = 8;
			// Looks at the links on channel 4 that point to the same device's channels 1 or 2 and
			// are not TO_BE_REMOVED. When the stored link has LONG_PROFILE_ACTION_TYPE set to the
			// toggle-last-direction value, the pending link gets the jump value and the partner
			// state is promoted: TO_BE_ADDED and TO_BE_ADDED_AND_CONFIGURED become
			// TO_BE_ADDED_AND_CONFIGURED, every other state becomes TO_BE_CONFIGURED.
			if (persistentDevice.getReleaseVersion() < releaseVersion8) {				
				final boolean needsMigratingForThisRelease = persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
						&& (persistentDevice.getDevice().getDeviceType().getId() == 332
								|| persistentDevice.getDevice().getDeviceType().getId() == 333
								|| persistentDevice.getDevice().getDeviceType().getId() == 323
								|| persistentDevice.getDevice().getDeviceType().getId() == 324);
				
				if (needsMigratingForThisRelease) {
					try {
						final ShareableHMIPDevice device = persistentDevice.getDevice();
						final int targetChannelIndex = 4;
						for(final LinkPartner linkPartner : device.getChannel( targetChannelIndex ).getLinkPartners()){
							if( linkPartner.getState() == LinkState.TO_BE_REMOVED || !device.getID().equals(linkPartner.getLinkPartnerID()) 
									|| (linkPartner.getChannelIndex() != 1 && linkPartner.getChannelIndex() != 2) ) {
								continue;
							}

							// Replace this parameter in the channel 4 link configuration
							PersistentDeviceLinkConfiguration linkConfiguration = persistentDevice.getLinkConfiguration(targetChannelIndex, linkPartner);
							final PersistentDeviceLinkConfiguration pendingLinkConfiguration = persistentDevice.getPendingLinkConfiguration(targetChannelIndex, linkPartner);
														
							if( !linkConfiguration.getConfigurationValues().get("LONG_PROFILE_ACTION_TYPE").equals(LinkProfileActionType.PROFILE_ACTION_TYPE_TOGGLE_DRIVE_LAST_DIR.name()) ){
								continue;
							}
							
							// Long press toggling the last drive direction is changed to jump
							pendingLinkConfiguration.getConfigurationValues().put("LONG_PROFILE_ACTION_TYPE", LinkProfileActionType.PROFILE_ACTION_TYPE_JUMP.name()  );
							
							// Keeping the "added" part of the state means a link that was never
							// sent to the device is still added, now with its configuration.
							if( linkPartner.getState() == LinkState.TO_BE_ADDED || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED){
								linkPartner.setState( LinkState.TO_BE_ADDED_AND_CONFIGURED );
							}else{
								linkPartner.setState( LinkState.TO_BE_CONFIGURED );
							}
							
							device.updateLinkConfigPending();
						}
											
						// Set Release version
						persistentDevice.setReleaseVersion(releaseVersion8);
						saveNeeded = true;

					} catch (final Exception e){
						this.logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
					}
				}
			}
			
			// Release version 10 migration: 
			final int releaseVersion10 = 10;
			// Each helper returns whether it changed something and |= collects those results; the
			// version and saveNeeded are then set regardless.
			if( persistentDevice.getReleaseVersion() < releaseVersion10 ){
				
				// Remove DUTYCYCLE_LIMIT from wired devices
				saveNeeded |= removeParamDutyCycleFromWiredDevices(persistentDevice);
			
				// Add parameter OPTIMUM_START_STOP for Bosch TRV if it is missing
				saveNeeded |= addParamOptimumStartStopToBoschTRVIfNeeded(persistentDevice);
				
				// Remove LOGIC_COMBINATION from HD actors if exists
				saveNeeded |= removeParamLogicCombinationFromHDActorsIfNeeded(persistentDevice);
				
				// Update EVENT_RANDOMTIME_VALUE, EVENT_DELAY_UNIT and EVENT_DELAY_VALUE on HD actors with fw version below 65555
				saveNeeded |= updateStatusInfoDelayTimeOfHDActors(persistentDevice);
				
				persistentDevice.setReleaseVersion(releaseVersion10);
				saveNeeded = true;
			}
			
			// Release version 11 migration: 
			final int releaseVersion11 = 11;
			// The delay time update runs again at version 11, so a device passing both steps on
			// one load runs it twice; the second run finds the pending values already set and
			// changes the pending map only where the stored values differ.
			if( persistentDevice.getReleaseVersion() < releaseVersion11 ){
			
				// Enable cyclic info messages on the smoke detector
				saveNeeded |= updateDefaultConfigOfSWD(persistentDevice);
				
				// Update EVENT_RANDOMTIME_VALUE, EVENT_DELAY_UNIT and EVENT_DELAY_VALUE on HD actors with fw version below 65555
				saveNeeded |= updateStatusInfoDelayTimeOfHDActors(persistentDevice);
				
				persistentDevice.setReleaseVersion(releaseVersion11);
				saveNeeded = true;
			}
			
			final int releaseVersion13 = 13;
			// Raised only for the matched devices; this block only saves when TWO_POINT_HYSTERESIS
			// is present.
			if( persistentDevice.getReleaseVersion() < releaseVersion13 
					&& persistentDevice.getDevice() != null 
					&& persistentDevice.getDevice().getChannel(5) != null
					&& persistentDevice.getDevice().getChannel(5).getChannelDescription().getChannelTypeDescription()
								.getChannelType() == ChannelType.HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER
				){
				final JsonObject channel5Config = persistentDevice.getConfiguration().getConfigurationValues(5);
				
				if( channel5Config.getNumber("TWO_POINT_HYSTERESIS") != null ){
					final Map<String, Object> additionalPendingData = new HashMap<>(); 
					additionalPendingData.put("TWO_POINT_HYSTERESIS", channel5Config.getNumber("TWO_POINT_HYSTERESIS"));
					
					persistentDevice.getPendingConfiguration().setConfigurationValues(5, additionalPendingData);				
					persistentDevice.getDevice().setDeviceConfigPending(true);
					saveNeeded = true;
				}
				persistentDevice.setReleaseVersion(releaseVersion13);
			}
			
			// These two cleanups run on every load, whatever the version, and a change from either
			// one also triggers the save.
			saveNeeded |= removeUndefinedConfigurationParameter(persistentDevice);
			
			saveNeeded |= cleanupAndUpdateLinkConfigurationParameter(persistentDevice);
			
			// The save goes through saveDevice and its .new/.dev rotation, so the migrated record
			// is what the next load reads.
			if (saveNeeded) {
				this.saveDevice(persistentDevice);
			}
		} catch (final Exception e) {
			this.logger.error("Caught exception while migrating device " + persistentDevice.getDevice().getID(), e);
		}
	}
	
	/**
	 * Applies only to device type id 353, without a manufacturer check. Example: stored channel 0
	 * holds CYCLIC_INFO_MSG 0 and CYCLIC_INFO_MSG_DIS 12: the pending values get CYCLIC_INFO_MSG 1
	 * only, are written back, the pending flag is set, and true is returned. With nothing to add,
	 * false is returned and nothing is written.
	 */
	private boolean updateDefaultConfigOfSWD(final PersistentDevice persistentDevice) throws InvalidChannelIndexException, ConversionException {
		final ShareableHMIPDevice device = persistentDevice.getDevice();
		boolean configurationValuesAdded = false;
		
		if (device.getDeviceType().getId() != 353){
			return false;
		}
			
		final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);
					
		final Integer cyclicInfoMsg = persistentDevice.getConfiguration().getConfigurationValues(0).getInteger("CYCLIC_INFO_MSG");
		if (cyclicInfoMsg == 0) {
			configPending.put("CYCLIC_INFO_MSG", 1);
			configurationValuesAdded = true;
		}

		final Integer cyclicInfoMsgDis = persistentDevice.getConfiguration().getConfigurationValues(0).getInteger("CYCLIC_INFO_MSG_DIS");
		// CYCLIC_INFO_MSG_DIS may be absent from the stored values, so it is null-checked before
		// being compared.
		if (cyclicInfoMsgDis != null && cyclicInfoMsgDis == 0) {
			configPending.put("CYCLIC_INFO_MSG_DIS", 30);
			configurationValuesAdded = true;
		}
		
		if (!configurationValuesAdded) {
			return false;
		}

		persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());
		persistentDevice.getDevice().setDeviceConfigPending(true);
		return true;
	}

	/**
	 * Applies only to devices in wired permanent listener mode and returns true for every such
	 * device, whether or not DUTYCYCLE_LIMIT was present.
	 */
	private boolean removeParamDutyCycleFromWiredDevices(final PersistentDevice persistentDevice) throws InvalidChannelIndexException {
		final ShareableHMIPDevice device = persistentDevice.getDevice();
		
		if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_WIRED) {
			return false;
		}
		
		removeConfigParamFromChannel( persistentDevice, 0, "DUTYCYCLE_LIMIT");
		return true;
	}

	/**
	 * Applies to type ids 256 and 327 without a manufacturer check. The default is added only when
	 * the channel 1 description defines OPTIMUM_START_STOP and the stored channel 1 values lack
	 * it; true is returned only in that case.
	 */
	private boolean addParamOptimumStartStopToBoschTRVIfNeeded(final PersistentDevice persistentDevice) throws InvalidChannelIndexException {
		final ShareableHMIPDevice device = persistentDevice.getDevice();
		
		if( device.getDeviceType().getId() != 256 && device.getDeviceType().getId() != 327 ){
			return false;
		}
		
		// Make sure that the device description does have the parameter
		if(device.getDeviceDescription().getChannelDescriptionList().get(1).getChannelTypeDescription().getConfigurationDescription().getParameter("OPTIMUM_START_STOP") == null ){
			return false;
		}
		
		// Do not override if it does exist
		if( persistentDevice.getConfiguration().getConfigurationValues(1).containsKey("OPTIMUM_START_STOP") ){
			return false;
		}
		
		// Add default value to configuration
		final Object defaultOptimumStartStopValue = persistentDevice.getDevice().getDeviceDescription()
				.getChannelDescriptionList().get(1).getChannelTypeDescription()
				.getConfigurationDescription().getParameter("OPTIMUM_START_STOP").getDefaultValue();
		
		// The value is put straight into the JsonObject returned for channel 1, with no
		// setConfigurationValues call afterwards.
		persistentDevice.getConfiguration().getConfigurationValues(1).put("OPTIMUM_START_STOP", defaultOptimumStartStopValue);
		
		return true;
	}
	
	/**
	 * True only for manufacturer code 7 with a type id of at most 11 other than 0 and 2. Example:
	 * ids 1, 5 and 11 give true; 0, 2 and 12 give false; manufacturer code 1 gives false for any
	 * id.
	 */
	private boolean isHDActor( final ShareableHMIPDevice device ){
		if (device.getDeviceType().getManufacturerCode() != 7 ){
			return false;
		}
		
		if (device.getDeviceType().getId() == 0 ){
			return false;
		}
		
		if (device.getDeviceType().getId() == 2 ){
			return false;
		}
		
		if (device.getDeviceType().getId() > 11 ){
			return false;
		}
		
		return true;
	}
	
	/**
	 * For every HD actor both parameters are removed from the stored and pending channel 1 values,
	 * and true is returned even if neither was present.
	 */
	private boolean removeParamLogicCombinationFromHDActorsIfNeeded(final PersistentDevice persistentDevice) throws InvalidChannelIndexException {
		final ShareableHMIPDevice device = persistentDevice.getDevice();
		
		// Apply only for HD actors
		if( !isHDActor( device ) ){
			return false;
		}
		
		// Remove LOGIC_COMBINATION from channel 1 if exists
		removeConfigParamFromChannel( persistentDevice, 1, "LOGIC_COMBINATION");
		removeConfigParamFromChannel( persistentDevice, 1, "LOGIC_COMBINATION_2");
		
		return true;
	}
	
	/**
	 * Only HD actors with firmware version 65554 or lower are touched. Each value that differs
	 * from its target is put into the pending channel 1 values. Example: stored
	 * EVENT_RANDOMTIME_VALUE 2, EVENT_DELAY_UNIT "M", EVENT_DELAY_VALUE 5: only EVENT_DELAY_UNIT
	 * "S" is added, the pending values are written back, the pending flag is set, and true is
	 * returned.
	 */
	private boolean updateStatusInfoDelayTimeOfHDActors( final PersistentDevice persistentDevice ) throws InvalidChannelIndexException, ConversionException {
		final ShareableHMIPDevice device = persistentDevice.getDevice();
		
		// Apply only for HD actors
		if( !isHDActor( device ) ){
			return false;
		}
		
		// Apply only for fw versions below 65555
		if( device.getFirmwareVersion() > 65554 ){
			return false;
		}
		
		boolean configurationValuesAdded = false;	
		final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(1);
		
		// Set EVENT_RANDOMTIME_VALUE to 2 if it differs
		final Integer eventRandomValue = persistentDevice.getConfiguration().getConfigurationValues( 1 ).getInteger( "EVENT_RANDOMTIME_VALUE" );
		if( eventRandomValue != 2 ){
			configPending.put( "EVENT_RANDOMTIME_VALUE", 2 );
			configurationValuesAdded = true;
		}
		
		final String eventDelayUnit = persistentDevice.getConfiguration().getConfigurationValues( 1 ).getString( "EVENT_DELAY_UNIT" );
		if( !eventDelayUnit.equals("S") ){
			configPending.put( "EVENT_DELAY_UNIT", "S" );
			configurationValuesAdded = true;
		}
		
		final Integer eventDelayValue = persistentDevice.getConfiguration().getConfigurationValues( 1 ).getInteger( "EVENT_DELAY_VALUE" );
		if( eventDelayValue != 5 ){
			configPending.put( "EVENT_DELAY_VALUE", 5 );
			configurationValuesAdded = true;
		}

		if (!configurationValuesAdded) {
			return false;
		}

		persistentDevice.getPendingConfiguration().setConfigurationValues(1, configPending.getMap());
		persistentDevice.getDevice().setDeviceConfigPending(true);
		return true;
	}
	
	/**
	 * Removes the parameter from the stored values first and then from the pending values of the
	 * same channel.
	 */
	private void removeConfigParamFromChannel(PersistentDevice persistentDevice, int channelIndex, String configurationIdentifier)
			throws InvalidChannelIndexException {
		persistentDevice.getConfiguration().removeConfigurationValue(channelIndex,configurationIdentifier);
		persistentDevice.getPendingConfiguration().removeConfigurationValue(channelIndex,configurationIdentifier);
	}

	/**
	 * Each delete is tried independently; a missing file is not an error, and other failures are
	 * only traced so the next file is still tried.
	 */
	private void removeAccessPointPersistenceFiles(final String accessPointId) {
		// Remove all files related to an access point (devices are removed via delete device command).
		Path accessPointFile = Paths.get(this.getAccessPointFilePath(accessPointId));
		try{
			Files.deleteIfExists(accessPointFile);
		}catch(final Exception e){
			this.logger.trace("Could not delete file: " +accessPointFile,e);
		}
		
		// Next: Network key exchange data
		accessPointFile = Paths.get(this.getAccessPointNetworkKeyExchangeFilePath(accessPointId, false));
		try{
			Files.deleteIfExists(accessPointFile);
		}catch(final Exception e){
			this.logger.trace("Could not delete file: " +accessPointFile,e);
		}
		
		// Next: Backbone key exchange data
		accessPointFile = Paths.get(this.getAccessPointNetworkKeyExchangeFilePath(accessPointId, true));
		try{
			Files.deleteIfExists(accessPointFile);
		}catch(final Exception e){
			this.logger.trace("Could not delete file: " +accessPointFile,e);
		}
	}

	@Override
	public PersistentDevice loadSpecificDevice(final ShareableHMIPDevice device) {
		return this.loadSpecificDevice( device, false );
	}

	@Override
	public PersistentDevice loadSpecificDevice(final ShareableHMIPDevice device, final boolean fetchConfigOnly) {
		
		// Picks the file the way the loaders do: .dev if it exists, else .new when both .new and
		// .old exist; in every other case it returns a fresh VersionendPersistentDevice around the
		// given device without reading. The record is returned as stored, with its own device
		// object; callers that need the live device call setDevice themselves. A KryoException is
		// not caught here and reaches the caller.
		Path deviceConfigFile = Paths.get( this.getDeviceFilePath( device.getID() ) );
		final Path deviceConfigNewFile = Paths.get( this.getDeviceNewFilePath( device.getID() ) );
		final Path deviceConfigOldFile = Paths.get( this.getDeviceOldFilePath( device.getID() ) );
		
		final boolean normalFileExists = deviceConfigFile.toFile().exists();
		final boolean newFileExists = deviceConfigNewFile.toFile().exists();
		final boolean oldFileExists = deviceConfigOldFile.toFile().exists();
		
		if( !normalFileExists && !(newFileExists && oldFileExists) ){
			return new VersionendPersistentDevice(device);
		}
		
		if( !normalFileExists && newFileExists && oldFileExists ){
			deviceConfigFile = deviceConfigNewFile;
		}
		
		try (final InputStream inputStream = Files.newInputStream(deviceConfigFile)) {
			final Input input = new Input(inputStream);
			final Object deserializedObject = this.kryo.readClassAndObject(input);
			// A null object or one of another type also yields a fresh record, the same as a read
			// error.
			if (deserializedObject != null) {
				if (deserializedObject instanceof VersionendPersistentDevice) {
					return (VersionendPersistentDevice) deserializedObject;
				} else if (deserializedObject instanceof PersistentDevice) {
					return (PersistentDevice) deserializedObject;
				}
			}

			return new VersionendPersistentDevice(device);
		} catch (final IOException e) {
			this.logger.error("The config file of the device " + device.getID() + " could not be read", e);
			return new VersionendPersistentDevice(device);
		}
	}

	@Override
	public void saveNetworkKeyExchangeData(String accessPointId, AccessPointNetworkKeyExchangeDTO keyExchangeDTO,
			boolean backbone) {
		final Path apKeyExchangeFile = Paths
				.get(this.getAccessPointNetworkKeyExchangeFilePath(accessPointId, backbone));

		if (!apKeyExchangeFile.toFile().exists()) {
			try {
				Files.createFile(apKeyExchangeFile);
			} catch (final IOException e) {
				this.logger.error("AP " + accessPointId
						+ ": The config file for the AP network key exchange could not be created", e);
				return;
			}
		}

		try (OutputStream configFileStream = Files.newOutputStream(apKeyExchangeFile)) {
			configFileStream.write(keyExchangeDTO.toJson().toString().getBytes());
		} catch (final IOException e) {
			this.logger.error("AP " + accessPointId
					+ ": The config file for the AP network key exchange could not be written", e);
		}

	}

	@Override
	public AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(final String accessPointId, final boolean backbone) {

		final Path apKeyExchangeFile = Paths
				.get(this.getAccessPointNetworkKeyExchangeFilePath(accessPointId, backbone));

		final AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
		if (apKeyExchangeFile.toFile().exists()) {
			try (InputStream inputStream = Files.newInputStream(apKeyExchangeFile)) {
				final byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				final JsonObject json = new JsonObject(new String(buffer));
				keyExchangeDTO.init(json);
			} catch (final IOException e) {
				this.logger.error("AP " + accessPointId
						+ ": The config file for the AP network key exchange could not be read", e);
			}
		}

		return keyExchangeDTO;
	}

	@Override
	public AccessPointAllKeysExchangeDTO loadAllKeyExchangeData(final String accessPointId) {
		final AccessPointAllKeysExchangeDTO keyExchangeDTO = new AccessPointAllKeysExchangeDTO();

		final Path apNwkKeyExchangeFile = Paths
				.get(this.getAccessPointNetworkKeyExchangeFilePath(accessPointId, false));

		if (apNwkKeyExchangeFile.toFile().exists()) {
			try (InputStream inputStream = Files.newInputStream(apNwkKeyExchangeFile)) {
				final AccessPointNetworkKeyExchangeDTO tempExchangeDTO = new AccessPointNetworkKeyExchangeDTO();

				final byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				final JsonObject json = new JsonObject(new String(buffer));
				tempExchangeDTO.init(json);

				keyExchangeDTO.setEncryptedNetworkKey(tempExchangeDTO.getEncryptedNetworkKey());
			} catch (final IOException e) {
				this.logger.error("AP " + accessPointId
						+ ": The config file for the AP network key exchange could not be read", e);
			}
		}

		final Path apBbkKeyExchangeFile = Paths
				.get(this.getAccessPointNetworkKeyExchangeFilePath(accessPointId, true));
		if (apBbkKeyExchangeFile.toFile().exists()) {
			try (InputStream inputStream = Files.newInputStream(apBbkKeyExchangeFile)) {
				final AccessPointNetworkKeyExchangeDTO tempExchangeDTO = new AccessPointNetworkKeyExchangeDTO();

				final byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				final JsonObject json = new JsonObject(new String(buffer));
				tempExchangeDTO.init(json);

				keyExchangeDTO.setEncryptedBackboneKey(tempExchangeDTO.getEncryptedNetworkKey());
			} catch (final IOException e) {
				keyExchangeDTO.setEncryptedBackboneKey(null);
				this.logger.error("AP " + accessPointId
						+ ": The config file for the AP network key exchange could not be read", e);
			}
		} else {
			keyExchangeDTO.setEncryptedBackboneKey(null);
		}

		return keyExchangeDTO;
	}

	/**
	 * Example: directory "/data" and id "ABC" give "/data/ABC.ap" on a system whose separator is
	 * "/". The helpers below differ only in suffix.
	 */
	private String getAccessPointFilePath(final String accessPointID) {

		return this.dataDirectory + this.getSeparator() + accessPointID + ACCESS_POINT_CONFIG_FILE_SUFFIX;
	}

	private String getAccessPointNetworkKeyExchangeFilePath(final String accessPointID, final boolean backbone) {

		// True selects the backbone suffix .bbkx, false the network suffix .apkx.
		if (backbone) {
			return this.dataDirectory + this.getSeparator() + accessPointID
					+ ACCESS_POINT_BACKBONE_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
		} else {
			return this.dataDirectory + this.getSeparator() + accessPointID
					+ ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
		}
	}

	private String getDeviceFilePath(final String deviceID) {
		return this.dataDirectory + this.getSeparator() + deviceID + DEVICE_CONFIG_FILE_SUFFIX;
	}

	private String getDeviceNewFilePath(final String deviceID) {
		return this.dataDirectory + this.getSeparator() + deviceID + DEVICE_CONFIG_FILE_NEW_SUFFIX;
	}

	private String getDeviceOldFilePath(final String deviceID) {
		return this.dataDirectory + this.getSeparator() + deviceID + DEVICE_CONFIG_FILE_OLD_SUFFIX;
	}

	/**
	 * The separator of the default file system, the same one Paths.get uses for these strings.
	 */
	private String getSeparator() {
		return FileSystems.getDefault().getSeparator();
	}

	/**
	 * With Persistence.AlwaysSync true (default false) each write is synced to storage; the array
	 * then holds only SYNC, which is why the writers create missing files first. The empty array
	 * makes Files.newOutputStream use its defaults CREATE, TRUNCATE_EXISTING and WRITE.
	 */
	private StandardOpenOption[] createOutputStreamOptions() {
		if(ServiceProperties.getBool("Persistence.AlwaysSync",false)){
			return new StandardOpenOption[] {  StandardOpenOption.SYNC };
		}
		return new StandardOpenOption[] {  };
	}

	/**
	 * Left empty in this class; the SAVE_BLACKLIST command therefore only produces a reply.
	 */
	@Override
	public void saveAccessPointBlackList() {
	}

}
