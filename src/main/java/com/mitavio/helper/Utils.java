/*
 * Static helpers used across the app. They dispatch work to the main thread, start and stop the
 * OpenVPN service through its profile manager and a one-shot service binding, read HTTP bodies,
 * frame byte streams, count licence and promo days from the Storage singleton, and measure views
 * and the screen. Several static fields hold state shared by every caller: the run-on-UI bypass
 * flag, the loader, the activity-visibility flag and the web view. Each must be set through its
 * setter before the methods that read it behave as intended. Most methods read the Storage and
 * Configuration singletons directly and do not cache their values.
 */
package com.mitavio.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanbeto.lifecycle.LanbeToConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mitavio.receivers.WifiReceiver;
import com.mitavio.servers.ServerConfig;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.kempa.IinternetConnectivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Random;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class Utils {

    /**
     * While true, runOnUi runs its handler at once on the calling thread instead of posting it,
     * and it stays that way until reset through bypassRunOnUi.
     */
    private static boolean bypassRunOnUiFlag;

    public static void bypassRunOnUi(boolean bypassRunOnUiFlag) {
        Utils.bypassRunOnUiFlag = bypassRunOnUiFlag;
    }

    /**
     * Posting to a main-looper Handler queues the action behind messages already pending, so the
     * action runs later even when the caller is already on the main thread. With the bypass set,
     * it runs inline on whatever thread called.
     */
    public static void runOnUi(Handler handler) {
        if (bypassRunOnUiFlag) {
            handler.action();
            return;
        }
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.action();
            }
        });
    }


    public static boolean isFixedIPEnabled() {
        // Only the exact value "random" counts as not fixed; any other stored value, null
        // included, makes this return true.
        return !"random".equals(Storage.getInstance().getShuffle());
    }

    /**
     * The request runs only on Wi-Fi with a fixed IP, and it runs on a new thread because Android
     * forbids network calls on the main thread. Only an HTTP 200 stores a result, and then only
     * the first line of the body; any IOException is printed and the stored IP stays as it was.
     */
    public static void updatePublicIP() {
        if (isFixedIPEnabled() && Connectivity.isConnectedWifi(Configuration.getCurrentContext().getApplicationContext())) {
            new Thread(() -> {
                try {
                    URL url = new URL("http://checkip.amazonaws.com/");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    if (connection.getResponseCode() == 200) {// 200 means response OK
                        String ipAddress = (new BufferedReader(
                                new InputStreamReader(connection.getInputStream()))).readLine();
                        System.out.println("connection_type: ip_api = " + ipAddress);
                        Storage.getInstance().setPublicIP(ipAddress);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Each call registers another WifiReceiver instance on the application context and keeps no
     * reference to it. On API 33 and later the receiver is registered as not exported, which still
     * lets this system broadcast reach it.
     */
    public static void registerWifiStateBroadcast(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(new WifiReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(new WifiReceiver(), intentFilter);
        }
    }

    public static void removeProfile(Context context) {
        Collection<VpnProfile> profiles = ProfileManager.getInstance(context).getProfiles();
        if (profiles != null && profiles.size() > 0) {
            // The loop walks a snapshot so that removing profiles cannot disturb iteration over
            // the manager's own collection.
            Collection<VpnProfile> copy = new ArrayList<VpnProfile>(profiles);
            for (VpnProfile vpnProfile : copy) {
                ProfileManager.getInstance(context).removeProfile(context, vpnProfile);
            }
        }
    }

    /**
     * The binding is one-shot: once the service connects, it is asked to stop and the connection
     * is unbound inside the same callback. If the bind never connects, nothing is stopped.
     */
    public static void stopVpn(Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                IOpenVPNServiceInternal mService = IOpenVPNServiceInternal.Stub.asInterface(service);

                try {
                    if (mService != null) {
                        mService.stopVPN(false);
                    }
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                } catch (NullPointerException npe) {
                    Toast.makeText(context, "No Rebirth required", Toast.LENGTH_SHORT).show();
                }
                // Unbinding here ends this connection whether the stop call succeeded, threw or
                // was skipped.
                context.unbindService(this);

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static String readFromServer(String httpsURL) throws IOException {
        URL url = new URL(httpsURL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Asks the server to close the connection after the response instead of keeping it alive
        // for reuse.
        con.setRequestProperty("Connection", "close");
        con.setConnectTimeout(10000);
        // Tags sockets opened by this thread so the traffic is attributed to this tag in the
        // platform's network statistics.
        TrafficStats.setThreadStatsTag(0xf00d);
        InputStream inputStream;
        // Any status of 300 or more reads the error stream instead, so the caller receives the
        // server's error body as the result, or "" when it sent none.
        if (con.getResponseCode() < 300) {
            inputStream = con.getInputStream();
        } else {
            /*
             * error from server
             */
            inputStream = con.getErrorStream();
        }
        return inputStream == null ? "" : readStream(inputStream);
    }

    /**
     * nextLine strips line terminators and none are added back, so a body of "a\nb" comes back as
     * "ab". Closing the scanner also closes the stream.
     */
    private static String readStream(InputStream inputStream) {
        Scanner s = new Scanner(inputStream);
        StringBuilder sb = new StringBuilder();
        while (s.hasNextLine()) {
            sb.append(s.nextLine());
        }
        s.close();
        return sb.toString();
    }

    public static String maskIPForDisplay(String ip) {
        ip = ip.replace("http://", "");
        String parts[] = ip.split("\\.");
        String maskedIP = "";
        for (int p = 0; p < parts.length; p++) {
            String part = parts[p];
            if (p < parts.length - 1) {
                String x = "";
                for (int i = 0; i < part.length(); i++) {
                    x += "x";
                }
                maskedIP += x + ".";
            } else {
                maskedIP += part;
            }
        }
        ip = "http://" + maskedIP;
        return ip;
    }

    /**
     * Maps a signed byte to its unsigned value from 0 to 255. For example, (byte) 0xF0 is -16, and
     * adding 256 gives 240.
     */
    public static int byte2int(byte b) {
        int i = b;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    public static void fetchFCMToken() {
        Storage storage = Storage.getInstance();
        // A token is requested only when none is stored, null and empty alike. A failed task
        // leaves it unset, so the next call asks again. The result arrives asynchronously, after
        // this method has returned.
        if (storage.getFcmToken() == null || "".equals(storage.getFcmToken())) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            String fcmToken = task.getResult();
                            storage.setFcmToken(fcmToken);
                        }
                    });
        }
    }

    public static InetAddress calcInetAddress(byte[] ipAddr) {
        if (ipAddr[0] <= 0) {
            throw new RuntimeException("invalid ip");
        }
        String ipAddress = "";
        for (int i = 1; i <= ipAddr[0]; i++) {
            ipAddress += (char) ipAddr[i];
        }
        try {
            return InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            throw new RuntimeException("invalid ip");
        }
    }

    /**
     * Big-endian: the first byte is the high byte. For example, 0x1F and 0x90 give 31 << 8 = 7936,
     * OR 144 = 8080. byte2int keeps a negative second byte from sign-extending over the high bits.
     */
    public static int calcPort(byte first, byte second) {
        int port = 0;
        port = byte2int(first);
        port = port << 8;
        port |= byte2int(second);
        return port;
    }

    /**
     * At end of stream read returns -1, and the cast turns it into the byte -1, the same value as
     * a real 0xFF byte. IOExceptions are rethrown unchecked.
     */
    public static byte readByte(InputStream stream) {
        int firstbyte = 0;
        try {
            firstbyte = stream.read();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return (byte) firstbyte;
    }

    /**
     * An interrupt ends the sleep early; the exception is printed and the method returns normally.
     */
    public static void sleep(Long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void writeByte(OutputStream stream, byte[] b) {
        try {
            // Writes the whole array in one call; IOExceptions are rethrown unchecked.
            stream.write(b, 0, b.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encode(byte[] bytes, int flags) {
        // encode and append delimiter
        bytes = Base64.encode(bytes, 0);
        byte[] extended = new byte[bytes.length + 4];

        for (int i = 0; i < bytes.length; i++) {
            extended[i] = bytes[i];
        }
        extended[bytes.length] = (byte) 0x9d;
        extended[bytes.length + 1] = (byte) 0x9d;
        extended[bytes.length + 2] = (byte) 0x9d;
        extended[bytes.length + 3] = (byte) 0x9d;
        bytes = extended;
        return bytes;
    }

    public static byte[] decode(byte[] bytes) {
        // strip the delimiter appended by encode, then decode the rest
        int lastIndex = 0;
        // The search stops at the first run of four 0x9d bytes, so anything after it in the buffer
        // is ignored. If no run is found, lastIndex stays 0 and an empty array is decoded. Base64
        // errors are printed and null is returned.
        for (int i = 0; i < bytes.length - 3; i++) {
            if (bytes[i] == (byte) 0x9d && bytes[i + 1] == (byte) 0x9d && bytes[i + 2] == (byte) 0x9d && bytes[i + 3] == (byte) 0x9d) {
                lastIndex = i;
                break;
            }
        }
        byte[] b = new byte[lastIndex];
        for (int i = 0; i < lastIndex; i++) {
            b[i] = bytes[i];
        }
        try {
            return Base64.decode(b, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The two results of getConnectionType.
     */
    public enum CONNECTION_TYPE {
        WIFI,
        DATA
    }


    /**
     * All three conditions must hold. The server check is a substring match on the selected server
     * ID.
     */
    public static boolean useDebug() {
        return (Configuration.getRemoteConfig().getBoolean(Configuration.USE_DEBUG) &&
                isDebugMode() &&
                ServerConfig.getInstance().getSelectedServerID().contains("debug"));
    }

    public static int getInAppValidity(Context context) {
        Storage storage = Storage.getInstance();
        if (storage.getAuthMode() == 555) {
            // Remaining whole days are truncated, so 36 hours left gives 1. An expired licence
            // gives a negative value, which Math.max lifts to 0. Any other auth mode returns 0.
            // One day is 86,400,000 ms, which fits in an int.
            int maxDays = (int) ((storage.getLicenseExpiryTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24));
            return Math.max(maxDays, 0);
        } else {
            return 0;
        }
    }

    public static boolean hasGooglePlayService(Context context) {
        boolean hasGPS = false;
        try {
            // Only a SUCCESS result counts as available; any exception while checking is treated
            // as unavailable.
            int gms = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            hasGPS = gms == ConnectionResult.SUCCESS;
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return hasGPS;
    }

    public static void startVPN(Context context) {
        ProfileManager pm = ProfileManager.getInstance(context);
        VpnProfile startProfile = null;
        if (pm.getProfiles().isEmpty()) {
            startProfile = null;
        } else {
            // The first profile in the manager's iteration order is launched. With no profiles,
            // nothing happens.
            startProfile = pm.getProfiles().iterator().next();
        }
        if (startProfile != null) {
            Intent shortcutIntent = new Intent(context, LaunchVPN.class);
            shortcutIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", startProfile.getUUID().toString());
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            // NEW_TASK lets a non-activity context start the launcher activity.
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shortcutIntent);
        }
    }

    public static String decode(String password, String data) {
        // The password is turned into bytes with the platform default charset.
        CipherManager cm = new CipherManager(password.getBytes());
        return cm.decrypt(data);
    }

    public static String getDateFromTimeInMillis(long timeInMillis) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. The date
        // follows the device time zone; for example, 0 with a UTC zone gives "01/01/1970".
        DateFormat simple = new SimpleDateFormat("dd/MM/yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return simple.format(calendar.getTime());
    }

    public static boolean requireForceUpdate(Long versionCode) {
        // The comparison is strict, so an equal value returns false. A null argument throws when
        // it is unboxed.
        return versionCode > 101008L;
    }

    /**
     * The action and extra keys shared by broadCastInternetStatus and the receivers that listen
     * for it.
     */
    public static final String BROADCAST_INTERNET_STATUS = "broadcast_internet_status";
    public static final String INTERNET_STATUS = "internet_status";
    public static final String VPN_STATUS = "vpn_status";

    public static void broadCastInternetStatus(Context context, boolean status) {
        Intent intent = new Intent();
        intent.setAction(Utils.BROADCAST_INTERNET_STATUS);
        intent.putExtra(Utils.INTERNET_STATUS, status);
        context.sendBroadcast(intent);
    }

    public static String getRandomHost() {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        while (sb.length() < 9) {
            // nextFloat is in [0, 1), so multiplying by 24 gives an index from 0 to 23, matching
            // the 24-character alphabet. The result is always 9 characters long.
            sb.append("abcdefghijklmnopqrstuvwz".charAt((int) (random.nextFloat() * 24)));
        }
        return sb.toString();
    }

    /**
     * 36 candidates, each picked with equal chance.
     */
    private static CharSequence CANDIDATE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

    /**
     * A length of 0 or less returns an empty string.
     */
    public static String generateRandomChars(int length) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(CANDIDATE.charAt(random.nextInt(CANDIDATE.length())));
        }
        return sb.toString();
    }

    public static int getRandomLength(int min, int max) {
        // Both ends are inclusive. With min 3 and max 5, Math.random() * 3 truncates to 0, 1 or 2,
        // giving 3 to 5.
        return min + (int) (Math.random() * ((max - min) + 1));
    }

    // consumes header lines until the first empty line
    public static void readHeaders(InputStream in) throws IOException {
        // Line bytes past 1024 are dropped, but the line is still read through to its newline. The
        // bytes are only counted, never returned to the caller.
        byte[] buffer = new byte[1024];
        while (true) {
            int i = 0;
            while (true) {
                int next = in.read();
                if (next == -1) {
                    throw new IOException("Unexpected end of stream while reading headers");
                }
                byte read = (byte) next;
                if (read == '\n') {
                    // i counts the bytes kept from the current line, so a line that is empty or
                    // holds only a CR is the blank line that ends the headers, whether lines end
                    // in "\n" or "\r\n".
                    if (i == 0 || (i == 1 && buffer[0] == '\r')) {
                        return;
                    }
                    i = 0;
                } else if (i < buffer.length) {
                    buffer[i] = read;
                    i++;
                }
            }
        }
    }

    public static int randomNumber(int max) {
        Random r = new Random();
        // max must be positive, or nextInt throws. The result runs from 0 to max - 1.
        return r.nextInt(max);
    }

    private AlertDialog showAlert(final Context context, String mes) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(mes);
        // Back and outside taps cannot dismiss this dialog, so the caller must dismiss the
        // returned one.
        alert.setCancelable(false);
        AlertDialog psdialog = alert.create();
        psdialog.show();
        return psdialog;
    }

    /**
     * The service is both started and bound, so it keeps running after the binding ends. The check
     * is requested as soon as the connection arrives, and the binding then ends.
     */
    public void checkInternetAccess(Activity activity, final String sampleFiles) {
        final ServiceConnection mConnection = new ServiceConnection() {
            IinternetConnectivity internetConnectivity;
            // Tracks whether the connection is live; nothing in this method reads it.
            boolean isBound = false;

            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                internetConnectivity = IinternetConnectivity.Stub.asInterface(service);
                isBound = true;
                try {
                    // The return value of isOnline is not used here.
                    internetConnectivity.isOnline(sampleFiles);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                activity.unbindService(this);
            }

            public void onServiceDisconnected(ComponentName className) {
                isBound = false;
            }
        };

        // The intent names the service class InternetConnectivity directly.
        Intent mIntent = new Intent(activity, InternetConnectivity.class);
        activity.startService(mIntent);
        activity.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static boolean isDebugMode() {
        boolean isDebug;
        String key = Storage.getInstance().secretKey();
        // A null key returns false.
        if (key == null && !"".equals(key))
            return false;
        else {
            try {
                // Whitespace is trimmed and only numbers from 100 to 1000 inclusive count as
                // debug. Any parse failure yields false.
                key = key.trim();
                long keyN = Long.parseLong(key);
                isDebug = keyN >= 100 && keyN <= 1000;
            } catch (Throwable t) {
                isDebug = false;
            }
        }
        return isDebug;
    }


    public static boolean isCountryFetchTimedOut(long lastUpdatedAt) {
        long timeDiff = System.currentTimeMillis() - lastUpdatedAt;
        // The limit is 12 hours, 43,200,000 ms. Exactly 12 hours is not yet timed out.
        return timeDiff > 1000 * 60 * 60 * 12;
    }

    public static boolean isKeyAuthenticated(Context context) {
        /*
         * true if licence is still valid
         */
        Storage storage = Storage.getInstance();
        if (storage.isKeyAuthenticated()) {
            // The key is valid while the current time is at or before the stored validity time;
            // equality still counts as valid.
            long timeDiff = System.currentTimeMillis() - (storage.getKeyValidity());
            return timeDiff <= 0;
        } else {
            return false;
        }
    }

    public static String testDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The result is the MD5 of ANDROID_ID in uppercase hex, 32 characters long.
        return md5(androidId).toUpperCase();
    }

    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // ORing with 0x100 forces three hex digits, so substring(1, 3) yields two
                // zero-padded digits. For example, byte 0x0A becomes 0x10A, "10a", and then "0a".
                hex.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }

    public static boolean isPaidUser(Storage storage) {
        // Any one of the four auth modes counts as paid; invalidateUser sets mode 0, which is none
        // of them.
        return (storage.getAuthMode() == 222 ||
                storage.getAuthMode() == 555 ||
                storage.getAuthMode() == 333 ||
                storage.getAuthMode() == 888);
    }

    /**
     * Falls back to the application from LanbeToConfiguration when no current context is set. A
     * blank ID or any error returns null.
     */
    public static String getAndroidId() {
        String android_id = null;
        try {
            Context context = Configuration.getCurrentContext();
            if (context == null) {
                context = LanbeToConfiguration.getInstance().getApplication();
            }
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A whitespace-only ID counts as blank.
            if (android_id != null && android_id.trim().length() > 0) {
                android_id = android_id.trim();
            } else {
                android_id = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return android_id;
    }

    public static void shareText(Activity activity, String shareContent, String subject) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        share.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
        // The subject doubles as the chooser title.
        activity.startActivity(Intent.createChooser(share, subject));
    }

    public static CONNECTION_TYPE getConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected Wi-Fi network reports WIFI. Everything else, including no connection at
        // all, reports DATA.
        if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return CONNECTION_TYPE.WIFI;
        } else {
            return CONNECTION_TYPE.DATA;
        }
    }

    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The value is the ISO country code of the registered network, which is empty when the
        // device is not registered.
        return telephonyManager.getNetworkCountryIso();
    }

    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            // Reads a static int field by name, returning -1 when it is missing. The argument to
            // getInt is ignored because the field is static.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static Activity getCurrentActivity() {
        return Configuration.getActivityContext();
    }

    public static boolean isPromotionalUser() {
        return Configuration.getRemoteConfig().getBoolean("ryn_is_promotional_user");
    }

    public static boolean onBoardUITimeOutPassed(Activity activity, long timeToCheck) {
        Storage storage = Storage.getInstance();
        long difference = System.currentTimeMillis() - storage.getOnBoardUiShownTime();
        // timeToCheck is in minutes. For example, 5 becomes 300,000 ms, and the timeout counts as
        // passed only when more time than that has gone by.
        return difference > (timeToCheck * 60 * 1000);
    }

    public static int getPremiumPromoDays(Context context) {
        Storage storage = Storage.getInstance();
        long expMillis = storage.getPremiumPromoValidity();
        // -1 means no promo is stored or the promo has expired. Otherwise whole days are
        // truncated, so under a day left returns 0, which is distinct from -1.
        if (expMillis == 0) {
            return -1;
        } else {
            long remain = expMillis - System.currentTimeMillis();
            if (remain < 0) {
                return -1;
            }
            int maxDays = (int) (remain / (1000 * 60 * 60 * 24));
            return Math.max(maxDays, 0);
        }
    }

    public static boolean isPromotedCountry(Context context) {
        return false;
    }

    public static int calculateDays(Context context) {
        Storage storage = Storage.getInstance();
        // Same day count as the promo, but it first requires key authentication, and the stored
        // key validity supplies the end time.
        if (!storage.isKeyAuthenticated()) {
            return -1;
        }
        long expMillis = storage.getKeyValidity();
        if (expMillis == 0) {
            return -1;
        } else {
            long remain = expMillis - System.currentTimeMillis();
            if (remain < 0) {
                return -1;
            }
            int maxDays = (int) (remain / (1000 * 60 * 60 * 24));
            return Math.max(maxDays, 0);
        }
    }

    public static void invalidateUser(Context context) {
        Storage storage = Storage.getInstance();
        // Resets the auth mode to 0, which isPaidUser and getInAppValidity treat as unpaid.
        storage.setAuthMode(0);
    }

    /**
     * The loader shared by all show and hide calls. While it is null, shows fall back to a toast
     * and hides do nothing.
     */
    private static MitavioLoader kempaloader;

    public static void setMitavioLoader(MitavioLoader mitavioLoader) {
        Utils.kempaloader = mitavioLoader;
    }

    public static void showMitavioLoader(String message) {
        if (kempaloader != null) {
            kempaloader.showLoading(message);
        } else {
            showToast(message);
        }
    }

    public static void showToast(String message) {
        try {
            // Uses the activity context from Configuration; any exception from the toast is
            // printed, not thrown.
            Toast.makeText(Configuration.getActivityContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMitavioLoader(String message, int timeoutTime) {
        // The hide is scheduled timeoutTime ms after this call, whether or not a loader was shown.
        showMitavioLoader(message);
        hideMitavioLoader(timeoutTime);
    }

    public static void hideMitavioLoader() {
        if (kempaloader != null) {
            kempaloader.hideLoading();
        }
    }

    public static void hideMitavioLoader(int timeoutTime) {
        // Each call creates a Timer with its own thread. The hide is sent back through runOnUi so
        // the loader is touched on the main thread.
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        Utils.runOnUi(() -> {
                            Utils.hideMitavioLoader();
                        });
                    }
                },
                timeoutTime
        );
    }

    public static int getBottomPosOfView(View view) {
        Rect rect = new Rect();
        // getGlobalVisibleRect fills in only the visible part of the view in root coordinates. A
        // view with no visible part leaves the rect at zeros.
        view.getGlobalVisibleRect(rect);
        return rect.bottom;
    }

    public static int getTopPosOfView(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.top;
    }

    public static int getRightPosOfView(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.right;
    }

    public static int getLeftPosOfView(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.left;
    }

    public void setCurrentCountryCode(final Context context) {
    }

    public static int getHeightOfView(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // The height of the visible part only, which is less than the laid-out height when the
        // view is clipped.
        return rect.height();
    }

    public static DisplayMetrics getScreenDimens(Context context) {

        // Reads metrics of the default display for the given context.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    public static float getDensity(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.density;
    }

    public static int toPixel(int dp, Context context) {
        // For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * getDensity(context));
    }

    public static int toDp(int pixel, Context context) {
        // The inverse of toPixel: 44 px at density 2.75 gives 16 dp.
        return Math.round(pixel / getDensity(context));
    }

    public static int getScreenHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int getViewBottomToScreenBottomDistance(Context activity, View view) {
        int screenHeight = getScreenHeight(activity);
        int viewBottomPos = getBottomPosOfView(view);
        int distance = screenHeight - viewBottomPos;
        // The distance is capped at 90% of half the screen. For example, with a 2000 px screen and
        // a view bottom at 600, the distance is 1400, which exceeds 1000, so it becomes 900. Both
        // halvings use integer division.
        if (screenHeight / 2 < distance) {
            distance = (int) (0.90 * (screenHeight / 2));
        }
        return distance;
    }

    public static void showLayoutDimens(Activity activity) {
    }

    public static boolean isDeviceTV(Context context) {

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only when the UI mode type is television.
        if (uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        } else {
            return false;
        }
    }

    private static final String FCM_TOPIC_PREFIX = "promo_program_topic_";

    public static String getPromoTopic(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // hashCode % 1000 lies from -999 to 999, so abs gives a bucket from 0 to 999, and the same
        // ID always maps to the same topic. For example, a hash of -12345 gives -345, then
        // "promo_program_topic_345".
        int topicNumber = Math.abs(androidId.hashCode() % 1000);
        return FCM_TOPIC_PREFIX + topicNumber;
    }

    public static void disposeDialog(final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        final Activity activity = dialog.getOwnerActivity();

        // Without an owner activity, the dialog is dismissed if showing, and any exception is sent
        // to Crashlytics.
        if (activity == null) {
            Log.i("dialog", "missed ownerActivity");
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return;
        }

        // With an owner, the dialog is dismissed only while the activity is alive, because
        // dismissing a dialog whose window is gone can throw.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * One flag shared by every activity: it starts true and holds whatever the last call to
     * activityResumed or activityPaused set.
     */
    private static boolean activityVisible = true;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * The stored view is kept until it is replaced or set to null.
     */
    private static WebView webView;

    public static void setWebView(WebView webView) {
        Utils.webView = webView;
    }

    public static WebView getWebView() {
        return Utils.webView;
    }

}
