/*
 * Backs the main window of a utility that reads and writes a distance sensor's select settings
 * over a serial port. On start it fills the port and baud choices, preselecting the values saved
 * through ConfigurationService, and wires each setting control to a setter on the current
 * SelectTelegram. Query opens the port, reads the serial number and the settings, replaces the
 * telegram and copies it into the controls, then enables Update; Update sends the telegram back.
 * Each sensor action opens a new connection and closes it before returning.
 */
package dse.select;

import dse.lib.BaudRate;
import dse.lib.SelectTelegram;
import dse.lib.SensorException;
import dse.lib.SerialDistanceSensor;
import dse.lib.SerialSensorPort;
import dse.lib.SerialTelegram;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController {
	private final static Logger log = LoggerFactory.getLogger(MainController.class);
	/**
	 * Shared singleton; its first use reads or creates the settings file.
	 */
	private final ConfigurationService configurationService = ConfigurationService.getInstance();

	@FXML
	private Button btnUpdate;
	@FXML
	private Label labelMessage;
	@FXML
	private Label labelSerial;

	@FXML
	private ChoiceBox<SerialSensorPort> choiceSensorSerialPort;
	@FXML
	private ChoiceBox<Integer> choiceSensorBaudRate;

	@FXML
	private CheckBox word1ExtendedThickness;
	@FXML
	private CheckBox word1LevelMode;
	@FXML
	private CheckBox word1ZeroOutputOnError;
	@FXML
	private CheckBox word1SampleHoldMode;
	@FXML
	private CheckBox word1DifferenceMode;

	@FXML
	private Spinner<Integer> word2RunningAverageSize;
	@FXML
	private Spinner<Integer> word3RunningAverageMaxZero;
	@FXML
	private ChoiceBox<BaudRate> word4BaudRate;
	@FXML
	private Spinner<Integer> word5MedianSize;
	@FXML
	private Spinner<Integer> word6SimpleAverageFilter;

	/**
	 * Starts as a fresh telegram and is replaced by each successful query; the control listeners
	 * write into whichever object this field holds when they fire.
	 */
	private SelectTelegram selectTelegram = new SelectTelegram();
	/**
	 * Both stay null until a port or baud is chosen or restored, and the query, update and ASCII
	 * actions refuse to run while either is null.
	 */
	private SerialSensorPort selectedPort;
	private Integer selectedBaud;

	public MainController() {
		// EMPTY
	}

	/**
	 * Runs after the FXML fields are injected. Update stays disabled until a query succeeds, so
	 * settings are not written before they were read.
	 */
	@FXML
	public void initialize() {
		log.debug("initialize()");

		this.btnUpdate.setDisable(true);

		this.choiceSensorBaudRate.getItems().addAll(38400, 115200, 230400, 460800, 921600);
		this.choiceSensorBaudRate.getItems().forEach(baudRate -> {
			// Reads the saved baud for each item, defaulting to "38400"; a saved "115200" selects
			// the second item. This only moves the selection, and selectedBaud is set in
			// onSelectBaud.
			Integer configuredBaud = Integer.parseInt(this.configurationService.get(Constants.SETUP_BAUD, "38400"));
			if (baudRate.equals(configuredBaud)) {
				this.choiceSensorBaudRate.getSelectionModel().select(configuredBaud);
			}
		});
		this.onButtonRefresh();

		this.word4BaudRate.getItems().addAll(BaudRate.values());
		// Pressing Enter in the spinner's editor only prints its text to standard output.
		this.word6SimpleAverageFilter.getEditor().setOnAction(
				event -> System.out.println(this.word6SimpleAverageFilter.getEditor().getText()));

		// Each listener copies a control's new value into the telegram, so edits reach the next
		// Update without any extra step.
		this.word1LevelMode.selectedProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setLevelMode(newValue));
		this.word1DifferenceMode.selectedProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setDifferenceMode(newValue));
		this.word1SampleHoldMode.selectedProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setSampleHoldMode(newValue));
		this.word1ExtendedThickness.selectedProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setExtendedThicknessMode(newValue));
		this.word1ZeroOutputOnError.selectedProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setZeroOutputOnError(newValue));
		this.word2RunningAverageSize.valueProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setRunningAverageFilterSize(newValue));
		this.word3RunningAverageMaxZero.valueProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setRunningAverageMaximumZero(newValue));
		this.word5MedianSize.valueProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setMedianModeSize(newValue));
		this.word6SimpleAverageFilter.valueProperty().addListener(
				(observable, oldValue, newValue) -> this.selectTelegram.setSimpleAverageFilter(newValue));
	}

	/**
	 * Failures at the port, serial number or settings step show a message and close the port; only
	 * a full read replaces the telegram and enables Update.
	 */
	@FXML
	private void onButtonQuery() throws SensorException, InterruptedException {
		log.debug("onButtonQuery()");
		if (this.selectedPort == null || this.selectedBaud == null) {
			log.warn("onButtonQuery() - options missing");
			this.labelMessage.setText("Missing options");
			return;
		}
		this.labelMessage.setText("Reading settings ...");
		// Open serial interface
		SerialDistanceSensor sensor = new SerialDistanceSensor();
		log.info("onButtonQuery() - opening port {} at {}", this.selectedPort, this.selectedBaud);

		// A port that cannot be opened gives no serial number.
		SerialTelegram serialNumber = sensor.openPort(this.selectedPort, this.selectedBaud) ? sensor.getSerialNumber() : null;
		if (serialNumber == null) {
			this.labelMessage.setText("Reading serial number ... Failed.");
			this.labelSerial.setText("");
			sensor.closePort();
			return;
		} else {
			this.labelSerial.setText(String.format("# %s", serialNumber));
		}

        // Wait some milliseconds until query ...
        Thread.sleep(200);
		// This replaces the telegram object only when the settings were read. The control listeners
		// read the field when they fire, so later edits go into the telegram just read.
		SelectTelegram telegram = sensor.querySelectSettings();

		if (telegram == null) {
			this.labelMessage.setText("Reading settings ... Failed.");
			sensor.closePort();
			return;
		}
		// Assigned before parseSelectTelegram so that method reads the new values, and the
		// listeners it triggers write them back into this same object.
		this.selectTelegram = telegram;

		// Populate program parameter view
		parseSelectTelegram();
		// Update button can now be enabled
		this.btnUpdate.setDisable(false);

		sensor.closePort();

		this.labelMessage.setText("Reading settings ... Done.");
	}

	/**
	 * Sends the telegram as it stands, including edits made since the query; the finally closes
	 * the port even when the update throws.
	 */
	@FXML
	private void onButtonUpdate() throws Exception {
		log.debug("onButtonUpdate()");
		if (this.selectedPort == null || this.selectedBaud == null) {
			log.warn("onButtonUpdate() - options missing");
			this.labelMessage.setText("Missing options");
			return;
		}
		this.labelMessage.setText("Updating settings ...");

		// Open serial interface
		SerialDistanceSensor sensor = new SerialDistanceSensor();
		if (!sensor.openPort(this.selectedPort, this.selectedBaud)) {
			this.labelMessage.setText("Updating settings ... Failed.");
			return;
		}

		try {
			sensor.updateSelectSettings(this.selectTelegram);
		} finally {
			sensor.closePort();
		}

		this.labelMessage.setText("Updating settings ... Done.");
	}

	/**
	 * Relists the available ports and reselects the saved one by name ignoring case, so a saved
	 * "COM3" matches "com3". If it is absent, or no name is saved, nothing is selected and
	 * selectedPort keeps its earlier value.
	 */
	@FXML
	private void onButtonRefresh() {
		this.choiceSensorSerialPort.getItems().clear();
		this.choiceSensorSerialPort.getItems().addAll(SerialDistanceSensor.getSerialPorts());

		this.choiceSensorSerialPort.getItems().forEach(port -> {
			if (port.systemPortName().equalsIgnoreCase(this.configurationService.get(Constants.SETUP_PORT))) {
				this.choiceSensorSerialPort.getSelectionModel().select(port);
			}
		});
		if (!this.choiceSensorSerialPort.getSelectionModel().isEmpty()) {
			this.selectedPort = this.choiceSensorSerialPort.getSelectionModel().getSelectedItem();
		}
		log.info("onButtonRefresh() - {}", this.choiceSensorSerialPort.getItems().toString());
	}

	/**
	 * Saves the chosen port's system name at once, so the next start and refresh preselect it.
	 */
	@FXML
	private void onSelectPort(ActionEvent event) {
		if (!this.choiceSensorSerialPort.getSelectionModel().isEmpty()) {
			this.selectedPort = this.choiceSensorSerialPort.getSelectionModel().getSelectedItem();
			this.configurationService.put(Constants.SETUP_PORT, this.selectedPort.systemPortName());
			this.configurationService.save();
		}
	}

	/**
	 * Stores and persists the connection baud, which is separate from the sensor's own baud
	 * setting in word 4.
	 */
	@FXML
	private void onSelectBaud(ActionEvent event) {
		this.selectedBaud = this.choiceSensorBaudRate.getSelectionModel().getSelectedItem();
		this.configurationService.put(Constants.SETUP_BAUD, String.valueOf(this.selectedBaud));
		this.configurationService.save();
	}

	/**
	 * Copies each field of the current telegram into its control; setting a control fires its
	 * listener, which writes the same value back.
	 */
	private void parseSelectTelegram() {
		if (this.selectTelegram == null) {
			return;
		}

		this.word1DifferenceMode.setSelected(this.selectTelegram.getDifferenceMode());
		this.word1ExtendedThickness.setSelected(this.selectTelegram.getExtendedThicknessMode());
		this.word1LevelMode.setSelected(this.selectTelegram.getLevelMode());
		this.word1SampleHoldMode.setSelected(this.selectTelegram.getSampleHoldMode());
		this.word1ZeroOutputOnError.setSelected(this.selectTelegram.getZeroOutputOnError());

		this.word2RunningAverageSize.getValueFactory().setValue(this.selectTelegram.getRunningAverageFilterSize());
		this.word3RunningAverageMaxZero.getValueFactory().setValue(this.selectTelegram.getRunningAverageMaximumZero());

		log.info("Setting avg. filter to {}", this.selectTelegram.getSimpleAverageFilter());

		// Selects by index the baud entry equal to the telegram's; if none matches, the previous
		// selection stays.
		int index = 0;
		for (BaudRate rate : this.word4BaudRate.getItems()) {
			if (rate.equals(this.selectTelegram.getBaudRate())) {
				this.word4BaudRate.getSelectionModel().select(index);
			}
			index++;
		}

		this.word5MedianSize.getValueFactory().setValue(this.selectTelegram.getMedianModeSize());
		this.word6SimpleAverageFilter.getValueFactory().setValue(this.selectTelegram.getSimpleAverageFilter());
	}

	/**
	 * Writes the chosen word-4 baud into the telegram; it reaches the sensor only when Update
	 * sends the telegram.
	 */
	@FXML
	public void onChangeWord4(ActionEvent event) {
		log.info("onChangeWord4");
		this.selectTelegram.setBaudRate(this.word4BaudRate.getSelectionModel().getSelectedItem());
	}

	@FXML
	public void onButtonAsciiOn() throws SensorException {
		log.debug("onButtonAsciiOn()");
		this.labelMessage.setText("Setting ASCII On ...");
		sendAscii("ASON");
	}

	@FXML
	public void onButtonAsciiOff() throws SensorException {
		log.debug("onButtonAsciiOff()");
		this.labelMessage.setText("Setting ASCII Off ...");
		sendAscii("ASOFF");
	}

	/**
	 * Opens a short-lived connection, sends the given ASCII command and closes the port in
	 * finally; on success the status line is cleared.
	 */
	private void sendAscii(String command) throws SensorException {
		if (this.selectedPort == null || this.selectedBaud == null) {
			log.warn("sendAscii() - options missing");
			this.labelMessage.setText("Missing options");
			return;
		}

		SerialDistanceSensor sensor = new SerialDistanceSensor();
		sensor.openPort(this.selectedPort, this.selectedBaud);
		try {
			sensor.sendAscii(command);
		} finally {
			sensor.closePort();
		}
		this.labelMessage.setText("");
	}

}
