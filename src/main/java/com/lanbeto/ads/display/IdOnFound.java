/*
 * Callback that receives an id, as a string, once it is found.
 */
package com.lanbeto.ads.display;

public interface IdOnFound {
    void onFound(String id);
}
