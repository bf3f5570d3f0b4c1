/*
 * Keeps the cipher and client-software details registered for a connection in two volatile fields,
 * so a value written on one thread is seen by readers on others. Each register call replaces the
 * earlier value, and each getter returns null until its first registration.
 */
package kafka.network.netty;

import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.CipherInformation;
import org.apache.kafka.common.network.ClientInformation;

/** What is known of a stream's client: its software and the cipher its connection uses. */
class NettyMetadataRegistry implements ChannelMetadataRegistry {

    private volatile CipherInformation cipherInformation;
    private volatile ClientInformation clientInformation;

    NettyMetadataRegistry(Selector.SelectorMetrics selectorMetrics) {
    }

    @Override
    public void registerCipherInformation(CipherInformation cipherInformation) {
        this.cipherInformation = cipherInformation;
    }

    @Override
    public CipherInformation cipherInformation() {
        return cipherInformation;
    }

    @Override
    public void registerClientInformation(ClientInformation clientInformation) {
        this.clientInformation = clientInformation;
    }

    @Override
    public ClientInformation clientInformation() {
        return clientInformation;
    }

    /**
     * Closing does nothing because the registry holds nothing that needs releasing.
     */
    @Override
    public void close() {
    }
}
