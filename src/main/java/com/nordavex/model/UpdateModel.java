/*
 * Record of an update package: file type, version name, and the names and paths of an app file and
 * a stack file, all empty by default.
 */
package com.nordavex.model;

public class UpdateModel {
    public String file_type="";
    public String version_name="";
    public String app_file_name="";
    public String app_file_path="";
    public String stack_file_name="";
    public String stack_file_path="";
}
