// Stand-in for the fork's generated CreateClusterLinks request message; the served protocol has
// no API key for it.
package org.apache.kafka.common.message;

public class CreateClusterLinksRequestData {
}
