/*
 * Builds a list of uModel entries, each holding a UUID and notify, read and write flags; setModel
 * appends one entry.
 */
package com.nordavex.model;

import java.util.ArrayList;

public class UUIDModel {
    public ArrayList<uModel> uuidlist=new ArrayList<>();
    public void setModel(String uuid,boolean notify,boolean read,boolean write){
        uModel m=new uModel();
        m.notify=notify;
        m.read=read;
        m.write=write;
        m.uuid=uuid;
        uuidlist.add(m);
    }
    /**
     * Returns the live list rather than a copy, so changes made by callers alter this model.
     */
    public ArrayList<uModel> getModel(){
        return  uuidlist;
    }
}
