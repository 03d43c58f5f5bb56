/*
 * One image entry for a category, with title, link and image address, all defaulting to empty
 * strings.
 */
package com.nordavex.model;

public class CategoryPadPlacementImg {
    public String idImg="";
    public String imgTitle="";
    public String descriptionLink="";
    public String imgUrl="";
}
