/*
 * Parses dotted version strings into a major and minor number, and compares two versions part by
 * part.
 */
package com.fendador.scribesdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUtil {

  public static class Version {

    private final static Logger LOG = LoggerFactory.getLogger(Version.class);
    private String rawVersion;
    private Integer major;
    private Integer minor;

    /**
     * Without a dot, both fields stay null. Major comes from the first part and minor from the
     * last, so "1.2.3" gives 1 and 3. A non-numeric part is logged, and the fields not yet parsed
     * stay null.
     */
    public Version(String version){
      rawVersion = version;
      if(version.contains(".")){
        String[] ver = version.split("\\.");
        try {
          major = Integer.parseInt(ver[0]);
          if(ver.length > 1 ) {
            minor = Integer.parseInt(ver[ver.length - 1]);
          }
        } catch (NumberFormatException e) {
          LOG.error("Error parsing the version {}.", version, e);
        }
      }
    }

    public Integer getMajor() {
      return major;
    }

    public Integer getMinor() {
      return minor;
    }
  }
  /**
   * Returns -1, 0 or 1. Equal leading parts are skipped, and the first differing parts are
   * compared as integers, e.g. "3.10" against "3.9" gives 1. If one string is a prefix of the
   * other, the longer one wins, e.g. "3.9" against "3.9.1" gives -1.
   */
  public static Integer compareVersions(String v1, String v2)
  {
    String[] v1Arr = v1.split("\\.");
    String[] v2Arr = v2.split("\\.");
    int partIdx = 0;
    // skip the leading parts that are equal
    while (partIdx < v1Arr.length && partIdx < v2Arr.length && v1Arr[partIdx].equals(v2Arr[partIdx])) {
      partIdx++;
    }
    if (partIdx < v1Arr.length && partIdx < v2Arr.length)
    {
      return Integer.signum(Integer.valueOf(v1Arr[partIdx]).compareTo(Integer.valueOf(v2Arr[partIdx])));
    }
    else
    {
      return Integer.signum(v1Arr.length - v2Arr.length);
    }
  }

}
