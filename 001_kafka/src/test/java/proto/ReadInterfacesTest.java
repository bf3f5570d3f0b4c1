/*
 * Builds one message per generated family (sql v2 and v3, network v1 and v1alpha, ray v1, flink
 * v1), passes each through roundTrip and reads the result back through its OrBuilder interface.
 * roundTrip is shared with the other proto tests: it asserts that parsing the bytes and merging
 * the printed JSON both rebuild an equal message, then returns the byte-parsed copy, so later
 * assertions read decoded data. Most assertions are about field presence: fields set to their
 * default value must still report has as true, unset ones false, and a default-instance
 * sub-message counts as set.
 */
package proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import org.junit.Test;

/**
 * The generated messages behind the tracked read interfaces: each family is built with nested
 * fields, round-tripped through bytes and JSON, and read back through the tracked interface.
 */
public class ReadInterfacesTest {

  /**
   * 1_700_000_000_000 ms is exactly 1_700_000_000 seconds, so the nested Timestamp has no nanos
   * and its JSON form parses back exactly.
   */
  private static final ObjectMeta META = ObjectMeta.newBuilder()
      .setName("obj-1")
      .setDeletionTimestamp(Timestamps.fromMillis(1_700_000_000_000L))
      .build();

  /** Parses the message back from its bytes and from its JSON; both must equal the original. */
  @SuppressWarnings("unchecked")
  static <T extends Message> T roundTrip(T message) throws Exception {
    // The unchecked cast holds because a generated message's parser returns that same message
    // type.
    T fromBytes = (T) message.getParserForType().parseFrom(message.toByteArray());
    assertEquals(message, fromBytes);
    // newBuilderForType gives an empty builder of the same type; merge fills it from the JSON
    // text, so a field lost in the JSON mapping makes the next equality fail.
    Message.Builder builder = message.newBuilderForType();
    JsonFormat.parser().merge(JsonFormat.printer().print(message), builder);
    assertEquals(message, builder.build());
    // Returns the byte-parsed copy so callers read decoded values; it equals the argument by the
    // assertion above.
    return fromBytes;
  }

  @Test
  public void sqlV2Function() throws Exception {
    sql.v2.FunctionOrBuilder function = roundTrip(sql.v2.Function.newBuilder()
        .setMetadata(META)
        .setCell("cell-1")
        .setSpec(sql.v2.FunctionSpec.newBuilder().setComment("").setClassName("com.example.Udf")
            .addConnectionRefs("conn-1"))
        .setStatus(sql.v2.FunctionStatus.newBuilder().setIsDeterministic(false)
            .addMetadata(sql.v2.FunctionMetadata.newBuilder().addArgumentNames("x")
                .addArgumentInfos(sql.v2.FunctionArgumentInfo.newBuilder().setArgumentStateTtl("1h"))))
        .build());
    assertTrue(function.getMetadata().hasDeletionTimestamp());
    sql.v2.FunctionSpecOrBuilder spec = function.getSpec();
    // Comment was set to the empty string, its default, so hasComment is true only because the
    // field keeps explicit presence through both round trips; type was never set.
    assertTrue(spec.hasComment());
    assertFalse(spec.hasType());
    assertEquals("conn-1", spec.getConnectionRefs(0));
    sql.v2.FunctionStatusOrBuilder status = function.getStatus();
    // isDeterministic was set to false, its default, yet presence is kept for the same reason.
    assertTrue(status.hasIsDeterministic());
    // Goes two repeated levels deep; metadata entry 0 and its argument info 0 are the only entries
    // added.
    sql.v2.FunctionArgumentInfoOrBuilder info = status.getMetadata(0).getArgumentInfos(0);
    assertEquals("1h", info.getArgumentStateTtl());
    // Only argumentStateTtl was set on this info, so argumentName has no presence.
    assertFalse(info.hasArgumentName());

    sql.v2.ModelRequestSpecOrBuilder request = roundTrip(sql.v2.ModelRequest.newBuilder()
        .setSpec(sql.v2.ModelRequestSpec.newBuilder().putOptions("provider", "openai")
            .setIgnoreExistenceCheck(true))
        .build()).getSpec();
    // getOptionsOrThrow throws for a missing key instead of returning a default, so a dropped map
    // entry fails here with an exception.
    assertEquals("openai", request.getOptionsOrThrow("provider"));
    // 3 is read back from the byte-parsed copy of a config with only maxOngoingRequests set.
    assertEquals(3, roundTrip(sql.v2.ModelDeploymentConfig.newBuilder().setMaxOngoingRequests(3)
        .build()).getMaxOngoingRequests());
  }

