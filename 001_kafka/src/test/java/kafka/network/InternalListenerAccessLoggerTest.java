/*
 * Checks that InternalListenerAccessLogger writes an audit line for a request on the INTERNAL
 * listener, repeats it for the same access only after an hour, and writes nothing for another
 * listener. A java.util.logging handler collects the messages of the logger named LOGGER_NAME. A
 * hand-driven Time moves forward only through sleep, so the hour passes without waiting. The
 * logger's level and handler are restored in finally so other tests see it unchanged.
 */
package kafka.network;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Time;
import org.junit.Test;

public class InternalListenerAccessLoggerTest {

  /** The audit logger, at DEBUG (FINE) while the test runs; held so it is not collected. */
  private static final Logger AUDIT = Logger.getLogger(InternalListenerAccessLogger.LOGGER_NAME);

  /**
   * Builds a METADATA v12 request from the loopback address with principal User:alice on the given
   * listener, whose name is normalised.
   */
  private static RequestContext request(String listener, String clientId) {
    return new RequestContext(new RequestHeader(ApiKeys.METADATA, (short) 12, clientId, 1), "connection-1",
        InetAddress.getLoopbackAddress(), new KafkaPrincipal("User", "alice"), ListenerName.normalised(listener),
        SecurityProtocol.PLAINTEXT, ClientInformation.EMPTY, false);
  }

  @Test
  public void logsEachInternalAccessOncePerHourAndNoExternalOne() {
    List<String> records = new CopyOnWriteArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        records.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    // The clock lives in a one-element array so the anonymous Time can change it.
    long[] nanos = {0L};
    Time time = new Time() {
      @Override
      public long milliseconds() {
        // Milliseconds come from the nanosecond counter; for example, sleep(60_000) adds
        // 60_000_000_000 ns, which reads back as 60_000 ms.
        return nanos[0] / 1_000_000L;
      }

      @Override
      public long nanoseconds() {
        return nanos[0];
      }

      @Override
      public void sleep(long ms) {
        nanos[0] += ms * 1_000_000L;
      }
    };
    // FINE lets the logger's debug-level records through to the handler.
    AUDIT.setLevel(Level.FINE);
    AUDIT.addHandler(handler);
    // Clears what earlier tests logged, so the first call here logs.
    InternalListenerAccessLogger.resetForTest();
    try {
      // The client id holds a newline, which must not reach the log line as is.
      InternalListenerAccessLogger.maybeLog(request("INTERNAL", "app\n1"), time);
      time.sleep(60_000);
      // The same access one minute later is not logged again.
      InternalListenerAccessLogger.maybeLog(request("INTERNAL", "app\n1"), time);
      // A request on EXTERNAL_SASL is never logged, so the list still holds a single record.
      InternalListenerAccessLogger.maybeLog(request("EXTERNAL_SASL", "app"), time);
      // The newline shows as '?', and the principal is written as type:name.
      assertEquals(List.of("listener=INTERNAL clientId=app?1 remoteHost=127.0.0.1 principal=User:alice"), records);

      // Another hour takes the clock to 61 minutes, so the same access is logged a second time.
      time.sleep(3_600_000);
      InternalListenerAccessLogger.maybeLog(request("INTERNAL", "app\n1"), time);
      assertEquals(2, records.size());
    } finally {
      // setLevel(null) makes the logger inherit its parent's level again.
      AUDIT.removeHandler(handler);
      AUDIT.setLevel(null);
    }
  }
}
