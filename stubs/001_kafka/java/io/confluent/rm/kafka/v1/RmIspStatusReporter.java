// Stand-in for the resource manager (RM) client library (an outside service's SDK): status and
// finalizer writes of InternalSwitchoverPair resources through an RmClient. Each write reads the
// stored copy and changes only its status or finalizers on it; the last writer wins.
package io.confluent.rm.kafka.v1;

import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.resourcemanager.api.model.identifier.ObjectIdentifier;
import io.confluent.resourcemanager.api.model.location.Location;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.rm.api.RmClient;
import io.grpc.Status;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class RmIspStatusReporter implements RmStatusReporter<InternalSwitchoverPair> {

  private final RmClient client;

  public RmIspStatusReporter(RmClient client) {
    this.client = client;
  }

  @Override
  public InternalSwitchoverPair setObservedGeneration(InternalSwitchoverPair isp) {
    return isp.toBuilder().setStatus(isp.getStatus().toBuilder().setObservedGeneration(isp.getSpec().getGeneration())).build();
  }

  @Override
  public CompletableFuture<InternalSwitchoverPair> reportStatus(InternalSwitchoverPair isp, Condition condition) {
    return getLatest(isp).thenCompose(latest -> {
      InternalSwitchoverPair.Status.Builder status = latest.getStatus().toBuilder()
          .setObservedGeneration(isp.getStatus().getObservedGeneration())
          .clearConditions();
      latest.getStatus().getConditionsList().stream()
          .filter(c -> !c.getType().equals(condition.getType()))
          .forEach(status::addConditions);
      return client.update(latest.toBuilder().setStatus(status.addConditions(condition)).build());
    });
  }

  @Override
  public CompletableFuture<InternalSwitchoverPair> getLatest(InternalSwitchoverPair isp) {
    return get(isp).thenApply(latest -> latest.orElseThrow(() -> Status.NOT_FOUND
        .withDescription("no switchover pair " + isp.getMetadata().getName()).asRuntimeException()));
  }

  @Override
  public CompletableFuture<InternalSwitchoverPair> addFinalizer(InternalSwitchoverPair isp, String finalizer) {
    return getLatest(isp).thenCompose(latest -> latest.getMetadata().getFinalizersList().contains(finalizer)
        ? CompletableFuture.completedFuture(latest)
        : client.update(latest.toBuilder().setMetadata(latest.getMetadata().toBuilder().addFinalizers(finalizer)).build()));
  }

  @Override
  public CompletableFuture<InternalSwitchoverPair> deleteFinalizer(InternalSwitchoverPair isp, String finalizer) {
    return get(isp).thenCompose(stored -> stored
        .filter(latest -> latest.getMetadata().getFinalizersList().contains(finalizer))
        .map(latest -> {
          var meta = latest.getMetadata().toBuilder().clearFinalizers();
          latest.getMetadata().getFinalizersList().stream().filter(f -> !f.equals(finalizer)).forEach(meta::addFinalizers);
          return client.update(latest.toBuilder().setMetadata(meta).build());
        })
        .orElseGet(() -> CompletableFuture.completedFuture(stored.orElse(isp))));
  }

  private CompletableFuture<Optional<InternalSwitchoverPair>> get(InternalSwitchoverPair isp) {
    return client.get(new ObjectIdentifier<>(Location.Default(), isp.getMetadata().getScopeList(),
        isp.getMetadata().getName(), InternalSwitchoverPair.class));
  }
}
