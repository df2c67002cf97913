/*
 * Loads one JSON object from S3 on a new thread per request and passes it, with its nested app
 * object, to the MitavioRemoteConfig singleton before completing the caller's task on the UI
 * thread. fetchConfig is synchronized, so concurrent requests run one at a time, and a later
 * request inside the cache window reuses the stored object. When S3 fails, the text last saved in
 * Storage is parsed instead. When that also fails, both objects become empty so lookups fall back
 * to defaults.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.S3Object;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitavio.helper.Handler;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;

import java.io.InputStreamReader;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the config JSON from one S3 object, caches its text in Storage, and hands it to
 * MitavioRemoteConfig and the waiting task.
 */
public class RCFetcher {

    /**
     * In seconds, matching the seconds difference computed in fetchConfig: 600 s, or ten minutes.
     */
    public static final int CACHE_TIME=10*60;
    public static final String S3_PROXY ="http://203.0.113.10:80";
    /**
     * Storage setting (custom value) naming another endpoint for the config bucket than the
     * region's S3 endpoint, e.g. a local copy of the bucket.
     */
    public static final String S3_ENDPOINT = "s3_endpoint";

    private AmazonS3Client client;
    private String bucketName;
    private String key ;
    private JSONObject jsonObject,appJsonObject;
    /**
     * Set only after a successful S3 read, so a cache or empty fallback leaves it unchanged and
     * the next request tries S3 again.
     */
    private long lastFetchedtime=0;

    public RCFetcher(){
        S3ClientOptions clientOptions = new S3ClientOptions();
        // Path-style access puts the bucket name in the request path rather than the host name;
        // anonymous credentials send unsigned requests, so the object must be publicly readable.
        clientOptions.setPathStyleAccess(true);
        AnonymousAWSCredentials creds = new AnonymousAWSCredentials();

        client = new AmazonS3Client(creds,
                Region.getRegion(Regions.AP_SOUTHEAST_1));

        client.setS3ClientOptions(clientOptions);
        bucketName="wgd-config";
        key="data.json";
    }

    public long getLastFetchedtime(){
        return lastFetchedtime;
    }

    public void readConfig(TaskfromResult task){
        // A fresh thread per call keeps the network read off the caller's thread.
        new Thread(){
            public void run(){
                determineEndPoint();
                fetchConfig(task);
            }
        }.start();

    }

    // Resolves the S3 host; a failed lookup is only reported.
    private void determineEndPoint(){
        try {
            InetAddress inetAddress=InetAddress.getByName("s3.ap-southeast-1.amazonaws.com");
            inetAddress.getHostAddress();
        }catch (Throwable th){
            FirebaseCrashlytics.getInstance().recordException(th);
        }

    }

    private synchronized void fetchConfig(TaskfromResult task){

        long currentTime=System.currentTimeMillis();
        // Example: a last success 300 s ago gives diff 300, not over 600, so the stored object is
        // reused; with lastFetchedtime still 0, diff is the whole epoch time in seconds and S3 is
        // read.
        long diff=(currentTime-lastFetchedtime)/1000;
        if(diff>CACHE_TIME||jsonObject==null) {
            fetchConfigFromS3(task);

        }else {
            Utils.runOnUi(new Handler() {
                @Override
                public void action() {
                    task.update(jsonObject,null);
                    System.out.println(" fetchConfig runOnUi");
                }
            });
            // Runs on this worker thread, while the task update above is posted to the UI thread.
            MitavioRemoteConfig.getInstance().setRemoteConfig(jsonObject,appJsonObject);
        }
        System.out.println(" fetchConfig ");
    }

    private void fetchConfigFromS3(final TaskfromResult result) {
        JsonParser parser = new JsonParser();
        final JsonObject object ;
        try {
            String endpoint = Storage.getInstance().getCustom(S3_ENDPOINT, null);
            // Only a non-null setting changes the client, so an endpoint set here stays on the
            // shared client for later requests even after the setting is cleared.
            if (endpoint != null) client.setEndpoint(endpoint);
            S3Object rc = client.getObject(bucketName, key);
            JsonElement el=parser.parse(new InputStreamReader(rc.getObjectContent()));
            object=el.getAsJsonObject();
            final String strFormat=object.toString();

            // Gson parses the stream and org.json reparses its text; setConfig runs before
            // caching, so a document lacking the nested app object throws JSONException, is never
            // cached and goes to the catch block.
            setConfig(result,new JSONObject(object.toString()),null);

            writeConfigToCache(strFormat);

            lastFetchedtime=System.currentTimeMillis();
            Log.i("RCtoS3"," fn Fetch from s3 ");
        }catch (Exception th){
            FirebaseCrashlytics.getInstance().recordException(th);
            th.printStackTrace();
            try {
                // The task receives the S3 exception alongside the cached config, so callers can
                // tell a cache read from a fresh one.
                setConfig(result,readFromCacheOnException(),th);
            } catch (JSONException e) {
                e.printStackTrace();
                // Reached when the cached text is not valid JSON or lacks the nested app object.
                triggerS3Failed(result,th);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Log.i("RCtoS3"," fn Fetch from s3 failed");
        }
    }

    private void writeConfigToCache(String strFormat) {
        Storage.getInstance().setConfig(strFormat);
    }

    private void setConfig(final TaskfromResult task, final JSONObject jsonObject, final Exception e) throws JSONException {
        // Assigned before the nested lookup, so a failing lookup still leaves this field replaced.
        this.jsonObject = jsonObject;
        // getJSONObject throws JSONException when the key is missing or its value is not an
        // object; the callers rely on that to pick their fallback.
        appJsonObject=jsonObject.getJSONObject("kanda_mrugam");
        MitavioRemoteConfig.getInstance().setRemoteConfig(jsonObject,appJsonObject);
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                task.update(jsonObject,e);
            }
        });
    }

    private void triggerS3Failed(final TaskfromResult result, Exception th) {
        // Empty objects make MitavioRemoteConfig treat the fetch as complete, so each lookup falls
        // through to its defaults map.
        jsonObject=new JSONObject();
        appJsonObject=new JSONObject();
        MitavioRemoteConfig.getInstance().setRemoteConfig(jsonObject,appJsonObject);
        FirebaseCrashlytics.getInstance().recordException(th);
        Utils.runOnUi(() -> result.update(jsonObject,th));
    }

    private JSONObject readFromCacheOnException() throws JSONException {
        Storage storage=Storage.getInstance();
        String config=storage.getConfig();
        return new JSONObject(config);
    }
}
