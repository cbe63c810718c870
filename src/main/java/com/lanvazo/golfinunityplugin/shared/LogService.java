package com.lanvazo.golfinunityplugin.shared;

import java.io.FileOutputStream;

/**
 * Holds the stream the step log is written to; null while no log file is open.
 */
public class LogService {
    public static FileOutputStream logStream = null;
}
