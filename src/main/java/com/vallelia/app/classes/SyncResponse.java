/*
 * Holds one sync result: an ID, file URLs and a protocol flag.
 */
package com.vallelia.app.classes;

public class SyncResponse {
    public int ID;
    public String URL;
    public String URL_Thumb;
    public boolean InsertProtocol;
}
