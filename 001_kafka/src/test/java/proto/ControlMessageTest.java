/*
 * Round-trips BrokerToEdgeControlMessage with each member of its payload oneof and checks that the
 * payload case, the has-methods and the defaults follow oneof rules. The first message is also
 * printed and reparsed in protobuf text format, a third serialization besides the byte and JSON
 * checks done by ReadInterfacesTest.roundTrip.
 */
package proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import io.confluent.k2proxy.controlmessage.proto.BrokerToEdgeControlMessage;
import io.confluent.k2proxy.controlmessage.proto.BrokerToEdgeControlMessage.PayloadCase;
import io.confluent.k2proxy.controlmessage.proto.Principal;
import io.confluent.k2proxy.controlmessage.proto.TenantContext;
import io.confluent.k2proxy.controlmessage.proto.TenantContextOrBuilder;
import io.confluent.k2proxy.policy.proto.TenantPolicyBundle;
import org.junit.Test;

/** The tracked broker-to-edge control message classes against the generated descriptor. */
public class ControlMessageTest {

  @Test
  public void tenantContextAndPolicyBundle() throws Exception {
    BrokerToEdgeControlMessage context = ReadInterfacesTest.roundTrip(BrokerToEdgeControlMessage.newBuilder()
        .setTenantContext(TenantContext.newBuilder().setLkc("lkc-1").setOrganizationId("org-1")
            .setPrincipal(Principal.newBuilder().setType("User").setName("u-1")))
        .build());
    // getPayloadCase names the oneof member that is set; TENANT_CONTEXT follows from
    // setTenantContext above.
    assertEquals(PayloadCase.TENANT_CONTEXT, context.getPayloadCase());
    TenantContextOrBuilder tenant = context.getTenantContext();
    assertEquals("lkc-1", tenant.getLkc());
    // Environment id was never set, so its getter returns the empty string rather than null.
    assertEquals("", tenant.getEnvironmentId());
    assertEquals("u-1", tenant.getPrincipal().getName());
    // Printing to text format and parsing back must give a message equal to the round-tripped one.
    assertEquals(context, TextFormat.parse(TextFormat.printer().printToString(context),
        BrokerToEdgeControlMessage.class));

    // Even an empty bundle selects its oneof member, so the case is TENANT_POLICY_BUNDLE although
    // the bundle carries no data.
    BrokerToEdgeControlMessage empty = ReadInterfacesTest.roundTrip(BrokerToEdgeControlMessage.newBuilder()
        .setTenantPolicyBundle(TenantPolicyBundle.getDefaultInstance()).build());
    assertEquals(PayloadCase.TENANT_POLICY_BUNDLE, empty.getPayloadCase());
    assertFalse(empty.hasTenantContext());

    // Setting another member of the oneof replaces the one before.
    BrokerToEdgeControlMessage policies = ReadInterfacesTest.roundTrip(context.toBuilder()
        .setTenantPolicyBundle(TenantPolicyBundle.newBuilder().addPolicies(ByteString.copyFromUtf8("p1")))
        .build());
    assertTrue(policies.hasTenantPolicyBundle());
    assertFalse(policies.hasTenantContext());
    // Entry 0 is the single bytes value added; ByteString equality compares content.
    assertEquals(ByteString.copyFromUtf8("p1"), policies.getTenantPolicyBundle().getPolicies(0));
  }
}
