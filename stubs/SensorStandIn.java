/*
 * Stand-in for the DSE optical displacement sensor, a device these machines lack. It is not part of
 * the program: it plays the sensor on a pseudo-terminal so that the Select utility and dse.lib can
 * be run and tested. Start it with the JDK alone (socat must be installed):
 *
 *   java stubs/SensorStandIn.java [--port /dev/ttyDSE0] [--serial 123456] [--settings 4,0,0,8,0,0]
 *        [--values 1000,1500,2000,42] [--bits 16|18] [--profile] [--interval 10] [--temperature 235]
 *        [--max-pixel 321] [--light-level 654] [--pixels 10,20,30] [--peak-pause 0] [--ignore QUERY]
 *
 * socat makes a virtual cable of two pseudo-terminals; the program's end is linked at --port, this
 * stand-in reads and writes the other end. It answers the commands that SerialSensor sends and, while
 * the program has the port open, streams the --values in turn between them. Everything it sends
 * comes from its options or from what was written to it. --peak-pause holds back the second half of
 * the peak telegram for that many milliseconds; the --ignore command is printed but not answered.
 * Stop it with Ctrl-C.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SensorStandIn {

    private static final int SWEEP = 400;
    private static final int ACKNOWLEDGE = 111;
    private static final int[] PEAK_HEADERS = {25, 45, 100, 110};

    private final Map<String, byte[]> commands = new LinkedHashMap<>();
    private final Map<String, String> options;
    private final int[] words = new int[15];
    private final int[] values;
    private final int[] pixels;
    private final int bits;
    private final boolean profile;

    private OutputStream out;
    private String programEnd;
    private long socatPid;

    // What has been received of a command, and the exchange it is in.
    private byte[] pending = new byte[0];
    private byte[] payload;
    private int payloadLength;
    private boolean listening;
    private boolean serialAsked;
    private boolean peakMode;
    private boolean ascii;
    private long lastByte;

    // Where the stream stands.
    private int next;
    private boolean highHeader;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].substring(2);
            boolean flag = i + 1 == args.length || args[i + 1].startsWith("--");
            options.put(name, flag ? "true" : args[++i]);
        }
        new SensorStandIn(options).run();
    }

    SensorStandIn(Map<String, String> options) {
        this.options = options;
        int[] settings = list("settings", "4,0,0,8,0,0");
        System.arraycopy(settings, 0, words, 0, Math.min(settings.length, 6));
        values = list("values", "1000,1500,2000,42");
        pixels = list("pixels", "10,20,30");
        bits = Integer.parseInt(options.getOrDefault("bits", "16"));
        profile = options.containsKey("profile");
        commands.put("LISTEN", new byte[]{23, 103, (byte) 204, 18});
        commands.put("SERIAL", new byte[]{0x37, 0x42, 0x4D});
        commands.put("SERIAL END", new byte[]{88});
        commands.put("QUERY", new byte[]{77});
        commands.put("WRITE", new byte[]{7});
        commands.put("PEAK", new byte[]{69, (byte) 169});
        commands.put("TEMPERATURE", new byte[]{22, 44, 66});
        commands.put("ABORT", new byte[]{1, 1, 1, 1});
        commands.put("ASON", "ASON".getBytes());
        commands.put("ASOFF", "ASOFF".getBytes());
    }

    private int[] list(String name, String fallback) {
        return Arrays.stream(options.getOrDefault(name, fallback).split(",")).mapToInt(Integer::parseInt).toArray();
    }

    private int number(String name, String fallback) {
        return Integer.parseInt(options.getOrDefault(name, fallback));
    }

    void run() throws Exception {
        String port = options.getOrDefault("port", "/dev/ttyDSE0");
        Path sensorEnd = Files.createTempDirectory("dse-stand-in").resolve("sensor");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + sensorEnd)
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        while (!Files.exists(sensorEnd)) {
            if (!socat.isAlive()) {
                throw new IOException("socat could not link " + port);
            }
            Thread.sleep(20);
        }
        socatPid = socat.pid();
        programEnd = Path.of(port).toRealPath().toString();
        out = new FileOutputStream(sensorEnd.toFile());
        var in = new FileInputStream(sensorEnd.toFile());
        System.out.printf("Sensor stand-in ready on %s, words %s%n", port, Arrays.toString(Arrays.copyOf(words, 6)));

        Thread streamer = new Thread(this::stream);
        streamer.setDaemon(true);
        streamer.start();
        try {
            for (int b = in.read(); b >= 0; b = in.read()) {
                received(b);
            }
        } catch (IOException e) {
            System.out.println("Port closed: " + e.getMessage());
        }
    }

    /** Streams the values in turn while the program has its end open and no exchange is going on. */
    private void stream() {
        int interval = number("interval", "10");
        long checked = 0;
        boolean open = false;
        try {
            while (true) {
                Thread.sleep(interval);
                if (System.currentTimeMillis() - checked > 200) {
                    open = programHasPortOpen();
                    checked = System.currentTimeMillis();
                }
                synchronized (this) {
                    if (open && !busy()) {
                        int index = next;
                        next = (next + 1) % (profile ? SWEEP : values.length);
                        send(values[index % values.length], profile && index == 0);
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            System.out.println("Stream ended: " + e.getMessage());
        }
    }

    /** Whether a process other than socat holds the program's end, as a sensor's line has a listener. */
    private boolean programHasPortOpen() {
        File[] processes = new File("/proc").listFiles(
                p -> p.getName().matches("\\d+") && !p.getName().equals(String.valueOf(socatPid)));
        for (File process : processes == null ? new File[0] : processes) {
            File[] fds = new File(process, "fd").listFiles();
            for (File fd : fds == null ? new File[0] : fds) {
                try {
                    if (Files.readSymbolicLink(fd.toPath()).toString().equals(programEnd)) {
                        return true;
                    }
                } catch (IOException e) {
                    // The descriptor closed while it was looked at.
                }
            }
        }
        return false;
    }

    private boolean busy() {
        return pending.length > 0 || payload != null || listening || serialAsked || peakMode;
    }

    /** Sends one value as header, LSB, MSB, or as a text line in ASCII mode. */
    private void send(int value, boolean sweepStart) throws IOException {
        if (ascii) {
            out.write((value + "\r\n").getBytes());
            return;
        }
        highHeader = !highHeader;
        int header = bits == 18 ? (highHeader ? 0xA8 : 0x54) | (value & 3) : (highHeader ? 0xAA : 0x55);
        int data = bits == 18 ? value >> 2 : value;
        out.write(new byte[]{(byte) (sweepStart ? 0xFF : header), (byte) data, (byte) (data >> 8)});
    }

    private synchronized void received(int b) throws IOException, InterruptedException {
        // A command left unfinished for a while lost bytes on the way; the next byte starts anew.
        if ((pending.length > 0 || payload != null) && System.currentTimeMillis() - lastByte > 200) {
            System.out.println("Dropped an unfinished command");
            pending = new byte[0];
            payload = null;
        }
        lastByte = System.currentTimeMillis();
        if (payload != null) {
            payload[payloadLength++] = (byte) b;
            if (payloadLength == payload.length) {
                write(payload);
                payload = null;
            }
            return;
        }
        pending = Arrays.copyOf(pending, pending.length + 1);
        pending[pending.length - 1] = (byte) b;
        while (pending.length > 0 && commands.values().stream().noneMatch(
                c -> c.length >= pending.length && Arrays.equals(c, 0, pending.length, pending, 0, pending.length))) {
            System.out.println("Ignored byte " + (pending[0] & 0xFF));
            pending = Arrays.copyOfRange(pending, 1, pending.length);
        }
        for (var command : commands.entrySet()) {
            if (Arrays.equals(command.getValue(), pending)) {
                pending = new byte[0];
                System.out.println(command.getKey());
                execute(command.getKey());
                return;
            }
        }
    }

    private void execute(String command) throws IOException, InterruptedException {
        boolean listened = listening;
        listening = false;
        if (command.equals(options.get("ignore"))) {
            return;
        }
        switch (command) {
            case "LISTEN" -> listening = true;
            case "SERIAL" -> serialAsked = true;
            case "SERIAL END" -> {
                if (serialAsked) {
                    int serial = number("serial", "123456");
                    out.write(new byte[]{(byte) ACKNOWLEDGE, (byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial});
                }
                serialAsked = false;
            }
            case "QUERY" -> {
                if (listened) {
                    var reply = new byte[31];
                    for (int i = 0; i < words.length; i++) {
                        reply[2 * i] = (byte) (words[i] >> 8);
                        reply[2 * i + 1] = (byte) words[i];
                    }
                    reply[30] = (byte) ACKNOWLEDGE;
                    out.write(reply);
                }
            }
            case "WRITE" -> {
                if (listened) {
                    payload = new byte[64];
                    payloadLength = 0;
                }
            }
            case "PEAK" -> {
                if (listened) {
                    peakMode = !peakMode;
                    if (peakMode) {
                        sendPeak();
                    }
                }
            }
            case "ABORT" -> peakMode = false;
            case "TEMPERATURE" -> {
                send(0x0B, false);
                send(number("temperature", "235"), false);
            }
            case "ASON" -> ascii = true;
            case "ASOFF" -> ascii = false;
            default -> throw new IllegalStateException(command);
        }
    }

    /** Each 4-byte group whose flags are 0xFF replaces the stored word. */
    private void write(byte[] telegram) {
        for (int i = 0; i < 6; i++) {
            if (telegram[4 * i] == (byte) 0xFF && telegram[4 * i + 2] == (byte) 0xFF) {
                words[i] = (telegram[4 * i + 1] & 0xFF) << 8 | telegram[4 * i + 3] & 0xFF;
            }
        }
        System.out.println("Words " + Arrays.toString(Arrays.copyOf(words, 6)));
    }

    private void sendPeak() throws IOException, InterruptedException {
        int maxPixel = number("max-pixel", "321");
        int lightLevel = number("light-level", "654");
        var telegram = new byte[108];
        for (int i = 0; i < 4; i++) {
            telegram[i] = (byte) PEAK_HEADERS[i];
        }
        telegram[4] = (byte) maxPixel;
        telegram[5] = (byte) (maxPixel >> 8);
        telegram[6] = (byte) lightLevel;
        telegram[7] = (byte) (lightLevel >> 8);
        for (int i = 0; i < 100; i++) {
            telegram[8 + i] = (byte) pixels[i % pixels.length];
        }
        out.write(telegram, 0, 58);
        Thread.sleep(number("peak-pause", "0"));
        out.write(telegram, 58, 50);
    }
}
