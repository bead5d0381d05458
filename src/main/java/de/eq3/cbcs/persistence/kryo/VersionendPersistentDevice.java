package de.eq3.cbcs.persistence.kryo;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;

/**
 * A persisted device with the release version of its file, so that loading migrates files of older
 * releases once.
 */
public class VersionendPersistentDevice extends PersistentDevice {

	/**
	 * The release version of the files this code writes: the number of the newest migration in
	 * KryoPersistenceWorker. A fresh configuration needs none of them.
	 */
	private static final int RELEASE_VERSION = 13;

	/**
	 * Zero, the default, marks a file from before versioning.
	 */
	private int releaseVersion;

	/**
	 * For deserialization.
	 */
	private VersionendPersistentDevice() {
	}

	/**
	 * Wraps a device of a file from before versioning: release version 0.
	 */
	public VersionendPersistentDevice(final PersistentDevice persistentDevice) {
		super(persistentDevice);
	}

	public VersionendPersistentDevice(final ShareableHMIPDevice device) {
		super(device);
		// A device saved now carries the newest version, so loading does not migrate it again.
		this.releaseVersion = RELEASE_VERSION;
	}

	public int getReleaseVersion() {
		return this.releaseVersion;
	}

	public void setReleaseVersion(final int releaseVersion) {
		this.releaseVersion = releaseVersion;
	}
}
