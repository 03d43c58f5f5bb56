/*
 * Record of one usage session with a numeric id and string values; the strings default to empty
 * and isuploadedtolive starts false.
 */
package com.nordavex.model;

public class MyUsage {
    public int id;
    public String serialnumber = "";
    public String duration = "";
    public String status = "";
    public String intensity = "";
    public String sessionid = "";
    public String meanintensity = "";
    public String maxintensity = "";
    public String meanimpedance = "";
    public String timestamp = "";
    public boolean isuploadedtolive = false;

}
