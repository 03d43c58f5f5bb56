/*
 * One listed video: id, title, link, extracted video id and thumbnail address, all empty by
 * default.
 */
package com.nordavex.model;

public class VideoModel {
    public String id="";
    public String title="";
    public String videourl="";
    public String vid="";
    public String imgurl="";

}
