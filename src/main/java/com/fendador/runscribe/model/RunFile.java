/*
 * Plain holder for one synced run file's details, filled and read through setters and getters with
 * no logic of its own. The values pass through unchanged.
 */
package com.fendador.runscribe.model;

/**
 * A run file synced from a pod, as the app passes it around; mirrors dao/realm/RealmRunFile. status
 * holds a RunFileStatus value.
 */
public class RunFile {

    private String id;
    private String deviceAddress;
    private String path;
    /**
     * This is a plain int with no range check, so any int that is set here is returned as it is.
     */
    private int status;
    /**
     * This is whatever long the caller sets; this class applies no unit or time zone to it.
     */
    private long datetime;
    private int index;
    private int voltage;
    private int size;
    private String uploadId;
    /**
     * This is boxed, so unlike the primitive numeric fields it reads back as null until setCrc32
     * is called. Callers that unbox getCrc32() into a long must handle that.
     */
    private Long crc32;

    public Long getCrc32() {
        return crc32;
    }

    public long getDatetime() {
        return datetime;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getIndex() {
        return index;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public int getStatus() {
        return status;
    }

    public String getUploadId() {
        return uploadId;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setCrc32(Long crc32) {
        this.crc32 = crc32;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }
}
