/*
 * Checks that the Kryo persistence worker, deployed with the persistence config built from an
 * empty properties file, still fulfils the persistent.data.loaded condition and answers an access
 * point existence check with an empty JSON object.
 */
package de.eq3.cbcs.persistence.kryo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.server.local.base.internal.LocalServerVertxConfigurations;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.contract.Condition;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KryoPersistenceWorkerWithoutDirectoryTest {

    @Test
    void answersEmptyAndFulfilsDataLoaded(@TempDir final Path folder) throws Exception {
        // An empty file means no Persistence.Home is set when getPersistenceConfig builds the
        // worker's config.
        final Path properties = Files.writeString(folder.resolve("empty.properties"), "");
        ServiceProperties.load(properties.toString());
        final Vertx vertx = Vertx.vertx();
        try {
            vertx.deployVerticle(new KryoPersistenceWorker(), new DeploymentOptions().setWorker(true)
                    .setConfig(LocalServerVertxConfigurations.getPersistenceConfig()))
                    .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
            final CompletableFuture<Void> loaded = new CompletableFuture<>();
            // The callback completes the future, so the following get fails with a
            // TimeoutException if the condition is not fulfilled within ten seconds.
            Condition.whenFulfilled(new String[] {"persistent.data.loaded"}, () -> loaded.complete(null));
            loaded.get(10, TimeUnit.SECONDS);

            // For an access point that was never stored, the reply body must equal an empty
            // JsonObject rather than a failed request.
            assertEquals(new JsonObject(), vertx.eventBus().request("persistence.hmip", new JsonObject()
                    .put("command.type", "PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST").put("accesspoint.id", "AP1"))
                    .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS).body());
        } finally {
            vertx.close();
        }
    }
}
