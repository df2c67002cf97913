/*
 * Builds the header set for the HTTP request that opens the tunnel. Without a custom header
 * string, it fills fixed-name headers with generated values and adds headerCount headers with
 * random names and values. With a custom header string, it takes exactly the name/value pairs from
 * that JSON array. The headers sit in a HashMap, so a repeated name keeps its last value and the
 * write order is unspecified.
 */
package com.torvovex;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class HeaderGenerator {

    public HashMap<String,String> map = new HashMap<String,String>();
    public int headerCount;

    public HeaderGenerator(String customHeader,int headerCount){
        this.headerCount = headerCount;
        if(TextUtils.isEmpty(customHeader)){
            map.put("Host","www."+ ProxyUtils.getRandomHost()+".com");
            // The value is a random decimal from 22222222 to 999999999 inclusive.
            map.put("Content-Length", getRandomLength(22222222,999999999));
            map.put("Last-Modified",new Date().toString());
            map.put("Content-Type","binary/octet-stream");

            for(int i=0;i<this.headerCount;i++){
                int charLength = randomOfLength();
                String key = generateRandomChars(charLength);
                String value = generateRandomChars(randomOfLength());
                map.put(key,value);
            }

        }else{
            HeaderTemplate[] headerDetails = new Gson().fromJson(customHeader,HeaderTemplate[].class);
            for(HeaderTemplate headerTemplate:headerDetails){
                String key = headerTemplate.getName();
                if(TextUtils.isEmpty(key)){
                    // A missing or empty name rejects the whole custom header set.
                    throw new NullPointerException();
                }
                String value = headerTemplate.getValue();

                map.put(key,value);
            }
        }
    }

    public final int randomOfLength(){
        // Gives a length from 10 to 29, since nextInt(20) yields 0 to 19.
        return 10+new Random().nextInt(20);
    }


    public static String generateRandomChars(int count) {
        String candidateChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            sb.append(candidateChars.charAt(random.nextInt(candidateChars.length())));
        }

        return sb.toString();
    }

    public static String getRandomLength(int min,int max){
        // Scales a random double in [0,1) over max-min+1 values, so both ends are reachable. For
        // the Content-Length range the span is 977777778, which fits in an int.
        int next = min + (int)(Math.random()*((max-min)+1));
        return String.valueOf(next);
    }

    public Set<Map.Entry<String,String>> getHeaders(){
        return map.entrySet();
    }
}
