package dse.lib;

import java.util.concurrent.Flow;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Selector Sensor Implementation.
 *
 * Device-specific parameters must implemented in the concrete extension classes
 * of this abstract class and according to the design of the implemented sensor.
 */
public abstract class Sensor {

    private static final Logger log = LoggerFactory.getLogger(Sensor.class);
    /**
     * This is protected so subclasses can mark when processing starts and stops. isProcessing
     * reads it.
     */
    protected final AtomicBoolean isProcessing;
    private int frequency;
    private long timestamp;
    private int temperature;
    private boolean tempNext;
    private final SubmissionPublisher<Measurement> submissionPublisher;
    protected TelegramHandler telegramHandler;

    /**
     * Constructor.
     */
    public Sensor() {
        isProcessing = new AtomicBoolean(false);
        frequency = 0; // frequency debug
        timestamp = 0; // frequency debug
        temperature = 0;
        tempNext = false;
        // Delivery runs on the common ForkJoinPool with a buffer of 1024 items per subscriber.
        submissionPublisher = new SubmissionPublisher<>(ForkJoinPool.commonPool(), 1024);
    }

    /**
     * Begin sensor operation. Must be implemented in each sensor type.
     */
    public abstract void start();

    /**
     * Stop sensor operation. Must be implemented in each sensor type.
     */
    public abstract void stop();

    /**
     * Process the data that is coming into the sensor.
     * <p>
     * This must be implemented separately by each device sub-class according
     * data and output types. When processing is complete, the onMeasurement()
     * method must be used to publish the measurement.
     * </p>
     *
     * @param value byte received from the sensor, 0 to 255
     * @throws dse.lib.TelegramException
     */
    protected abstract void process(int value) throws TelegramException;

    /**
     * Set the sensor property specified with the value.
     *
     * @param key name of device property as it appears in the literature
     * @param value desired value of device propterty
     */
    public abstract void setProperty(String key, String value);

    /**
     * Get the sensor type.
     *
     * @return the sensor type
     */
    public abstract String getType();

    /**
     * Sets Telegram Handler for this sensor.
     * <p>
     * The concrete class helps control how Telegrams are handled at runtime.
     * Therefore, handlers are concrete classes of Telegram Handler. Each sensor
     * requires it's own unique handler implementation and derives its practical
     * use from the abstract class.
     * </p>
     *
     * @param handler the Telegram Handler for extracting Sensor objects
     */
    public void setTelegramHandler(TelegramHandler handler) {
        // Handlers are compared by toString, so a new handler with the same text is dropped.
        // Passing null throws once a handler is set.
        if (telegramHandler != null && telegramHandler.toString().equals(handler.toString())) {
            log.debug("setTelegramHandler() - Telegram handler already set to same type");
            return;
        }
        telegramHandler = handler;
    }

    /**
     * Get the configured Telegram Handler for this Sensor
     */
    public TelegramHandler getTelegramHandler() {
        return telegramHandler;
    }

    /**
     * Subscribe a sensor measurement subscriber to publisher
     *
     * @param sub {@link Flow.Subscriber } to Sensor Distance measurements
     */
    public void subscribe(Flow.Subscriber<Measurement> sub) {
        log.debug("subscribe() - {}", sub);
        submissionPublisher.subscribe(sub);
    }

    /**
     * Unsubscribe all subscribers from publisher, closing publisher.
     */
    public void unsubscribe() {
        // Closing sends onComplete to current subscribers. A later subscribe completes at once,
        // and a later offer throws IllegalStateException.
        submissionPublisher.close();
    }

    /**
     * Return the number of active subscribers
     *
     * Useful for testing if subscribers subscribed correctly.
     *
     * @return the number of subscribers
     */
    public int getNumberOfSubscribers() {
        return submissionPublisher.getNumberOfSubscribers();
    }

    /**
     * Handle new measurement.
     * <p>
     * The measurement is submitted directly into the stream to publish to
     * subscribers.
     *
     * @param measurement the measurement to publish
     */
    protected void onMeasurement(Measurement measurement) {
        // This counts measurements per window of just over one second, with timestamp in
        // nanoseconds.
        frequency++;
        if (System.nanoTime() - timestamp > 1000000000) {
            timestamp = System.nanoTime();
            log.debug("onMeasurement() - Producer Frequency: {}", frequency);
            frequency = 0;
        }
        // submit data to all subscribers as is
        submissionPublisher.offer(measurement, null);
    }

    /**
     * Build a Measurement object.
     * <p>
     * Check if measurement received is temperature measurement and build if so. Otherwise,
     * build other sensor data in Measurement objects.
     * </p>
     *
     * @param measurement currently retrieved measurement by sensor
     * @return the Measurement object
     */
    protected Measurement buildMeasurement(int measurement) {
        // This is checked first so the value after the 0x0B marker is always taken as a
        // temperature, even below 100.
        if (tempNext) {
            tempNext = false;
            temperature = measurement;
            System.err.println("TEMP NOW: " + temperature);
            return new Measurement(MeasurementType.TEMP, measurement);
        }
        // Check if next data sent by sensor is temperature data
        if (measurement == 0x0B) {
            tempNext = true;
            System.err.println("TEMP NEXT");
        }
        // Values below 100 become error measurements, and 100 and up become distances.
        if (measurement < 100) { // error code, will be less than 100
            return new Measurement(MeasurementType.ERROR, measurement);
        }
        return new Measurement(measurement);
    }

    /**
     * Build an array of Coordinate objects.
     *
     * @param coordinates array of coordinate objects built from sensor polar data
     * @return the Measurement object
     */
    protected Measurement buildMeasurement(Coordinate[] coordinates) {
        if (coordinates == null || coordinates.length == 0) {
            // A missing or empty profile becomes an error measurement with code 0.
            return new Measurement(MeasurementType.ERROR, 0);
        }
        return new Measurement(coordinates);
    }

    /**
     * Get processing status.
     *
     * @return if true then processing is actively ongoing
     */
    public boolean isProcessing() {
        return this.isProcessing.get();
    }

    /**
     * Get last temperature measurement.
     *
     * @return temperature value sent by sensor
     */
    public float getTemperature() {
        // The value is in tenths, so 235 gives 23.5. It stays 0 until a temperature has been
        // received.
        return temperature / 10.f;
    }
}
