/*
 * Starts and stops the stunnel binary as a child process using stunnel.conf from the cache dir.
 * init must run before getInstance, which otherwise returns null. startStunnel copies the binary
 * and certificate from assets when missing, then launches it with the config path. If it is still
 * running it drains its output; otherwise it logs stderr. stopStunnel destroys the process handle
 * and also kills the pid stored in the pid file.
 */
package com.mitavio.stunnel;

import android.content.Context;
import android.util.Log;

import de.blinkt.openvpn.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class StunnelService {

    private static StunnelService instance;
    private Context context;
    private Process process;
    private static boolean serviceStarted = false;

    public static void init(Context context) {
        instance = new StunnelService(context);
    }

    public static StunnelService getInstance() {
        return instance;
    }

    public StunnelService(Context context) {
        this.context = context;
    }


    /**
     * Destroys the handle, then also kills the pid read from the pid file. A missing file ends the
     * stop there, and a read failure is printed.
     */
    public void stopStunnel(){
        if(process != null&&isAlive()) {
            process.destroy();
        }

        File file = new File(context.getCacheDir(), "pid");
        if(!file.exists()){
            return;
        }

        try {
            Scanner scanner = new Scanner(new FileInputStream(file));
            int pid = scanner.nextInt();
            scanner.close();
            android.os.Process.killProcess(pid);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Alive is checked right after exec, so it only tells whether stunnel had already exited by
     * that moment.
     */
    public synchronized void startStunnel() {
        File file = new File(context.getCacheDir(), "stunnel");
        if (!file.exists()) {
            file = copyStunnel();
        }

        File configFile = new File(context.getCacheDir(), "stunnel.conf");

        try {
            process = Runtime.getRuntime().exec(file.getCanonicalPath()+" "+configFile.getCanonicalPath());
            if(isAlive()){
                serviceStarted = true;
                // stunnel logs while it runs; both pipes are read off and dropped, so it never
                // blocks writing to a full one
                for (InputStream out : new InputStream[]{process.getErrorStream(), process.getInputStream()}) {
                    new Thread(() -> {
                        Scanner lines = new Scanner(out);
                        while (lines.hasNextLine()) lines.nextLine();
                    }).start();
                }
            }
            else {
                // read the error stream into string
                Log.d("stunnel","Failed to start stunnel " + readStream(process.getErrorStream()));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Copy stunnel binary and cert to getCacheDir()
     *
     * @return the stunnel binary, or null if copying failed
     */
    private File copyStunnel() {

        // copy stunnel executable to cache folder
        File file = null;
        try {
            file = Helper.copyFromAssets("stunnel", context);
            file.setExecutable(true);
            Helper.copyFromAssets("stunnel.sar", context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Needs startStunnel to have set process first.
     */
    public boolean isAlive(){
        try {
            process.exitValue();
            return false;
        }
        catch(IllegalThreadStateException ex){
            return true;
        }
    }

    /**
     * Lines are joined with no separator, so "a\nb" becomes "ab".
     */
    private String readStream(InputStream in){
        StringBuilder content = new StringBuilder();
        Scanner scanner = new Scanner(in);
        while (scanner.hasNextLine()) {
            content.append(scanner.nextLine());
        }
        return content.toString();
    }
}
