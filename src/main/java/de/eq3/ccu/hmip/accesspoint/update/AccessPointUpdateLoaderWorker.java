package de.eq3.ccu.hmip.accesspoint.update;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackDto;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackZipReader;
import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

/**
 * This is a worker verticle implementation, which performs the following
 * tasks.<br>
 * <ol>
 * <li>Load Access Point firmware pack data and stores it to a shared data map.</li>
 * <li>Forwards firmware load commands to the firmware update subsystem to
 * initiate the loading of the firmware pack to those entries in the firmware
 * device entry list, which match the selected device type.</li>
 * </ol>
 * Following commands are processed.<br>
 * <b>FIRMWARE_UPDATE_COMMAND_LOAD_ALL</b><br>
 * Loads all firmware packages from the firmware directory set in the
 * configuration file and forwards the command to the firmware update subsystem
 * to initiate the load of the firmware pack to all Access Point entries in the
 * device entry list.<br>
 * <b>FIRMWARE_UPDATE_COMMAND_LOAD_TYPE</b><br>
 * Loads only the firmware of one device type from the firmware directory set in the
 * configuration file into the loader and forwards the command to the firmware
 * update subsystem to initiate the load of the firmware pack to the selected
 * device type representing all Access Point entries in the device entry list.<br>
 * The device type in the message is used to select the according firmware file.
 */
public class AccessPointUpdateLoaderWorker extends AbstractVerticle implements Handler<Message<JsonObject>> {

	/**
	 * Caller ID sent with every command forwarded to the firmware update subsystem.
	 */
	private static final String FIRMWARE_LOADER_CALLER_ID = "Firmware.loader.access.point";
	/**
	 * Type name of the HmIP version of the wireless Access Point
	 */
	private static final String TYPE_HMIP_WLAN_HAP = "HMIP-WLAN-HAP";
	/**
	 * Type name of the HmIPW version of the Access Point
	 */
	private static final String TYPE_HMIPW_DRAP = "HMIPW-DRAP";
	/**
	 * Type name of the HmIP version of the Access Point (TARGA)
	 */
	private static final String TYPE_HMIP_HAP_TARGA = "HMIP-HAP-B1";
	/**
	 * Type name of the HmIP version of the Access Point
	 */
	private static final String TYPE_HMIP_HAP = "HMIP-HAP";
	/**
	 * Type name of the HmIP version of the Access Point (JS)
	 */
	private static final String TYPE_HMIP_HAP_JS1 = "HMIP-HAP-JS1";

	public static final String CCU_PROVIDED_AC_FW_DIRECTORY = File.separator + "firmware"
				  + File.separator + "access-controller";
	public static final String CCU_PROVIDED_AC_FW_DIRECTORY_PROPERTY_KEY = "ccuAcFwDirectory";


	/**
	 * Device type ID shared by HMIP-HAP and HMIP-HAP-B1, see determineDeviceType.
	 */
	public static final int DEVICE_TYPE_ID_HAP = 270;

	private static Eq3Logger logger = new Eq3Logger(AccessPointUpdateLoaderWorker.class);

	/**
	 * Map for storing Access Point firmware file information
	 */
	private LocalMap<String, AccessPointFirmwarePackDto> firmwarePack;

	/**
	 * Name of the folder containing the Access Point firmware zip files
	 */
	private String firmwareDirectory;

	private String ccuSuppliedAcFirmwareDirectory;

	/**
	 * Verticle start method. Fetches configuration parameter from Verticle
	 * context, fetches the shared firmware pack map and registers the verticle
	 * to the event bus for firmware loader command messages.
	 *
	 * @throws Exception
	 */
	@Override
	public void start() throws Exception {
		super.start();

		// get config data
		firmwareDirectory = vertx.getOrCreateContext().config().getString("directory");
		ccuSuppliedAcFirmwareDirectory = vertx.getOrCreateContext().config().getString(CCU_PROVIDED_AC_FW_DIRECTORY_PROPERTY_KEY);
		// A missing directory is only logged. Loads then read only the CCU-provided directory.
		if (firmwareDirectory == null || firmwareDirectory.length() < 1) {
			logger.warn("SYSTEM: Firmware update directory missing in config file");
		} else {
			logger.info("SYSTEM: Firmware update directory is set to {}", firmwareDirectory);
		}

		// get shared map
		firmwarePack = vertx.sharedData().getLocalMap("UpdateServerData");

		// add consumer
		vertx.eventBus().consumer("firmware.update.loader.command", this);
	}

