// Stand-in for the egress DNS library's address check: only public unicast addresses pass.
package io.confluent.networking.egress.resolver.v2;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsValidator {
    public enum Code { VALID, INVALID_ADDRESS, NON_PUBLIC_ADDRESS }

    public record Result(boolean isSuccess, Code getCode, String getMessage) {
    }

    public static Result isIPValid(String ipAddress) {
        InetAddress address;
        try {
            // A literal address is parsed without a lookup.
            address = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            return new Result(false, Code.INVALID_ADDRESS, e.getMessage());
        }
        if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress())
            return new Result(false, Code.NON_PUBLIC_ADDRESS, ipAddress + " is not a public unicast address");
        return new Result(true, Code.VALID, "");
    }
}
