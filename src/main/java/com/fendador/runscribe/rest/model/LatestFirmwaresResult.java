/*
 * Maps hardware version strings to the newest firmware's CRC, file size, location, tag, update
 * time and version, all bound by Gson. getLatestFirmwareInfo looks up an entry by
 * HardwareVersion.getVersion().
 */
package com.fendador.runscribe.rest.model;

import com.google.gson.annotations.SerializedName;
import com.fendador.scribesdk.model.HardwareVersion;

import java.util.HashMap;

/**
 * Latest firmware information, keyed by hardware version.
 */
public class LatestFirmwaresResult extends ApiResult {

    @SerializedName("firmwares")
    public HashMap<String, LatestFirmwareInfo> mFirmwares;

    public static class LatestFirmwareInfo {
        /**
         * Boxed Long fields stay null when their key is missing, where a primitive would read 0.
         */
        @SerializedName("crc")
        private Long mCrc;

        @SerializedName("filesize")
        private Long mFilesize;

        @SerializedName("location")
        private String mLocation;

        @SerializedName("tag")
        private String mTag;

        @SerializedName("updated_at")
        private String mUpdatedAt;

        @SerializedName("version")
        private String mVersion;

        public Long getCrc() {
            return mCrc;
        }

        public Long getFilesize() {
            return mFilesize;
        }

        public String getLocation() {
            return mLocation;
        }

        public String getTag() {
            return mTag;
        }

        public String getUpdatedAt() {
            return mUpdatedAt;
        }

        public String getVersion() {
            return mVersion;
        }
    }

    /**
     * Returns null when the map has no entry for that version string. Throws NullPointerException
     * if the firmwares key was absent and the map is null, or if version is null.
     */
    public LatestFirmwareInfo getLatestFirmwareInfo(HardwareVersion version) {
        return mFirmwares.get(version.getVersion());
    }
}
