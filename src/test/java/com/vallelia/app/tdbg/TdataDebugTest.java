package com.vallelia.app.tdbg;

import android.os.Environment;
import com.vallelia.app.AppTestCase;
import org.junit.Test;

public class TdataDebugTest extends AppTestCase {
    @Test
    public void dirs() throws Exception {
        System.out.println("EXT " + Environment.getExternalStorageDirectory());
        System.out.println("PUB " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        System.out.println("EXTFILES " + context.getExternalFilesDir(null));
        System.out.println("STATE " + Environment.getExternalStorageState());
    }
}
