package com.mitavio.helper;

/**
 * A piece of UI work, run by Utils.runOnUi.
 */
public interface Handler {
    void action();
}
