/*
 * Drives the Select utility's JavaFX window as Main builds it, against a shared StandIn with
 * serial 123456 and words 17,300,5,16,7,50. user.home points at a temporary folder, so the
 * saved-settings file starts empty. The tests run in a fixed order because they share that file
 * and the process: test 2 saves the port the later tests use, test 4 leaves updated words behind,
 * and test 7 closes the process. Every access to controls goes through onFx, which runs it on the
 * FX thread and waits for it.
 */
package dse.select;

import static org.junit.jupiter.api.Assertions.*;

import atlantafx.base.theme.PrimerLight;
import dse.lib.BaudRate;
import dse.lib.SerialSensorPort;
import dse.lib.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The utility as Main starts it, against the sensor stand-in, with its settings in a home of its own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class MainTest {

	private static Path home;
	private static StandIn standIn;

	@BeforeAll
	static void startUp(@TempDir Path tempHome) throws Exception {
		home = tempHome;
		// Set before any Main starts, so Main reads and writes .config/dse-select.properties under
		// the temporary folder.
		System.setProperty("user.home", home.toString());
		standIn = new StandIn("--serial", "123456", "--settings", "17,300,5,16,7,50");
		// startup brings up the FX toolkit once for the JVM without an Application class.
		Platform.startup(() -> {
		});
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.close();
	}

	private static <T> T onFx(Callable<T> call) throws Exception {
		var task = new FutureTask<>(call);
		Platform.runLater(task);
		// The 30-second wait bounds a hung FX call, and an exception inside the call surfaces here
		// wrapped in ExecutionException.
		return task.get(30, TimeUnit.SECONDS);
	}

	private static Stage start() throws Exception {
		return onFx(() -> {
			var stage = new Stage();
			new Main().start(stage);
			return stage;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T extends Node> T find(Stage stage, String id) {
		// Looks a control up by its CSS id; the unchecked cast means a wrong type fails only where
		// the control is used.
		return (T) stage.getScene().lookup("#" + id);
	}

	private static void press(Stage stage, String text) throws Exception {
		onFx(() -> {
			// fire runs the handler inside this FX task, so a later onFx call sees what the
			// handler set by then; a missing button fails with NoSuchElementException.
			stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
					.filter(button -> button.getText().equals(text)).findFirst().orElseThrow().fire();
			return null;
		});
	}

	/** Refreshes the port list and chooses the port. */
	private static void choose(Stage stage, String port) throws Exception {
		// Refresh reloads the list first, so a process started after the window opened can be
		// found by its path.
		press(stage, "Refresh");
		onFx(() -> {
			ChoiceBox<SerialSensorPort> ports = find(stage, "choiceSensorSerialPort");
			ports.getSelectionModel().select(ports.getItems().stream()
					.filter(item -> item.systemPortPath().equals(port)).findFirst().orElseThrow());
			return null;
		});
	}

	private static String message(Stage stage, String id) throws Exception {
		return onFx(() -> ((Label) find(stage, id)).getText());
	}

	@Test
	@Order(1)
	void startOpensTheWindowAndQueryWantsAPort() throws Exception {
		var stage = start();
		assertEquals("DSE Optical Displacement Sensor - Select Programming Utility", stage.getTitle());
		assertEquals(1, stage.getIcons().size());
		assertEquals(new PrimerLight().getUserAgentStylesheet(), stage.getScene().getUserAgentStylesheet());
		assertTrue(find(stage, "btnUpdate").isDisabled());
		press(stage, "Query");
		// With a fresh home no port is chosen, so Query reports missing options.
		assertEquals("Missing options", message(stage, "labelMessage"));
	}

	@Test
	@Order(2)
	void chosenPortAndBaudAreSavedAndChosenAgain() throws Exception {
		var stage = start();
		ChoiceBox<Integer> bauds = find(stage, "choiceSensorBaudRate");
		choose(stage, standIn.port);
		onFx(() -> {
			bauds.getSelectionModel().select(Integer.valueOf(115200));
			return null;
		});
		// Choosing port and baud alone writes the file, and the port is saved by file name, not
		// full path.
		var saved = Files.readString(home.resolve(".config/dse-select.properties"));
		assertTrue(saved.contains("serialPort=" + Path.of(standIn.port).getFileName()), saved);
		assertTrue(saved.contains("serialBaud=115200"), saved);

		var next = start();
		// A new window picks the saved port and baud again.
		assertEquals(standIn.port, onFx(() -> ((ChoiceBox<SerialSensorPort>) find(next, "choiceSensorSerialPort")).getValue().systemPortPath()));
		assertEquals(115200, onFx(() -> ((ChoiceBox<Integer>) find(next, "choiceSensorBaudRate")).getValue()));
	}

	@Test
	@Order(3)
	void queryShowsSerialAndSettings() throws Exception {
		var stage = start();
		press(stage, "Query");
		assertEquals("Reading settings ... Done.", message(stage, "labelMessage"));
		// Serial 123456 is shown split into two groups of three.
		assertEquals("# 123-456", message(stage, "labelSerial"));
		// Word 1 is 17, the bits 1 and 16, which the window shows as extended thickness and
		// difference mode; word 4 at 16 shows as 115200 baud.
		assertEquals("true false false false true", onFx(() -> String.join(" ",
				checked(stage, "word1ExtendedThickness"), checked(stage, "word1LevelMode"),
				checked(stage, "word1ZeroOutputOnError"), checked(stage, "word1SampleHoldMode"),
				checked(stage, "word1DifferenceMode"))));
		assertEquals("300 5 BPS_115200 7 50", settings(stage));
		assertFalse(find(stage, "btnUpdate").isDisabled());
	}

	private static String checked(Stage stage, String id) {
		return String.valueOf(((CheckBox) find(stage, id)).isSelected());
	}

	/** Words 2 to 6 as the controls show them. */
	private static String settings(Stage stage) throws Exception {
		return onFx(() -> String.join(" ", spinner(stage, "word2RunningAverageSize"), spinner(stage, "word3RunningAverageMaxZero"),
				String.valueOf(((ChoiceBox<?>) find(stage, "word4BaudRate")).getValue()),
				spinner(stage, "word5MedianSize"), spinner(stage, "word6SimpleAverageFilter")));
	}

	private static String spinner(Stage stage, String id) {
		return String.valueOf(((Spinner<?>) find(stage, id)).getValue());
	}

	@Test
	@Order(4)
	void updateWritesTheChangedSettings() throws Exception {
		var stage = start();
		press(stage, "Query");
		onFx(() -> {
			((CheckBox) find(stage, "word1LevelMode")).fire();
			((Spinner<Integer>) find(stage, "word5MedianSize")).getValueFactory().setValue(9);
			((ChoiceBox<BaudRate>) find(stage, "word4BaudRate")).getSelectionModel().select(BaudRate.BPS_230400);
			return null;
		});
		press(stage, "Update");
		assertEquals("Updating settings ... Done.", message(stage, "labelMessage"));
		// await fails the test if that line does not come within its wait.
		standIn.await("Words [19, 300, 5, 24, 9, 50]");

		var next = start();
		press(next, "Query");
		assertEquals("true", onFx(() -> checked(next, "word1LevelMode")));
		assertEquals("300 5 BPS_230400 9 50", settings(next));
	}

	@Test
	@Order(5)
	void asciiOnAndOffReachTheSensor() throws Exception {
		var stage = start();
		press(stage, "ASCII On");
		// The process prints each command it receives by name.
		standIn.await("ASON");
		press(stage, "ASCII Off");
		standIn.await("ASOFF");
	}

	@Test
	@Order(6)
	void failedSettingsQueryKeepsTheSettingsShown() throws Exception {
		var stage = start();
		press(stage, "Query");
		// This process prints QUERY but never answers it, and starts with its default words.
		try (var silent = new StandIn("--ignore", "QUERY")) {
			choose(stage, silent.port);
			press(stage, "Query");
			// Query fails on the silent port, yet the controls keep the words read before. So
			// firing level mode clears it again and Update sends 17, with the rest unchanged.
			assertEquals("Reading settings ... Failed.", message(stage, "labelMessage"));
			onFx(() -> {
				((CheckBox) find(stage, "word1LevelMode")).fire();
				return null;
			});
			press(stage, "Update");
			assertEquals("Updating settings ... Done.", message(stage, "labelMessage"));
			// Every word of the silent process is replaced by what the window shows.
			silent.await("Words [17, 300, 5, 24, 9, 50]");
		}
		// The main process's port is chosen again, so the saved choice points at it for test 7.
		choose(stage, standIn.port);
	}

	@Test
	@Order(7)
	void queryAndUpdateFailWithTheSensorGone() throws Exception {
		var stage = start();
		press(stage, "Query");
		// Closing the shared process here is why this test runs last; the later close in
		// stopStandIn then meets an already ended process.
		standIn.close();
		press(stage, "Query");
		// Query now fails at its first step, reading the serial number.
		assertEquals("Reading serial number ... Failed.", message(stage, "labelMessage"));
		press(stage, "Update");
		assertEquals("Updating settings ... Failed.", message(stage, "labelMessage"));
	}
}
