/*
 * Gathers measurements from a Flow publisher into a thread-safe queue, so a test thread can wait
 * for them in arrival order. onSubscribe asks for unbounded demand, onNext appends, and next polls
 * with a timeout. Errors and completion are ignored, so a stream that fails or ends shows up only
 * as next returning null.
 */
package dse.lib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Keeps every measurement it is given, for the tests to take in order. */
public class Collector implements Flow.Subscriber<Measurement> {

    private final BlockingQueue<Measurement> measurements = new LinkedBlockingQueue<>();

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Long.MAX_VALUE counts as unbounded demand under Flow's rules, so the publisher never
        // waits for further requests.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(Measurement measurement) {
        measurements.add(measurement);
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onComplete() {
    }

    /** The next measurement, or null after the given milliseconds. */
    public Measurement next(long millis) throws InterruptedException {
        return measurements.poll(millis, TimeUnit.MILLISECONDS);
    }

    public Measurement next() throws InterruptedException {
        // Five seconds is the default wait; tests that expect nothing pass a shorter time and
        // assert null.
        return next(5000);
    }
}
