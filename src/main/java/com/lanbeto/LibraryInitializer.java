package com.lanbeto;

/**
 * Single hook that is called before initialization starts.
 */
public interface LibraryInitializer {
    void onBeforeInitialization();
}
