/*
 * Starts stubs/SensorStandIn.java in a child JVM on a fresh pseudo-terminal path and lets tests
 * wait for lines it prints. The constructor launches the process, has a daemon thread echo its
 * output and queue every line, and blocks until a line containing ready appears. await then takes
 * lines off that queue until one matches, and close ends the process. Lines passed over by await
 * are gone, so a later await sees only newer output.
 */
package dse.lib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The sensor stand-in, started the README's way on a link path of the test's own. */
public class StandIn implements AutoCloseable {

    private static int count;

    /**
     * The process id and a counter make the path differ between JVMs and between instances, so
     * several of these can run at once.
     */
    public final String port = "/dev/ttyDSEtest" + ProcessHandle.current().pid() + "n" + count++;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Process process;

    public StandIn(String... options) throws Exception {
        // The running JVM's own launcher runs the source file, with java from the path only if
        // that launcher is unknown; the relative path needs the project folder as working
        // directory.
        var command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "stubs/SensorStandIn.java", "--port", port));
        command.addAll(List.of(options));
        // Error output joins standard output, so socat's messages and exceptions are also queued
        // and echoed.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        var reader = new Thread(() -> {
            try (var output = process.inputReader()) {
                output.lines().peek(System.out::println).forEach(lines::add);
            } catch (IOException | UncheckedIOException e) {
                // The stand-in has stopped.
            }
        });
        // As a daemon, the reader does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        await("ready");
    }

    /** Waits for the stand-in to print a line that holds the text, and returns that line. */
    public String await(String text) throws InterruptedException {
        // Each poll waits up to 20 seconds for the next line, so the total wait grows while
        // unrelated lines keep coming.
        for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError("The stand-in printed no line with " + text);
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks the process to stop, and waitFor blocks until it has.
        process.destroy();
        process.waitFor();
    }
}
