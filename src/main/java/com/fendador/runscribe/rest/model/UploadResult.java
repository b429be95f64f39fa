/*
 * Describes one upload's result with id, location, CRC, status and error, all kept as strings.
 * toString omits the inherited success and message and ends with a trailing space.
 */
package com.fendador.runscribe.rest.model;

/**
 * This class corresponds to data returned from an upload.
 */
public class UploadResult extends ApiResult {
    public String id;
    public String location;
    public String crc;
    public String status;
    public String error;

    @Override
    public String toString() {
        return "UploadResult{" +
                "id='" + id + '\'' +
                ", location='" + location + '\'' +
                ", crc='" + crc + '\'' +
                ", status='" + status + '\'' +
                ", error='" + error + '\'' +
                "} ";
    }
}
