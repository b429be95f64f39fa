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

    public final static class LoggingMarker {
        /** Marker used for all RSDK related logging statements */
        public final static Marker rsdkMarker = MarkerFactory.getMarker("[RSDK]");
        /** Marker used for all DFUManager related logging statements */
        public final static Marker dfuMarker = MarkerFactory.getMarker("[DFUM]");
        /** Marker used for all REST client-related logging statements */
        public final static Marker restMarker = MarkerFactory.getMarker("[REST]");

        /**
         * MarkerFactory hands out markers by name, so the same string used elsewhere gives the
         * same marker.
         */
        public final static Marker userMarker = MarkerFactory.getMarker("[USER]");
    }
}
