/*
 * Example of dse.lib as another program calls it: streams distances from the sensor on the serial
 * port named on the command line through a running average, asks once for the temperature, prints
 * what arrives for a few seconds, then stops and closes the port. The README shows how to run it.
 */

import dse.lib.SerialDistanceSensor;
import dse.lib.SerialSensorPort;
import dse.lib.TelegramHandler16Bit;
import dse.lib.filters.RunningAverageProcessor;

public class StreamExample {

    public static void main(String[] args) throws Exception {
        SerialSensorPort port = SerialDistanceSensor.getSerialPortByPath(args[0]);
        if (port == null) {
            System.out.println("No serial port " + args[0] + "; these are:");
            SerialDistanceSensor.printSerialPorts();
            return;
        }
        var sensor = new SerialDistanceSensor();
        sensor.setTelegramHandler(new TelegramHandler16Bit());
        sensor.openPort(port, 38400);

        // The average over the last 5 distances.
        var average = new RunningAverageProcessor(5);
        sensor.subscribe(average);
        average.consume(measurement -> System.out.println("Average distance: " + measurement.getAscii()));

        sensor.start();
        Thread.sleep(1000);
        sensor.temperature();
        Thread.sleep(2000);
        System.out.println("Temperature: " + sensor.getTemperature());

        sensor.stop();
        sensor.closePort();
    }
}