	/**
	 * Handler method. Evaluates the CommandType of the incoming message and
	 * calls handleCommandLoadAll() or handleCommandLoadType() according to this
	 * CommandType.
	 *
	 * @param message
	 */
	@Override
	public void handle(Message<JsonObject> message) {
		FirmwareLoaderBaseCommandDTO command = new FirmwareLoaderBaseCommandDTO();
		command.init(message.body());

		switch (command.getCommandType()) {
				case FIRMWARE_UPDATE_COMMAND_LOAD_ALL:
					handleCommandLoadAll();
					break;
				case FIRMWARE_UPDATE_COMMAND_LOAD_TYPE:
					handleCommandLoadType(message);
					break;
				// Other command types are ignored without reply.
				default:
					break;
		}
	}

	/**
	 * Loads all hap firmware pack zip files from the firmware directory into
	 * the shared data map and forwards command to the FIRMWARE_UPDATE_SUBSYSTEM
	 * to initiate the loading of all Access Point entries in the devices entry
	 * list.
	 */
	private void handleCommandLoadAll() {
		logger.debug("System: Reload all firmware packages");

		// clear pack data
		firmwarePack.clear();

		// reload from firmware directory
		buildFirmwareMap(null);

		// forward message to firmware update subsystem
		final OTAUBaseCommandDTO dto = new OTAUBaseCommandDTO(FIRMWARE_LOADER_CALLER_ID, -1, OTAUCommandType
				  .FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES);
		// The check command is sent after loading, so the subsystem reads the map once it has been
		// refilled.
		vertx.eventBus().send("firmware.update.subsystem.command", dto.toJson());
	}

	/**
	 * Loads the single hap firmware pack zip file for the device type from the
	 * firmware directory into the shared data map and forwards command to the
	 * FIRMWARE_UPDATE_SUBSYSTEM to initiate the loading of the firmware pack of
	 * this type to all Access Point entries in the devices entry list.
	 */
	private void handleCommandLoadType(Message<JsonObject> message) {
		final FirmwareLoaderDeviceTypeCommandDTO dto = new FirmwareLoaderDeviceTypeCommandDTO();
		dto.init(message.body());

		logger.debug("System: Reload firmware packages of device {}", dto.getDeviceType());

		// reload for devicetype
		buildFirmwareMap(dto.getDeviceType());

		// forward message to firmware update subsystem
		final OTAUDeviceTypeCommandDTO forwardDto = new OTAUDeviceTypeCommandDTO(FIRMWARE_LOADER_CALLER_ID, -1,
																		   OTAUCommandType
																			 .FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE,
																		   dto.getDeviceType());
		vertx.eventBus().send("firmware.update.subsystem.command", forwardDto.toJson());
	}

	/**
	 * Read firmware files from firmware directory and store them to the shared
	 * firmware pack map. If argument updateDeviceType is null, all packages in
	 * the directory are read. If a valid device type is given, only this type
	 * is loaded.
	 *
	 * @param updateDeviceType DeviceTypeMapKey with type of firmware which should be loaded or null for all firmware
	 */
	private void buildFirmwareMap(DeviceTypeMapKey updateDeviceType) {
		// The CCU-provided directory is loaded first. Packs from the configured directory then
		// replace them only when the version is newer.
		if(ccuSuppliedAcFirmwareDirectory != null && !ccuSuppliedAcFirmwareDirectory.isEmpty()) {
			File firmwareDir = new File(ccuSuppliedAcFirmwareDirectory);
			if(!firmwareDir.exists()) {
				if(logger.isDebugEnabled()) {
					logger.debug("SYSTEM: CCU supplied firmware update directory not readable : {}",
								 ccuSuppliedAcFirmwareDirectory);
				}
			} else {
				if(firmwareDir.isDirectory()) {
					buildFirmwareMapOfCCUProvidedFirmware(updateDeviceType, firmwareDir);
				}
			}
		}
		if (firmwareDirectory != null && !firmwareDirectory.isEmpty()) {
			File firmwareDir = new File(this.firmwareDirectory);

			if (!firmwareDir.exists()) {
				logger.warn("SYSTEM: Firmware update directory in config file is no valid directory: {}", firmwareDirectory);
				// A missing configured directory ends the reload, but packs already loaded from
				// the CCU directory stay in the map.
				return;
			}

			if(firmwareDir.exists() && firmwareDir.isDirectory()) {
				buildFirmwareMapOfDirectory(updateDeviceType, firmwareDir);
			}

		}
	}

