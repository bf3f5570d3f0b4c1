// Stand-in for the resource manager (RM) client library (an outside service's SDK): reads
// materialized-table resources.
package io.confluent.rm.sql.v1;

import io.confluent.resourcemanager.api.model.identifier.ObjectIdentifier;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import sql.v1.MaterializedTable;

public interface RmMaterializedTableClient {

  CompletableFuture<Optional<MaterializedTable>> getMaterializedTable(ObjectIdentifier<MaterializedTable> id);
}
