/*
 * Static helpers that share one name, used both as the log tag and as the native library to load,
 * so setApplication must run before loadLibrary for any name other than the default. The class
 * also reads raw resources into bytes and total RAM from /proc/meminfo.
 */
package com.advasoft.photoeditor;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class SystemOperations
{
    private static String m_app_name = "PhotoEditor";

    // aName is the log tag and the engine library's name; the edition number is not needed here.
    public static void setApplication(String aName, int aEdition) {
        m_app_name = aName;
    }

    public static void loadLibrary() {
        try {
            // The runtime maps the name to lib<name>.so; a missing library is logged and not
            // rethrown.
            System.loadLibrary(m_app_name);
        }
        catch (UnsatisfiedLinkError e) {
            e("no native library " + m_app_name + ": " + e.getMessage());
        }
    }

    public static void d(String aMessage) {
        Log.d(m_app_name, aMessage);
    }

    public static void e(String aMessage) {
        Log.e(m_app_name, aMessage);
    }

    public static boolean isNavigationBarAutoHideEnabled() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    public static byte[] getByteArayForResource(int aId, Context aContext) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = aContext.getResources().openRawResource(aId)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int read; (read = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
        }
        catch (IOException e) {
            // On a read error the bytes gathered so far, perhaps none, are returned.
            e("getByteArayForResource " + e);
        }
        return bytes.toByteArray();
    }

    // Total memory in megabytes, from the kernel's first line: "MemTotal: N kB".
    public static int getTotalRAM() {
        try (Scanner scanner = new Scanner(new FileInputStream("/proc/meminfo"))) {
            scanner.next();
            // next skips the "MemTotal:" label; for example 3921144 kB divided by 1024 gives 3829
            // MB.
            return (int) (scanner.nextLong() / 1024);
        }
        catch (IOException e) {
            e("getTotalRAM " + e);
        }
        return 0;
    }
}