	private void buildFirmwareMapOfCCUProvidedFirmware(DeviceTypeMapKey updateDeviceType, File directory) {
		if(logger.isTraceEnabled()) {
			logger.trace("Loading CCU firmware provided device firmware.");
		}
		try {
			for(File file: directory.listFiles()) {
				if(file.getName().endsWith("fwmap")) {
					try {
						try (Scanner scanner = new Scanner(file)) {
							while (scanner.hasNextLine()) {
								String line = scanner.nextLine().trim();
								if (line.isEmpty() || line.startsWith("#")) continue;

								String[] tokens = line.split("\\s+");
								if (tokens.length >= 2) {
									String devType = tokens[0].trim();
									String filename = tokens[1].trim();

									if (logger.isTraceEnabled()) {
										logger.trace("Found {} with type {}", filename, devType);
									}

									DeviceTypeMapKey deviceType = determineDeviceType(devType);
									if (deviceType != null && (updateDeviceType == null || deviceType.equals(updateDeviceType))) {
										// The file name is resolved against the fwmap directory,
										// so entries name files there. A pack that cannot be read is
										// skipped, and the entries after it are still read.
										AccessPointFirmwarePackDto pack;
										try {
											pack = AccessPointFirmwarePackZipReader.readHapFirmwarePackZip(directory.getAbsolutePath() + File.separator + filename);
										} catch (IOException e) {
											logger.warn("SYSTEM: firmware update pack {} for type {} could not be read", filename, devType, e);
											continue;
										}
										pack.setDeviceType(deviceType);

										// Map keys are upper-case type names, so lookups must
										// upper-case too. A type already loaded is replaced only
										// by a strictly higher version, so an equal version keeps
										// the first pack.
										AccessPointFirmwarePackDto existing = firmwarePack.get(devType.toUpperCase());
										if (existing != null) {
											int existingVersion = existing.getAvailableApplicationVersion().getVersionAsInt();
											int packVersion = pack.getAvailableApplicationVersion().getVersionAsInt();
											if (existingVersion < packVersion) {
												logger.debug("SYSTEM: replacing already loaded firmware update pack with newer version ({}/{})", filename, devType);
												firmwarePack.put(devType.toUpperCase(), pack);
											}
										} else {
											logger.debug("SYSTEM: load firmware update pack {} for type {}", filename, devType);
											firmwarePack.put(devType.toUpperCase(), pack);
										}
									}
								}
							}
						}
					} catch(Exception e) {
						if(logger.isInfoEnabled()) {
							logger.info("Error reading or parsing fwmap file from " + directory.getAbsolutePath());
						}
					}
					// Exit after processing the first fwmap file found
					return;
				}
			}
		} catch(NullPointerException npe) {
			if(logger.isInfoEnabled()) {
				logger.info("Error reading firmware files.");
			}
		}

	}

