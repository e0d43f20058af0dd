/*
 * Simple holder for a priority's ID, name and two int colour values, all set by its one
 * constructor.
 */
package com.vallelia.app.classes;

public class Priority {

    public int ID;
    public String Name;
    public int Color;
    public int Background;

    public Priority(int id, String name, int color, int background) {
        ID = id;
        Name = name;
        Color = color;
        Background = background;
    }
}
