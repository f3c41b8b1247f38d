/**
 * Needs JavaFX, jSerialComm and SLF4J; exports dse.select and opens it to FXML reflection.
 */
module dse.select {
    requires transitive javafx.graphics;
    requires javafx.controls;
    requires javafx.fxml;
    requires atlantafx.base;
    requires com.fazecast.jSerialComm;
    requires org.slf4j;
    exports dse.select;
    opens dse.select to javafx.fxml;

}
