/*
 * A Kryo serializer that writes an access point as its id followed by its first-connection
 * timestamp. On reading it prefers the instance already in the shared
 * devicemanagement.hmip.accesspoints map, so that every holder of that id gets the same object.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * Writes an access point's own fields, not its devices. Reading returns the access point already
 * in the shared access point map where there is one.
 */
public class HMIPAccessPointSerializer extends Serializer<ShareableHMIPAccessPoint> {

	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	public HMIPAccessPointSerializer(final Vertx vertx) {
		this.accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
	}

	@Override
	public void write(final Kryo kryo, final Output output, final ShareableHMIPAccessPoint accessPoint) {
		output.writeString(accessPoint.getID());
		// read must consume exactly these fields in this order: string, then long.
		output.writeLong(accessPoint.getFirstConnectionTimestamp());
	}

	@Override
	public ShareableHMIPAccessPoint read(final Kryo kryo, final Input input, final Class<ShareableHMIPAccessPoint> type) {
		final String id = input.readString();
		final long firstConnectionTimestamp = input.readLong();
		final ShareableHMIPAccessPoint existing = this.accessPointMap.get(id);
		// The timestamp is read even when the id is already shared, to keep the input position. It
		// is then discarded, and the existing object's own timestamp wins.
		return existing != null ? existing : new ShareableHMIPAccessPoint(id, firstConnectionTimestamp);
	}
}
