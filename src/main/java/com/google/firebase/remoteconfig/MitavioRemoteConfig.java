/*
 * Subclasses FirebaseRemoteConfig as a singleton whose typed lookups read two JSON objects that
 * RCFetcher loads from S3, falling back to a defaults map. fetch and fetchAndActivate each hand a
 * new TaskfromResult to RCFetcher.readConfig, which works on a background thread and later calls
 * setRemoteConfig and completes the task. Until both objects are set, each getter reads the
 * defaults map. After that it reads the top-level object first, then the nested app object, then
 * the defaults. Fetch status is derived from RCFetcher's last successful fetch time.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import de.blinkt.openvpn.Configuration;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MitavioRemoteConfig extends FirebaseRemoteConfig {

    /**
     * Created when the class loads; every caller, RCFetcher included, shares this one instance and
     * its config fields.
     */
    private static MitavioRemoteConfig remoteConfig=new MitavioRemoteConfig();
    MitavioRemoteConfig() {
        // The parent receives null for each of its twelve dependencies; the lookups below rely
        // only on this class's own fields.
        super(null, null, null, null, null, null,
                null, null, null, null, null, null);
    }

    public static MitavioRemoteConfig getInstance() {
        return remoteConfig;
    }

    /**
     * Each instance owns one fetcher, whose constructor builds the S3 client; its stored JSON and
     * fetch time persist across fetch calls.
     */
    private RCFetcher rcFetcher=new RCFetcher();

    private JSONObject commonConfig,appConfig;

    /**
     * Read once at construction and replaced wholesale by setDefaultsAsync; a null map makes any
     * default lookup throw.
     */
    private Map<String, Object> defaultMap=Configuration.getConfigDefaults();

    @Override
    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        this.defaultMap=defaultsMap;
        return null;
    }

    @Override
    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            @Override
            public long getFetchTimeMillis() {
                if(rcFetcher!=null)
                    return rcFetcher.getLastFetchedtime();
                return 0;
            }

            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return null;
            }

            @Override
            public int getLastFetchStatus() {
                // Success means an S3 read has succeeded at least once, because RCFetcher sets its
                // time only then; reads from the local cache or the empty fallback still report
                // failure.
                return getFetchTimeMillis() > 0 ? FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS : FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE;
            }
        };
    }

    @Override
    public Task<Void> fetch(long l) {
        // The interval argument is ignored; RCFetcher applies its own fixed ten-minute cache
        // window.
        return fetch();
    }

    @Override
    public Task<Void> fetch() {
        // The task completes later, on the UI thread, when RCFetcher calls update on it.
        TaskfromResult result=new TaskfromResult();
        rcFetcher.readConfig(result);
        return result;
    }


    @Override
    public Task<Boolean> activate() {
        return null;
    }

    @Override
    public Task<Boolean> fetchAndActivate() {
        // Works exactly like fetch, since setRemoteConfig already makes fetched values readable
        // with no separate activation step.
        TaskfromResult result=new TaskfromResult();
        rcFetcher.readConfig(result);
        return result;
    }

    /**
     * Called by RCFetcher from its worker thread after an S3 read, a cache read or a total
     * failure; the second argument is the nested object held inside the first.
     */
    protected void setRemoteConfig(JSONObject jsonObject,JSONObject appJsonObject){
        this.commonConfig=jsonObject;
        this.appConfig=appJsonObject;
    }

    @Override
    public boolean getBoolean(String key) {
        // Until both objects are set, the value comes straight from defaults. A key absent there
        // too gives Firebase's default for the type (false, 0, 0.0).
        if(!isFetchCompleted())
            return pickFromMap(key,Boolean.class);
        // A key holding a value that can't be read as a boolean makes getBoolean throw
        // JSONException, which is printed and then handled like a missing key.
        JSONObject rc=getConfigWithKey(key);
        if(rc!=null)
            try {
                return rc.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        System.out.println(key+" is missing on the remote config");
        return handleEmptyValues(key,Boolean.class);
    }

    @Override
    public String getString(String key) {
        if(!isFetchCompleted())
            return pickFromMap(key,String.class);
        JSONObject rc=getConfigWithKey(key);
        if(rc!=null)
            try {
                return rc.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        System.out.println(key+" is missing on the remote config");
        return handleEmptyValues(key,String.class);
    }

    @Override
    public long getLong(String key) {
        if(!isFetchCompleted())
            return pickFromMap(key,Long.class);
        JSONObject rc=getConfigWithKey(key);
        if(rc!=null)
            try {
                return rc.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        System.out.println(key+" is missing on the remote config");
        return handleEmptyValues(key,Long.class);
    }

    @Override
    public double getDouble(String key) {
        if(!isFetchCompleted())
            return pickFromMap(key,Double.class);
        JSONObject rc=getConfigWithKey(key);
        if(rc!=null)
            try {
                return rc.getDouble(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        System.out.println(key+" is missing on the remote config");
        return handleEmptyValues(key,Double.class);
    }

    private JSONObject getConfigWithKey(String key) {
        // The top-level object wins when a key exists in both: a key present at the top and in the
        // nested app object returns the top-level value.
        if(commonConfig!=null&&commonConfig.has(key)){
            return commonConfig;
        }

        if(appConfig!=null&&appConfig.has(key)){
            return appConfig;
        }

        return null;
    }
    private boolean isFetchCompleted(){
        // After a total failure RCFetcher sets both to empty objects, so this turns true and every
        // lookup ends in the defaults via handleEmptyValues.
        return commonConfig!=null&&appConfig!=null;
    }
    private<Type> Type pickFromMap(String key,Class<Type> type){
        if(defaultMap!=null) {
            return asType(defaultMap.get(key),type);
        }
        throw new RuntimeException("defaultMap is Null");
    }
    /**
     * A default is read as the getter's type, as Firebase reads it: the default 15 reads as the
     * long 15 and as the string "15". A missing value reads as Firebase's default for a boolean
     * or a number, and as null for a string.
     */
    private static<T> T asType(Object value,Class<T> type){
        // Example: getLong on a missing key sets value to the Integer 0, which is not a Long, so
        // it becomes the text "0" and then the long 0.
        if(value==null&&type!=String.class)
            value=type==Boolean.class?FirebaseRemoteConfig.DEFAULT_VALUE_FOR_BOOLEAN:0;
        if(value==null||type.isInstance(value))
            return type.cast(value);
        String text=String.valueOf(value);
        // A default whose text isn't a number, such as "abc" read by getLong, makes valueOf throw
        // NumberFormatException to the caller.
        if(type==Long.class)
            return type.cast(Long.valueOf(text));
        if(type==Double.class)
            return type.cast(Double.valueOf(text));
        // Any text other than "true", in any letter case, parses as false.
        if(type==Boolean.class)
            return type.cast(Boolean.valueOf(text));
        return type.cast(text);
    }
    private<T> T handleEmptyValues(String key,Class<T> type){
        T obj=null;
        Log.e("missing_key"," looking for :"+key);
        if(defaultMap!=null){
            Object object=defaultMap.get(key);
            if(object==null)
                Log.e("missing_key","Key is missing");
            obj=asType(object,type);

        }else {
            Log.e("missing_key","defaultMap is Null");
            // Unlike a missing key, which returns the type's default (null for a string), a
            // missing map throws.
            throw new RuntimeException("defaultMap is Null");
        }
        return obj;
    }
}
