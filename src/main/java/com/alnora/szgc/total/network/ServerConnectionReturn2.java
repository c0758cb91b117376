package com.alnora.szgc.total.network;

/**
 * Receives a server request's answer on the main thread.
 */
public interface ServerConnectionReturn2 {
    void ServerConnectionReturn2(Object o);
}
