package kafka.network;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

/**
 * Runs operations after a delay on their stream's event loop, with at most a maximum of them
 * waiting at once (no maximum when it is 0 or less): past the maximum an operation runs at once.
 */
public class ConcurrentScheduledOperationLimiter {

    private final int maxConcurrentScheduledOperations;
    private final Logger log;
    private final AtomicInteger delayedCount = new AtomicInteger();

    public ConcurrentScheduledOperationLimiter(int maxConcurrentScheduledOperations, LogContext logContext) {
        this.maxConcurrentScheduledOperations = maxConcurrentScheduledOperations;
        this.log = logContext.logger(ConcurrentScheduledOperationLimiter.class);
    }

    public void handleDelayedOperation(NettyStream stream, long delayMs, Runnable operation) {
        if (maxConcurrentScheduledOperations > 0 && delayedCount.get() >= maxConcurrentScheduledOperations) {
            log.debug("{} operations are delayed already, running the one of stream {} now",
                    maxConcurrentScheduledOperations, stream.streamId());
            operation.run();
            return;
        }
        delayedCount.incrementAndGet();
        stream.scheduleWithDelayOnEventLoop(() -> {
            delayedCount.decrementAndGet();
            operation.run();
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public int getCurrentDelayedCount() {
        return delayedCount.get();
    }

    public int getMaxConcurrentScheduledOperations() {
        return maxConcurrentScheduledOperations;
    }
}
