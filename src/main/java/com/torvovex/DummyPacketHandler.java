/*
 * Decides which chunks from the server are dummy packets, and builds the request headers that
 * announce them. The constructor derives the settings once. getAdditionalHeaders is sent at
 * connect time. The adapter then asks isDummyPacket about each chunk it reads, and that call sets
 * the shared completion flag when the end marker arrives.
 */
package com.torvovex;

import android.util.Base64;

import com.google.gson.Gson;
import com.torvovex.config.DummyPacketConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DummyPacketHandler {

    public final DummyPacketConfigManager dummyPacketConfigManager;

    public DummyPacketHandler(DummyPacketConfig dummyPacketConfig){
        dummyPacketConfigManager = DummyPacketConfigManager.createDummyPacketConfig(dummyPacketConfig);
    }

    public Map<String,String> getAdditionalHeaders(){
        if(!isDummyPacketEnabled())
            return Collections.emptyMap();

        Map<String,String> additionalHeaders = new HashMap<>();
        // Both markers travel in one value, start then end, separated by a semicolon.
        additionalHeaders.put("Cookie",dummyPacketConfigManager.getPacketIdentifier()+";"+dummyPacketConfigManager.getPacketEndIdentifier());
        // The config is serialized to JSON and Base64-encoded with NO_WRAP, so the value holds no
        // line break that would end the header line early.
        additionalHeaders.put("Config",
                        Base64.encodeToString(
                                new Gson().toJson(dummyPacketConfigManager.getConfig()).getBytes(),Base64.NO_WRAP
                        ));
        return additionalHeaders;

    }

    public boolean isDummyPacketEnabled() {
        return dummyPacketConfigManager.getPacketSize()>0;
    }

    public boolean isDummyPacket(byte[] responseBytes) {
        /*
            1. Completed > skip all read
            2. Size Check
            3. Completed Check
            4. Packet Check
             */
        if(dummyPacketConfigManager.isDummyReadCompleted()){
            return false;
        }
        int dummyPacketSize = dummyPacketConfigManager.getPacketSize();
        // Only chunks of exactly the configured size are candidates. With a size of 512, a
        // 511-byte chunk passes through even if it starts with a marker.
        if(responseBytes.length!=dummyPacketSize){
            return false;
        }else{
            String responseString = new String(responseBytes);
            if(responseString.startsWith(dummyPacketConfigManager.getPacketEndIdentifier())){
                dummyPacketConfigManager.setDummyReadCompleted(true);
                return true;
            }else if(responseString.startsWith(dummyPacketConfigManager.getPacketIdentifier())){
                return true;
            }else{
                return false;
            }
        }
    }
}
