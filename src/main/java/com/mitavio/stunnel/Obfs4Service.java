/*
 * Runs the obfs4 proxy binary as a child process and learns the local SOCKS5 port it listens on.
 * startObfs4 copies the binary and an auth asset into the cache dir when needed. It launches the
 * binary through env with Tor pluggable-transport variables and reads its stdout until a line
 * reports the SOCKS5 address. The text after that address is kept as the port. One shared instance
 * lives in a static field.
 */
package com.mitavio.stunnel;

import android.content.Context;

import de.blinkt.openvpn.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class Obfs4Service {

    public static final String OBFUS_4_PROXY = "obfus4proxy";
    /**
     * The %s becomes the cache directory as the state location. The trailing space lets the
     * binary's path be appended directly to form the command.
     */
    public static final String OBFS4_ENV = "env " +
            " TOR_PT_EXI_STDIN_CLOSE=\"1\" " +
            " TOR_PT_CLIENT_TRANSPORTS=obfs4" +
            " TOR_PT_STATE_LOCATION=%s" +
            " TOR_PT_MANAGED_TRANSPORT_VER=1" +
            " ";
    private Context context;
    private Process process;
    private String port;

    static Obfs4Service instance;

    public static void init(Context context) {
        instance = new Obfs4Service(context);
    }

    /**
     * Created lazily with the first context passed; later contexts are ignored.
     */
    public static Obfs4Service getInstance(Context context) {
        if(instance == null){
            init(context);
        }
        return instance;
    }

    public Obfs4Service(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent callers cannot launch two processes. It blocks until the port
     * line appears or stdout ends, and returns at once if the process is still running.
     */
    public synchronized void startObfs4() {

        if(isAlive()){
            return;
        }

        File file = new File(context.getCacheDir(), OBFUS_4_PROXY);
        if (!file.exists()) {
            file = copyObfus4();
        }
        try {
            String exec = String.format(OBFS4_ENV, context.getCacheDir());
            process = Runtime.getRuntime().exec(exec + file.getCanonicalPath());
            Scanner scanner = new Scanner(process.getInputStream());
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                final String PORT_WITH_SOCKS = " socks5 127.0.0.1:";
                if (line.contains(PORT_WITH_SOCKS)){
                    port = line.substring(line.indexOf("socks5 127.0.0.1:") + "socks5 127.0.0.1:".length()).trim();
                    break;
                }
            }

        } catch (Throwable t) { t.printStackTrace(); }
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running, so
     * the throw means alive and a normal return means exited.
     */
    public boolean isAlive(){
        try {
            if(process == null)
                return false;
            process.exitValue();
            return false;
        }
        catch(IllegalThreadStateException ex){
            return true;
        }
    }

    /**
     * Returns null if copying fails, leaving the caller with a null file.
     */
    private File copyObfus4() {
        File file = null;
        try {
            file = Helper.copyFromAssets("obfs4proxy", context);
            file.setExecutable(true);
            Helper.copyFromAssets("auth", context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Stays null until a start has read the port line.
     */
    public String getPort() {
        return port;
    }
}
