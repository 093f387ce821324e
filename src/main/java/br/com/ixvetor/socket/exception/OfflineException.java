/*
 * IOException for no-network failures, carrying a default message or a given message and cause.
 */
package br.com.ixvetor.socket.exception;

import java.io.IOException;

public class OfflineException extends IOException {
    public OfflineException() {
        super("Você está offline");
    }
    public OfflineException(String msg, Throwable t) {
        super(msg, t);
    }
}
