package de.eq3.cbcs.lib.communicationadapter;

import io.vertx.core.shareddata.Shareable;

/**
 * A communication adapter to the radio network of an access point, shared under the access point
 * id in localserver.hmip.trx.comm.adapter.
 */
public interface ICommunicationAdapter extends Shareable {
}
