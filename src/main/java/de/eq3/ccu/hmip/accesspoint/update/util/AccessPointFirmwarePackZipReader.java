package de.eq3.ccu.hmip.accesspoint.update.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads access point firmware pack zips. A pack carries its version in an entry named info, in the
 * same FirmwareVersion=x.y.z form as the info file beside it.
 */
public final class AccessPointFirmwarePackZipReader {

	private static final String INFO_ENTRY = "info";

	private static final String TAG_FIRMWARE_VERSION = "FirmwareVersion";

	private AccessPointFirmwarePackZipReader() {
		// Hidden constructor for utility class
	}

	public static boolean isMatchingFileType(final File file) {
		// Goes by the name only; the content is checked when the pack is read.
		return file.getName().toLowerCase().endsWith(".zip");
	}

	/**
	 * @throws IOException when the zip cannot be read or its info entry gives no valid version
	 */
	public static AccessPointFirmwarePackDto readHapFirmwarePackZip(final String path) throws IOException {
		try (ZipFile zip = new ZipFile(path)) {
			final ZipEntry info = zip.getEntry(INFO_ENTRY);
			// A pack without an info entry, or whose info has no FirmwareVersion line, ends in the
			// IOException below.
			if (info != null) {
				final String text = new String(zip.getInputStream(info).readAllBytes(), StandardCharsets.UTF_8);
				// \R splits on any line break, so CRLF files read the same. The first
				// FirmwareVersion line wins.
				for (final String line : text.split("\\R")) {
					// Splits at the first = only, so the value may itself hold =.
					final String[] parts = line.trim().split("=", 2);
					if (parts.length == 2 && parts[0].trim().equals(TAG_FIRMWARE_VERSION)) {
						return new AccessPointFirmwarePackDto(path, parseVersion(parts[1].trim()));
					}
				}
			}
		}
		throw new IOException("No firmware version in the info entry of " + path);
	}

	private static FirmwareVersion parseVersion(final String version) throws IOException {
		final String[] parts = version.split("\\.");
		try {
			return new FirmwareVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			throw new IOException("Invalid firmware version " + version, e);
		}
	}
}