	private void buildFirmwareMapOfDirectory(DeviceTypeMapKey updateDeviceType, File directory) {
		if(logger.isTraceEnabled()) {
			logger.trace("Loading user-provided device firmware.");
		}
		// store data
		final String TAG_NAME = "Name";
		final String TAG_FIRMWARE_VERSION = "FirmwareVersion";

		String typeName = null;
		String version = null;
		File firmwarePackFile = null;
		// listFiles() returns null for a directory that cannot be listed. There is no guard here,
		// so that throws.
		for(File file: directory.listFiles()) {
			if(file.isFile()) {
				// search for info file with data
				if(file.getName().equals("info") && file.canRead()) {
					try (Scanner scanner = new Scanner(new FileInputStream(file))) {
						// Reading stops once both version and name are found, so later duplicate
						// keys are ignored.
						while (scanner.hasNextLine() && (version == null || typeName == null)) {
							String line = scanner.nextLine();
							// remove blanks
							line = line.trim();
							// check for comment or empty line
							if (line.isEmpty() || line.startsWith("#")) continue;

							// The limit of 2 keeps any further '=' inside the value.
							String[] parts = line.split("=", 2);
							if (parts != null && parts.length == 2) {
								switch (parts[0].trim()) {
									case TAG_FIRMWARE_VERSION:
										version = parts[1].trim();
										break;
									case TAG_NAME:
										typeName = parts[1].trim();
										break;
								}
							}
						}
					} catch (FileNotFoundException e) {
						if (logger.isErrorEnabled()) {
							logger.error("Error reading info file", e);
						}
					}
				} else if (AccessPointFirmwarePackZipReader.isMatchingFileType(file)) {
					// find firmware pack file
					firmwarePackFile = file;
				}
			} else if (file.isDirectory()) {
				// Subdirectories are scanned first as their own info/pack pair. Their results do
				// not mix with this directory's variables.
				buildFirmwareMapOfDirectory(updateDeviceType, file);
			}
		}

		// A pack is stored only when an info file gives both name and version and a pack file
		// exists in the same directory.
		if(firmwarePackFile != null && version != null && typeName != null ) {

			try {

				// make type name uppercase
				String typeNameUpperCase = typeName.toUpperCase();

				DeviceTypeMapKey deviceType = determineDeviceType(typeName);
				if(deviceType != null && (updateDeviceType == null || deviceType.equals(updateDeviceType))) {
					// load HAP zip data and store DTO
					AccessPointFirmwarePackDto pack = AccessPointFirmwarePackZipReader.readHapFirmwarePackZip(firmwarePackFile
																												  .getAbsolutePath());
					pack.setDeviceType(deviceType);

					// handle reload of same device type
					AccessPointFirmwarePackDto existing = firmwarePack.get(typeNameUpperCase);
					if (existing != null) {
						// get existing version
						int existingVersion = existing.getAvailableApplicationVersion().getVersionAsInt();
						// get new version
						int packVersion = getVersionAsInt(version);

						if (existingVersion < packVersion) {
							logger.debug("SYSTEM: replacing already loaded firmware update pack with newer version ({}/{})",
										 firmwarePackFile.getName(), typeName);
							firmwarePack.put(typeNameUpperCase, pack);

							// read in HAP twice for both devicetypes
							mayAddHAPB1(deviceType, typeNameUpperCase, pack);
						}
					} else {
						logger.debug("SYSTEM: load firmware update pack {} / {}", firmwarePackFile.getName(), typeName);
						firmwarePack.put(typeNameUpperCase, pack);

						// read in HAP twice for both devicetypes
						mayAddHAPB1(deviceType, typeNameUpperCase, pack);
					}
				}
			} catch (IOException e) {
				if (logger.isWarnEnabled()) {
					logger.warn("SYSTEM: Could not load firmware pack", e);
				}
			}
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("Skip firmware due to incomplete information");
			}
		}
	}

	private void mayAddHAPB1(DeviceTypeMapKey deviceType, String mapTypeName, AccessPointFirmwarePackDto mapPack) {
		// Only a key with device type ID 270 is also stored under the TARGA name, so both 270
		// variants share one pack. This put skips the version check, so it can replace a newer
		// TARGA pack.
		if(deviceType != null && deviceType.getDeviceTypeID() == DEVICE_TYPE_ID_HAP) {
			// read in HAP twice for both devicetypes
			firmwarePack.put(TYPE_HMIP_HAP_TARGA, mapPack);
		}
	}

	private int getVersionAsInt(String versionString) {
		if(versionString != null) {
			String [] vParts = versionString.split("\\.", 3);
			if(vParts != null && vParts.length == 3) {
				try {
					int major = Integer.parseInt(vParts[0].trim());
					int minor = Integer.parseInt(vParts[1].trim());
					int patch = Integer.parseInt(vParts[2].trim());

					// Packs the version into one int as major * 65536 + minor * 256 + patch, for
					// example "2.1.5" becomes 131072 + 256 + 5 = 131333. Ordering holds only while
					// minor and patch stay below 256.
					return major * (256 *256) + minor * 256 + patch;
				} catch(Exception e) {
					if(logger.isWarnEnabled()) {
						logger.warn(String.format("Error parsing version %s from access controller firmware update file", versionString), e);
					}
				}
			}
		}

		// default for non value version
		return 0;
	}



	/**
	 * Check device type name and add a device type key corresponding to the name.
	 *
	 * @param type: Name of the device type (e.g. HMIP-HAP)
	 * @return DeviceTypeMapKey corresponding to the given name or null if no matching device type was found.
	 */
	private DeviceTypeMapKey determineDeviceType(String type) {
		// Matching ignores case. Types not listed here return null and are skipped by callers. A
		// null type throws.
		switch (type.toUpperCase()) {
			case TYPE_HMIP_HAP_TARGA:
				// HMIP-HAP-B1 and HMIP-HAP share ID 270 and differ only in the first value.
				return new DeviceTypeMapKey(6, DEVICE_TYPE_ID_HAP);
			case TYPE_HMIP_HAP_JS1:
				return new DeviceTypeMapKey(1, 492);
			case TYPE_HMIP_HAP:
				return new DeviceTypeMapKey(1, DEVICE_TYPE_ID_HAP);
			case TYPE_HMIPW_DRAP:
				return new DeviceTypeMapKey(1, 349);
			case TYPE_HMIP_WLAN_HAP:
				return new DeviceTypeMapKey(1, 388);
			default:
				return null;
		}
	}
}
