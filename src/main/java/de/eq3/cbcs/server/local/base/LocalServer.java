/*
 * Drives startup through futures. start asks for all five deployments at once, each gated by its
 * own WaitForCondition. A separate chain on the persistence deployment loads access points, then
 * devices, and then fulfils "backend.ready". The future that start returns joins only the five
 * deployments, not that chain. Its success starts the connector and the firmware load, and its
 * failure makes main exit with status 1.
 */
package de.eq3.cbcs.server.local.base;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointConnectionWatchdog;
import de.eq3.cbcs.lib.accesspointwebsocketconnection.AccessPointWebsocketServer;
import de.eq3.cbcs.persistence.kryo.KryoPersistenceWorker;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.local.base.internal.LocalServerAdapterInitialization;
import de.eq3.cbcs.server.local.base.internal.LocalServerVertxConfigurations;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;
import de.eq3.ccu.hmip.accesspoint.update.AccessPointUpdateLoaderWorker;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.List;

/**
 * Starts the local server: loads the settings file named by the first argument, deploys the
 * verticles, each once the conditions of its {@link WaitForCondition} are fulfilled, loads the
 * persisted access points and devices and then opens the access point connector and loads the
 * firmware packs.
 */
public final class LocalServer {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServer.class);

    private final Vertx vertx;

    public LocalServer(final Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * args[0] must name the settings file; with no argument this throws before Vert.x is created.
     */
    public static void main(final String[] args) throws IOException {
        ServiceProperties.load(args[0]);
        new LocalServer(Vertx.vertx()).start().onFailure(failure -> {
            logger.error("SYSTEM: the local server could not be started", failure);
            System.exit(1);
        });
    }

    /**
     * @return a future that completes once every verticle is deployed and the connector is opened
     */
    public Future<Void> start() {
        // Adds the directory key to the firmware loader's config; put returns the same object,
        // which is passed to the deployment below.
        final JsonObject firmwareConfig = LocalServerVertxConfigurations.getFirmwareUpdateLoaderConfig()
                .put(AccessPointUpdateLoaderWorker.CCU_PROVIDED_AC_FW_DIRECTORY_PROPERTY_KEY,
                        AccessPointUpdateLoaderWorker.CCU_PROVIDED_AC_FW_DIRECTORY);
        // Kept apart because the load chain below starts from this future alone; persistence runs
        // as a worker verticle.
        final Future<String> persistence = deploy(new KryoPersistenceWorker(),
                new DeploymentOptions().setWorker(true).setConfig(LocalServerVertxConfigurations.getPersistenceConfig()));
        // All five deploy calls start here, and each waits only on its own conditions, so the list
        // order is not the deployment order.
        final List<Future<String>> deployments = List.of(persistence,
                deploy(new AccessPointUpdateLoaderWorker(), new DeploymentOptions().setWorker(true).setConfig(firmwareConfig)),
                deploy(new AccessPointConnectionWatchdog(), new DeploymentOptions()),
                deploy(new LocalServerAdapterInitialization(), new DeploymentOptions()),
                deploy(new AccessPointWebsocketServer(), new DeploymentOptions()));

        // Devices are requested only after the access point request is answered. If either request
        // fails or times out, the chain stops, backendReady is not called, and start's future does
        // not show it.
        persistence.compose(deployed -> persist(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINTS))
                .compose(loaded -> persist(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICES))
                .onSuccess(loaded -> backendReady());

        // Future.all fails on the first failed deployment. The two messages are sent without
        // waiting for replies, and only once every deployment has succeeded.
        return Future.all(deployments).map(deployed -> {
            this.vertx.eventBus().send(AccessPointWebsocketServer.QUEUE_START_HAP_CONNECTOR, new JsonObject());
            this.vertx.eventBus().send("firmware.update.loader.command", new JsonObject().put(FirmwareLoaderBaseCommandDTO.COMMAND_TYPE,
                    FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL.name()));
            logger.info("SYSTEM: local server started");
            return null;
        });
    }

    /**
     * Announces that the persisted data is in the shared maps.
     */
    @EnsuresCondition("backend.ready")
    public void backendReady() {
        // Condition receives only this instance; the name "backend.ready" appears in the
        // annotation above, not in the call.
        Condition.fulfilled(this);
    }

    private Future<String> deploy(final Verticle verticle, final DeploymentOptions options) {
        final Promise<String> deployed = Promise.promise();
        // A verticle without the annotation is passed an empty list of condition names.
        final WaitForCondition waitFor = verticle.getClass().getAnnotation(WaitForCondition.class);
        Condition.whenFulfilled(waitFor == null ? new String[0] : waitFor.value(),
                () -> this.vertx.deployVerticle(verticle, options).onComplete(deployed));
        return deployed.future();
    }

    private Future<Void> persist(final PersistenceCommandType command) {
        // mapEmpty drops the reply body; the future fails when the request gets a failure reply or
        // no reply in time.
        return this.vertx.eventBus().request("persistence.hmip", new PersistenceBaseCommandDTO(command).toJson()).mapEmpty();
    }
}
