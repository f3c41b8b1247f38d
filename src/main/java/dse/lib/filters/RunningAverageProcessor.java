/*
 * Smooths a stream of measurements over a sliding window: each item is buffered, and once
 * averageOver items are held it publishes an averaged distance and/or profile measurement,
 * whichever the newest item carries, then drops the oldest. It subscribes upstream and republishes
 * through the inherited submit, pulling one item at a time. Upstream completion or error closes
 * its own subscribers.
 */
package dse.lib.filters;

import dse.lib.Coordinate;
import dse.lib.Measurement;
import dse.lib.ProfileConversion;

import java.util.ArrayDeque;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunningAverageProcessor extends SubmissionPublisher<Measurement>
		implements Flow.Processor<Measurement, Measurement> {

	private final static Logger log = LoggerFactory.getLogger(RunningAverageProcessor.class);
	private final ProfileConversion profileConversion = ProfileConversion.getInstance();

	private final int averageOver;
	private final ArrayDeque<Measurement> measurementDeque;
	private Flow.Subscription subscription;

	public RunningAverageProcessor() {
		this(15);
	}

	public RunningAverageProcessor(int averageOver) {
		super();
		this.averageOver = averageOver;
		this.measurementDeque = new ArrayDeque<>(averageOver);
	}

	@Override
	public void onSubscribe(Flow.Subscription subscription) {
		log.debug("onSubscribe()");
		this.subscription = subscription;
		this.subscription.request(1L);
	}

	@Override
	public void onNext(Measurement measurement) {
		this.measurementDeque.offer(measurement);

		// Emits only once the window is full. With averageOver 3, items 1 and 2 are just stored,
		// item 3 emits the average of 1 to 3 and drops 1, and item 4 averages 2 to 4, so the deque
		// holds averageOver-1 items between calls.
		if (this.measurementDeque.size() >= averageOver) {
			if (measurement.hasDistance()) {
				this.submit(buildAverageDistanceMeasurement(measurement.sequence(), measurement.timestamp()));
			}
			if (measurement.hasProfile()) {
				this.submit(buildAverageProfileMeasurement(measurement.coordinates().length,
						measurement.sequence(), measurement.timestamp()));
			}
			this.measurementDeque.remove();
		}
		// Asks for the next item only after this one is handled, so at most one upstream item is
		// outstanding.
		this.subscription.request(1L);
	}

	@Override
	public void onError(Throwable e) {
		log.warn("onError() - {}", e.getMessage());
		this.closeExceptionally(e);
	}

	@Override
	public void onComplete() {
		log.debug("onComplete()");
		this.close();
	}

	private Measurement buildAverageDistanceMeasurement(int sequence, long timestamp) {
		int count = 0;
		float sum = 0;

		for (Measurement measurement : this.measurementDeque) {
			count++;
			sum += measurement.distance();
		}
		// Mean of every buffered distance, rounded to the nearest int: 10, 11 and 13 sum to 34,
		// and 34/3 ≈ 11.33 rounds to 11.
		return new Measurement(Math.round(sum / count), sequence, timestamp);
	}

	private Measurement buildAverageProfileMeasurement(int coordinateCount, int sequence, long timestamp) {
		Coordinate[] coordinates = new Coordinate[coordinateCount];

		for (int index = 0; index < coordinateCount; index++) {
			coordinates[index] = this.calculateAverageCoordinateForPosition(index);
		}
		return new Measurement(coordinates, sequence, timestamp);
	}

	/**
	 * Averages the p value at one coordinate index across the window and converts the rounded
	 * result back to a coordinate for that index; each buffered measurement needs at least
	 * position+1 coordinates.
	 */
	private Coordinate calculateAverageCoordinateForPosition(int position) {
		int count = 0;
		float sum = 0;

		for (Measurement measurement : this.measurementDeque) {
			count++;
			sum += measurement.coordinates()[position].p();
		}
		return this.profileConversion.polarToCoordinate(Math.round(sum / count), position);
	}

}
