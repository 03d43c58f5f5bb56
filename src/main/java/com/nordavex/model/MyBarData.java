/*
 * Plain record of one session's stored values, all held as strings, including intensity and
 * impedance figures, pain levels before and after, and times; every field starts null.
 */
package com.nordavex.model;

public class MyBarData {
    public String id;
    public String date_added;
    public String duration;
    public String user_device_id;
    public String app_timestamp;
    public String meanintensity;
    public String maxintensity;
    public String meanimpedance;
    public String session_id;
    public String Front;
    public String body_part_name;
    public String body_type;
    public String pre_pain_level;
    public String post_pain_level;
    public String total_time_used_in_app;


}
