package com.valsalor.dvsdk.entities;

import java.io.Serializable;

/**
 * One log record, broadcast as an Intent extra with MESSAGE_SENT_NOTIFICATION.
 */
public class Log implements Serializable {

    private final String message;
    private final LogLevel level;
    private final String time;

    public Log(String message, LogLevel level, String time) {
        this.message = message;
        this.level = level;
        this.time = time;
    }
}