  @Test
  public void sqlV3Statement() throws Exception {
    // Identity is set to the empty string, its default, and phase to its UNSPECIFIED constant, so
    // hasPhase and hasIdentity below depend on presence, not on the values.
    sql.v3.StatementStatusOrBuilder status = roundTrip(sql.v3.StatementStatus.newBuilder()
        .setPhase(sql.v3.StatementStatus.Phase.PHASE_UNSPECIFIED)
        .putLatestOffsets("partition-0", "42")
        .addConditions(Condition.newBuilder().setType("Ready").setStatus(Condition.Status.True))
        .setResults(sql.v3.StatementResultsSpec.newBuilder().addUpsertColumns(2).setIsBounded(true))
        .addWarnings(sql.v3.StatementWarning.newBuilder().setReason("SLOW")
            .setCreatedAt(Timestamps.fromMillis(5)))
        .setIdentity("")
        .build());
    assertTrue(status.hasPhase());
    // publicPhase was never set, so it has no presence even though phase does.
    assertFalse(status.hasPublicPhase());
    assertTrue(status.hasIdentity());
    // The condition uses the meta type's own Status enum; its True constant must survive both
    // round trips.
    assertEquals(Condition.Status.True, status.getConditions(0).getStatus());
    assertEquals(2, status.getResults().getUpsertColumns(0));
    sql.v3.StatementWarningOrBuilder warning = status.getWarnings(0);
    // Timestamps.toMillis turns the nested timestamp back into milliseconds; the 5 ms set above
    // reads back as 5.
    assertEquals(5, Timestamps.toMillis(warning.getCreatedAt()));

    // A default-instance PrincipalInfo is still a repeated entry, so the count below is 1.
    sql.v3.TimeOrderedStatementOrBuilder ordered = roundTrip(sql.v3.TimeOrderedStatement.newBuilder()
        .setMetadata(META)
        .setSpec(sql.v3.TimeOrderedStatementSpec.newBuilder().setSqlKind("SELECT")
            .addPrincipals(sql.v3.PrincipalInfo.getDefaultInstance()))
        .setStatus(sql.v3.TimeOrderedStatementStatus.newBuilder().setIdentity("sa-1"))
        .build());
    assertEquals(1, ordered.getSpec().getPrincipalsCount());
    assertTrue(ordered.getStatus().hasIdentity());
    // Only identity was set on this status, so phase has no presence here.
    assertFalse(ordered.getStatus().hasPhase());
    sql.v3.StatementSpecOrBuilder spec = roundTrip(sql.v3.StatementSpec.newBuilder()
        .setSqlStatement("SELECT 1").putProperties("k", "v").setStopped(true).build());
    // With a null default the result is null only for a missing key; k maps to v.
    assertEquals("v", spec.getPropertiesOrDefault("k", null));
  }

