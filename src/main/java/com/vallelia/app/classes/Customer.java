/*
 * Plain serializable data holder with an ID, a workspace ID, a creation date and contact text
 * fields; it has no logic.
 */
package com.vallelia.app.classes;

import java.io.Serializable;
import java.util.Date;

public class Customer implements Serializable {
	public int ID;
	public int WorkspaceID;
	public Date Created;
	public String Name;
	public String Address;
	public String Contact;
	public String Phone;
	public String EMail;
}
