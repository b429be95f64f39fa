package com.fendador.scribesdk;

import java.util.UUID;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Constants {

    /**
     * Uses the Bluetooth base UUID form, where the 16-bit value is embedded in the standard
     * suffix.
     */
    public static final UUID legacyServiceUuid = UUID.fromString("00001723-0000-1000-8000-00805F9B34FB");

    public static final UUID customServiceUuid = UUID.fromString("41B791F5-05DE-6767-0091-1ECC5235EBA8");

    /** 2-byte UUID used to query the device info service */
    public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /** 2-byte UUID used to query the generic access service */
    public static final UUID genericAccessServiceUuid = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * The standard Device Name characteristic of the generic access service.
     */
    public static final UUID deviceNameUuid = UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb");

    /** 2-byte UUID used to query for manufacturer name */
    public static final UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    /** 2-byte UUID used to query for serial number */
    public static final UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    /** 2-byte UUID used to query for firmware revision */
    public static final UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    /** 2-byte UUID used to query for hardware version */
    public static final UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    /** 2-byte UUID used to query for software version */
    public static final UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");

    /** Client config descriptor */
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * BluetoothCommandExecutor.create requires both this service and the characteristic below. If
     * either is absent, it disconnects and throws.
     */
    public static final UUID scribeServiceUuid = UUID.fromString("00001723-1212-efde-1523-785feabcd123");
    public static final UUID scribeCharacteristicUuid = UUID.fromString("00001724-1212-EFDE-1523-785FEABCD123");

    public static final UUID SCRIBE_SERVICE_UUID = scribeServiceUuid;
    /** Commands are written to the one shared command characteristic, and replies come back on it. */
    public static final UUID COMMAND_CHARACTERISTIC_UUID = scribeCharacteristicUuid;
    public static final UUID DATA_SERVICE_UUID = scribeServiceUuid;
    public static final UUID DATA_CHARACTERISTIC_UUID = scribeCharacteristicUuid;
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = clientConfigDescriptorUuid;
    public static final UUID DEVICE_INFO_SERVICE_UUID = deviceInfoServiceUuid;
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = deviceInfoServiceUuid;
    public static final UUID HARDWARE_VERSION_CHARACTERISTIC_UUID = hardwareRevisionUuid;
    public static final UUID SERIAL_NUMBER_CHARACTERISTIC_UUID = serialNumberUuid;
    public static final UUID FIRMWARE_VERSION_CHARACTERISTIC_UUID = firmwareRevisionUuid;
    public static final UUID PROTOCOL_VERSION_CHARACTERISTIC_UUID = softwareRevisionUuid;
    public static final UUID SOFTWARE_REVISION_UUID = softwareRevisionUuid;

    public final static class LoggingMarker {
        /** Marker used for all RSDK related logging statements */
        public final static Marker rsdkMarker = MarkerFactory.getMarker("[RSDK]");
        /** Marker used for all DFUManager related logging statements */
        public final static Marker DFU = MarkerFactory.getMarker("[DFUM]");
        /** Marker used for all REST client-related logging statements */
        public final static Marker REST = MarkerFactory.getMarker("[REST]");

        /**
         * MarkerFactory hands out markers by name, so the same string used elsewhere gives the
         * same marker.
         */
        public final static Marker userMarker = MarkerFactory.getMarker("[USER]");

        public final static Marker ACTION = MarkerFactory.getMarker("[ACTION]");
        public final static Marker API = MarkerFactory.getMarker("[API]");
        public final static Marker CALIBRATION = MarkerFactory.getMarker("[CALIBRATION]");
        public final static Marker COMMAND = MarkerFactory.getMarker("[COMMAND]");
        public final static Marker DEFAULT = MarkerFactory.getMarker("[DEFAULT]");
        public final static Marker DEVICE = MarkerFactory.getMarker("[DEVICE]");
        public final static Marker FIRMWARE = MarkerFactory.getMarker("[FIRMWARE]");
        public final static Marker FIRMWARE_UPDATE = MarkerFactory.getMarker("[FIRMWARE_UPDATE]");
        public final static Marker NETWORK = MarkerFactory.getMarker("[NETWORK]");
        public final static Marker PRIMARY_POD = MarkerFactory.getMarker("[PRIMARY_POD]");
        public final static Marker SCAN = MarkerFactory.getMarker("[SCAN]");
        public final static Marker SCRIBE = MarkerFactory.getMarker("[SCRIBE]");
        public final static Marker SESSION = MarkerFactory.getMarker("[SESSION]");
        public final static Marker SETUP = MarkerFactory.getMarker("[SETUP]");
        public final static Marker STATUS = MarkerFactory.getMarker("[STATUS]");
        public final static Marker SYNC = MarkerFactory.getMarker("[SYNC]");
        public final static Marker UI_ACTION = MarkerFactory.getMarker("[UI_ACTION]");
        public final static Marker USER_ACTION = MarkerFactory.getMarker("[USER_ACTION]");
        public final static Marker USER_INTERACTION = MarkerFactory.getMarker("[USER_INTERACTION]");
    }
}