  @Test
  public void networkV1() throws Exception {
    network.v1.LogicalClusterSNIIngressOrBuilder ingress = roundTrip(
        network.v1.LogicalClusterSNIIngress.newBuilder()
            .setMetadata(META)
            .setSpec(network.v1.LogicalClusterSNIIngressSpec.newBuilder().setPhysicalClusterId("pkc-1")
                .putSelector("app", "kafka").addPorts(network.v1.Port.getDefaultInstance()))
            .setStatus(network.v1.LogicalClusterSNIIngressStatus.newBuilder()
                .addConditions(Condition.newBuilder().setStatus(Condition.Status.False)))
            .build());
    network.v1.LogicalClusterSNIIngressSpecOrBuilder spec = ingress.getSpec();
    assertEquals("pkc-1", spec.getPhysicalClusterId());
    assertEquals("kafka", spec.getSelectorOrThrow("app"));
    // The condition has only its status set, to False, which must survive both bytes and JSON.
    assertEquals(Condition.Status.False, ingress.getStatus().getConditions(0).getStatus());
    network.v1.HealthCheckOrBuilder check = roundTrip(network.v1.HealthCheck.newBuilder().setPort(8080).build());
    assertEquals(8080, check.getPort());
    // NetworkDestination carries only the shared META, so metadata presence is the one check.
    assertTrue(roundTrip(network.v1.NetworkDestination.newBuilder().setMetadata(META).build()).hasMetadata());
  }

  @Test
  public void networkV1alpha() throws Exception {
    // Same message names as v1 in another package; only spec fields are set, so status has no
    // presence.
    network.v1alpha.LogicalClusterSNIIngressOrBuilder ingress = roundTrip(
        network.v1alpha.LogicalClusterSNIIngress.newBuilder()
            .setSpec(network.v1alpha.LogicalClusterSNIIngressSpec.newBuilder()
                .setPublishNotReadyAddresses(true).setSniIngressClassName("sni"))
            .build());
    assertTrue(ingress.getSpec().getPublishNotReadyAddresses());
    assertFalse(ingress.hasStatus());
    network.v1alpha.NetworkDestinationOrBuilder destination = roundTrip(
        network.v1alpha.NetworkDestination.newBuilder()
            .setStatus(network.v1alpha.NetworkDestinationStatus.getDefaultInstance()).build());
    // A default-instance status still sets the field, so hasStatus is true.
    assertTrue(destination.hasStatus());
  }

  @Test
  public void rayV1() throws Exception {
    // gpuGb set to 0.0 keeps presence while gpuPercentage, never set, has none; 1L << 33 is
    // 8589934592, above the int range, so the field must hold a 64-bit value through bytes and
    // JSON.
    ray.v1.ModelRuntimeOrBuilder runtime = roundTrip(ray.v1.ModelRuntime.newBuilder()
        .setGpuGb(0.0)
        .setRamRequired(1L << 33)
        .setHasTokenizer(true)
        .setTimeseries(ray.v1.TimeseriesConfig.getDefaultInstance())
        .build());
    assertTrue(runtime.hasGpuGb());
    assertFalse(runtime.hasGpuPercentage());
    assertEquals(1L << 33, runtime.getRamRequired());
    assertTrue(runtime.hasTimeseries());
    ray.v1.ModelDeploymentConfigOrBuilder config = roundTrip(ray.v1.ModelDeploymentConfig.newBuilder()
        .setModelConfig(ray.v1.ModelConfig.getDefaultInstance()).build());
    // modelConfig is a default instance, so present; maxOngoingRequests was never set.
    assertTrue(config.hasModelConfig());
    assertFalse(config.hasMaxOngoingRequests());
  }

  @Test
  public void flinkV1() throws Exception {
    flink.v1.ArtifactOrBuilder artifact = roundTrip(flink.v1.Artifact.newBuilder()
        .setMetadata(META)
        .setCell("cell-2")
        .setSpec(flink.v1.ArtifactSpec.getDefaultInstance())
        .build());
    assertEquals("obj-1", artifact.getMetadata().getName());
    // getCellBytes gives the UTF-8 bytes of the cell string, so it equals copyFromUtf8("cell-2");
    // status was never set.
    assertEquals(ByteString.copyFromUtf8("cell-2"), artifact.getCellBytes());
    assertTrue(artifact.hasSpec());
    assertFalse(artifact.hasStatus());
  }
}
