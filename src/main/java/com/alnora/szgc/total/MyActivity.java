/*
 * Gives the screens a shared static helper that serializes an object to a file, creating the
 * folder first and logging failures instead of throwing them.
 */
package com.alnora.szgc.total;

import android.app.Activity;

import com.alnora.szgc.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Base of the app's screens.
 */
public class MyActivity extends Activity {
    /**
     * Writes o with Java serialization to folder/name.
     */
    public static void saveObject(Object o, String folder, String name) {
        new File(folder).mkdirs();
        // o and everything it refers to must be Serializable, or a NotSerializableException, which
        // is an IOException, is logged; an existing file of that name is overwritten.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, name)))) {
            out.writeObject(o);
        } catch (IOException e) {
            MyApp.saveLog("saveObject " + name + " failed: " + e, "MyActivity.log");
        }
    }
}
