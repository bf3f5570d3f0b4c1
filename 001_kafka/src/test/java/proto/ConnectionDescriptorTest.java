/*
 * Checks that the generated file descriptor for the Connection proto lists its six message types
 * in declaration order and links the imported ObjectMeta type. It then builds a fully nested
 * Connection and passes it through ReadInterfacesTest.roundTrip, which asserts byte and JSON
 * equality, before reading fields back through the OrBuilder interfaces.
 */
package proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.util.Timestamps;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import sql.v3.Connection;
import sql.v3.ConnectionCondition;
import sql.v3.ConnectionOrBuilder;
import sql.v3.ConnectionOuterClass;
import sql.v3.ConnectionSpec;
import sql.v3.ConnectionStatus;
import sql.v3.EncryptedPayloadProvider;
import sql.v3.SensitivePayload;

/** The tracked ConnectionOuterClass descriptor, and the Connection messages that use it. */
public class ConnectionDescriptorTest {

  @Test
  public void descriptorResolvesAllSixMessageTypes() {
    Descriptors.FileDescriptor file = ConnectionOuterClass.getDescriptor();
    assertEquals("v3/Connection.proto", file.getName());
    // Collects simple names in the order getMessageTypes returns them, which is declaration order,
    // so the list comparison below also checks ordering.
    List<String> names = file.getMessageTypes().stream()
        .map(Descriptors.Descriptor::getName).collect(Collectors.toList());
    assertEquals(List.of("Connection", "ConnectionStatus", "ConnectionCondition", "ConnectionSpec",
        "SensitivePayload", "EncryptedPayloadProvider"), names);
    // The imported meta type resolves to the generated ObjectMeta, not to a placeholder.
    assertEquals(ObjectMeta.getDescriptor(),
        file.getMessageTypes().get(0).findFieldByName("metadata").getMessageType());
    // Index 5 is the last of the six names above; Descriptor does not override equals, so this
    // checks that the generated class returns the very descriptor object held by this file.
    assertEquals(file.getMessageTypes().get(5), EncryptedPayloadProvider.getDescriptor());
  }

  @Test
  public void connectionRoundTrip() throws Exception {
    // The message nests three builder levels (spec, auth data, payload provider) plus a repeated
    // condition with a Timestamp, so both round trips must handle nested messages and a well-known
    // type.
    ConnectionOrBuilder connection = ReadInterfacesTest.roundTrip(Connection.newBuilder()
        .setMetadata(ObjectMeta.newBuilder().setName("conn-1"))
        .setSpec(ConnectionSpec.newBuilder().setConnectionType("OPENAI").setEndpoint("https://localhost")
            .setAuthData(SensitivePayload.newBuilder().setEncryptedPayloadProvider(
                EncryptedPayloadProvider.newBuilder().setPayload(ByteString.copyFromUtf8("secret")))))
        .setStatus(ConnectionStatus.newBuilder().addConditions(ConnectionCondition.newBuilder()
            .setType("Ready").setStatus("True").setLastTransitionTime(Timestamps.fromMillis(9))))
        .build());
    assertEquals("conn-1", connection.getMetadata().getName());
    // This holds only because the provider was set; the next line shows the same accessor is false
    // on the default instance, so together they prove presence is tracked.
    assertTrue(connection.getSpec().getAuthData().hasEncryptedPayloadProvider());
    assertFalse(SensitivePayload.getDefaultInstance().hasEncryptedPayloadProvider());
    // Condition 0 is the single condition added, and its status is the string True, not a boolean
    // or enum.
    assertEquals("True", connection.getStatusOrBuilder().getConditionsOrBuilder(0).getStatus());
  }
}
