// Stand-in for the resource manager (RM) client library (an outside service's SDK): reads
// materialized-table resources through an RmClient.
package io.confluent.rm.sql.v1;

import io.confluent.resourcemanager.api.model.identifier.ObjectIdentifier;
import io.confluent.rm.api.RmClient;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import sql.v1.MaterializedTable;

public class RmMaterializedTableClientImpl implements RmMaterializedTableClient {

  private final RmClient client;

  public RmMaterializedTableClientImpl(RmClient client) {
    this.client = client;
  }

  @Override
  public CompletableFuture<Optional<MaterializedTable>> getMaterializedTable(ObjectIdentifier<MaterializedTable> id) {
    return client.get(id);
  }
}
