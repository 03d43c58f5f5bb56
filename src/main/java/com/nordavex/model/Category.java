/*
 * Category record with flags and a list of pad placement images; a new instance starts disabled
 * but selected, with empty strings.
 */
package com.nordavex.model;

import java.util.ArrayList;

public class Category {
    public String name="";
    public boolean isEnable=false;
    public boolean isSelected=true;
    public String type="";
    public String idPlacement="";
    public ArrayList<CategoryPadPlacementImg> padPlacementImgArrayList=new ArrayList<>();

}
