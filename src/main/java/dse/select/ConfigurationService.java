/*
 * Keeps the application's settings in dse-select.properties under the .config folder of the user's
 * home directory. The instance loads that file on first access, or writes an empty one if none
 * exists. get and its typed variants read from memory, put changes memory only and marks it dirty,
 * and save writes the whole set back to disk. Read and write errors are logged, not thrown.
 */
package dse.select;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationService {
	private static ConfigurationService instance;
	private final static Logger log = LoggerFactory.getLogger(ConfigurationService.class);

	private File propertiesFile;
	private Properties configuration;
	private boolean dirty = false;

	private ConfigurationService() {
		// Do not instantiate
	}

	/**
	 * Creates and initializes the instance on the first call; later calls return it without
	 * touching the file again.
	 */
	public static ConfigurationService getInstance() {
		if (instance == null) {
			instance = new ConfigurationService();
			instance.initialize();
		}
		return instance;
	}

	private void initialize() {
		String homeDirectory = System.getProperty("user.home");
		var configDirectory = new File(homeDirectory, ".config");

		if (!configDirectory.exists()) {
			log.info("initialize() - Creating config folder: {}", configDirectory);
			configDirectory.mkdirs();
		}

		this.configuration = new Properties();
		this.propertiesFile = new File(configDirectory, "dse-select.properties");

		if (this.propertiesFile.exists()) {
			log.info("initialize() - Loading existing properties file: {}", this.propertiesFile);
			this.configuration = loadPropertiesFile(this.propertiesFile.getAbsolutePath());
		} else {
			log.info("initialize() - Creating new properties file: {}", this.propertiesFile);
			savePropertiesFile(this.configuration);
		}
	}

	public boolean contains(String key) {
		log.debug("contains() {}", key);
		return this.configuration.containsKey(key);
	}

	public String get(String key) {
		String property = this.configuration.getProperty(key);
		log.debug("get() {} => {}", key, property);
		return property;
	}

	/**
	 * Returns null for a missing or empty value; any other text is true only if it equals "true"
	 * ignoring case, so "yes" gives false.
	 */
	public Boolean getBoolean(String key) {
		String stringValue = get(key);
		if (stringValue == null || stringValue.isEmpty()) {
			return null;
		}
		return Boolean.parseBoolean(stringValue);
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		String stringValue = get(key);
		if (stringValue == null || stringValue.isEmpty()) {
			return defaultValue;
		}
		return Boolean.parseBoolean(stringValue);
	}

	/**
	 * Non-numeric text such as "abc" makes parseInt throw NumberFormatException to the caller.
	 */
	public Integer getInteger(String key) {
		String stringValue = get(key);
		if (stringValue == null || stringValue.isEmpty()) {
			return null;
		}
		return Integer.parseInt(stringValue);
	}

	public Integer getInteger(String key, Integer defaultValue) {
		String stringValue = get(key);
		if (stringValue == null || stringValue.isEmpty()) {
			return defaultValue;
		}
		return Integer.parseInt(stringValue);
	}

	public String get(String key, String defaultValue) {
		String value = get(key);
		if (value == null || value.isEmpty()) {
			value = defaultValue;
		}
		return value;
	}

	public void put(String key, String value) {
		log.debug("put() {} <= {}", key, value);
		// Null or blank values are ignored, so a key cannot be cleared through this method.
		if (value != null && !value.isBlank()) {
			this.configuration.setProperty(key, value);
			this.dirty = true;
		}
	}

	/**
	 * Writes only when a put changed something; dirty is never reset, so after the first put every
	 * call writes and returns true.
	 */
	public boolean save() {
		if (this.dirty) {
			savePropertiesFile(this.configuration);
			return true;
		}
		return false;
	}

	private void savePropertiesFile(Properties properties) {
		try (OutputStream stream = new FileOutputStream(this.propertiesFile.getAbsolutePath())) {
			properties.store(stream, "DSE-Select Configuration");
		} catch (IOException e) {
			log.error("saveProperties() - exception: {}", e.getMessage(), e);
		}
	}

	/**
	 * On a read error, the properties loaded so far, possibly none, are returned.
	 */
	private Properties loadPropertiesFile(String path) {
		Properties properties = new Properties();
		try (InputStream stream = new FileInputStream(path)) {
			properties.load(stream);
		} catch (IOException e) {
			log.error("loadProperties() - exception: {}", e.getMessage(), e);
		}
		return properties;
	}

}
