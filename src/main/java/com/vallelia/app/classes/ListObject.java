/*
 * Wraps either a File or a file name; each constructor sets one and leaves the other null.
 */
package com.vallelia.app.classes;

import java.io.File;

public class ListObject{
    public File file;
    public String fileName;


    public ListObject(File file) {
        this.file = file;
    }
    public ListObject(String fileName) {
        this.fileName = fileName;
    }
}
