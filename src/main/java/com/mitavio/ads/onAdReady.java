package com.mitavio.ads;

/**
 * Called once enough ads are loaded or the loader time is over.
 */
public interface onAdReady {
    void ready();
}
