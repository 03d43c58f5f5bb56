/*
 * Serializable page record whose subpage list holds child pages of the same type, so pages nest as
 * a tree; subpage starts empty.
 */
package com.nordavex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CMSModel implements Serializable {
    public String menuId;
    public String page_title;
    public String page_name;
    public String page_link;
    public String page_content;
    public ArrayList<CMSModel> subpage=new ArrayList<>();

}
