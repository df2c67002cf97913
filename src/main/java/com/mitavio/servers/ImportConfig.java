/*
 * Imports an OpenVPN-style configuration from the URI carried by an Intent and saves it as a VPN
 * profile. doImportIntent records the URI, and doImportUri collects its path segments and settles
 * on a profile name. startImportTask then reads and parses the stream on a background thread.
 * doImport fills mResult, and embedFiles replaces referenced file names with inline file contents
 * found near the source path or on external storage. On success onPostExecute names the profile
 * and saveProfile stores it. mResult, mPathsegments and mEmbeddedPwFile are instance state shared
 * across these steps, so doImportUri must run before findFileRaw.
 */
package com.mitavio.servers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ProgressBar;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.fragments.Utils;
import de.blinkt.openvpn.views.FileSelectLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ImportConfig {

    /**
     * Keyed by file type; findFile puts a null value here for every type it searches.
     */
    private Map<Utils.FileType,FileSelectLayout> fileSelectMap= new HashMap<Utils.FileType, FileSelectLayout>();
    private AsyncTask<Void, Void, Integer> mImportTask;
    private Context context;
    private String mAliasName;
    private String mEmbeddedPwFile;
    /**
     * Parsed profile, or null when parsing failed; written on the background thread and read in
     * onPostExecute.
     */
    private VpnProfile mResult;
    /**
     * Segments of the source URI path; findFileRaw turns them into candidate directories when
     * searching for referenced files.
     */
    private transient List<String> mPathsegments;
    private Uri mSourceUri;

    public ImportConfig(Context context) {
        this.context = context;
    }


    /**
     * Nothing happens when the Intent carries no data URI.
     */
    public void doImportIntent(Intent intent) {
        Uri u = intent.getData();
        if (u != null) {
            mSourceUri = u;
            doImportUri(u);
        }
    }

    private void doImportUri(Uri data) {
        String possibleName = null;

        // Some last segments contain slashes, so only the part after the last '/' is kept, e.g.
        // "dir/vpn.ovpn" becomes "vpn.ovpn".
        if ((data.getScheme() != null && data.getScheme().equals("file")) || (data.getLastPathSegment() != null &&
                (data.getLastPathSegment().endsWith(".ovpn") || data.getLastPathSegment().endsWith(".conf")))) {
            //file:// scheme
            possibleName = data.getLastPathSegment();
            if (possibleName.lastIndexOf('/') != -1)
                possibleName = possibleName.substring(possibleName.lastIndexOf('/') + 1);

        }
        // Stored before the import task starts because findFileRaw, called during parsing, depends
        // on it.
        mPathsegments = data.getPathSegments();

        // Try to get the real file name using a Cursor for content:// URIs
        Cursor c = context.getContentResolver().query(data, null, null, null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    int nameindex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameindex != -1) {
                        String displayName = c.getString(nameindex);
                        if (displayName != null)
                            possibleName = displayName;
                    }

                    c.getColumnIndex("mime_type");
                }
            }
        }
        finally {
            // The finally block closes the cursor even if reading a column throws.
            if (c != null)
                c.close();
        }

        if (possibleName != null) {
            // The extensions are removed wherever they occur, so "home.ovpn" becomes "home".
            possibleName = possibleName.replace(".ovpn", "");
            possibleName = possibleName.replace(".conf", "");
        }

        String path = data.getPath();
        final String possibleNameFinal;
        // The name passed on depends only on the URI path: any path containing "tcp" gets
        // "Advanced Encryption", every other path gets "DU v7".
        if (path.contains("tcp")) {
            possibleNameFinal = "Advanced Encryption";
        }
        else {
            possibleNameFinal = "DU v7";
        }
        startImportTask(data, possibleNameFinal);
    }

    /**
     * The task returns 0 on success, -2 when the stream cannot be opened (missing file or denied
     * permission), and -3 when parsing produced no profile.
     */
    private void startImportTask(final Uri data, final String possibleName) {
        mImportTask = new AsyncTask<Void, Void, Integer>() {
            private ProgressBar mProgress;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    InputStream is = context.getContentResolver().openInputStream(data);
                    // doImport catches its own read and parse errors, so only openInputStream can
                    // raise the exceptions handled below.
                    doImport(is);
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (mResult == null)
                        return -3;

                }
                catch (FileNotFoundException |SecurityException e) {
                    return -2;
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer importresult) {
                // Only result 0 names and saves the profile; -2 and -3 end the import without
                // further action.
                if (importresult == 0) {
                    mResult.mName = possibleName;

                    if (mResult.mConnections != null)
                        mResult.mConnections[0].mServerPort.equals("4000");

                    saveProfile();
                }
            }
        }.execute();
    }

    /**
     * Must run after embedFiles so mEmbeddedPwFile holds the auth-user-pass entry; the profile is
     * registered, then persisted, then the profile list is written.
     */
    private void saveProfile() {
        VpnProfile profile=mResult;

        ProfileManager vpl = ProfileManager.getInstance(context);
        if (TextUtils.isEmpty(mEmbeddedPwFile) == false)
            ConfigParser.useEmbbedUserAuth(profile, mEmbeddedPwFile);

        vpl.addProfile(profile);
        vpl.saveProfile(context, profile);
        vpl.saveProfileList(context);
    }

    /**
     * Any IOException or ConfigParseError leaves mResult null, which the task reports as -3; the
     * reader uses the platform default charset.
     */
    private void doImport(InputStream is) {
        ConfigParser cp = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(is);
            cp.parseConfig(isr);
            mResult = cp.convertProfile();
            embedFiles(cp);
        }
        catch (IOException | ConfigParser.ConfigParseError e) {
            // SIlently ignore errors
            mResult = null;
        }

    }


    /**
     * Requires a non-null mResult. The PKCS12 alias is the found file's name without ".p12", or
     * "Imported PKCS12" if no file is found. Every other reference becomes inline content, except
     * the CRL, which is only resolved to an absolute path.
     */
    void embedFiles(ConfigParser cp) {

        if (mResult.mPKCS12Filename != null) {
            File f = findFileRaw(mResult.mPKCS12Filename);
            if (f != null)
                mAliasName = f.getName().replace(".p12", "");
            else
                mAliasName = "Imported PKCS12";
        }

        mResult.mCaFilename = embedFile(mResult.mCaFilename, Utils.FileType.CA_CERTIFICATE, false);
        mResult.mClientCertFilename = embedFile(mResult.mClientCertFilename, Utils.FileType.CLIENT_CERTIFICATE, false);
        mResult.mClientKeyFilename = embedFile(mResult.mClientKeyFilename, Utils.FileType.KEYFILE, false);
        mResult.mTLSAuthFilename = embedFile(mResult.mTLSAuthFilename, Utils.FileType.TLS_AUTH_FILE, false);
        mResult.mPKCS12Filename = embedFile(mResult.mPKCS12Filename, Utils.FileType.PKCS12, false);
        mResult.mCrlFilename = embedFile(mResult.mCrlFilename, Utils.FileType.CRL_FILE, true);

        if (cp != null) {
            mEmbeddedPwFile = cp.getAuthUserPassFile();
            // The auth-user-pass file is embedded like the certificates; if it is not found, the
            // original name is kept.
            mEmbeddedPwFile = embedFile(cp.getAuthUserPassFile(), Utils.FileType.USERPW_FILE, false);
        }
    }

    /**
     * Null stays null and already-embedded values are returned unchanged. A file that is not found
     * gives null in find-only mode and the original name otherwise. A found file gives its
     * absolute path or its inline content, base64 for PKCS12, or null if reading fails.
     */
    private String embedFile(String filename, Utils.FileType fileType, boolean onlyFindFilename) {
        if (filename == null)
            return null;

        // Already embedded, nothing to do
        if (VpnProfile.isEmbedded(filename))
            return filename;

        File possibleFile = findFile(filename, fileType);
        if (possibleFile == null) {
            return onlyFindFilename ? null : filename;
        }
        else {
            if (onlyFindFilename)
                return possibleFile.getAbsolutePath();
            else
                return readFileContent(possibleFile, fileType == Utils.FileType.PKCS12);
        }
    }


    private File findFile(String filename, Utils.FileType fileType) {
        File foundFile = findFileRaw(filename);

        if (foundFile == null && !(filename == null || filename.equals("")))
            ;

        fileSelectMap.put(fileType, null);
        return foundFile;
    }

    /**
     * Candidate directories are every prefix of the source path, longest first, plus external
     * storage and "/". For each directory, ever longer suffixes of filename are tried. Example:
     * segments ["document","primary:vpn/client.ovpn"] add external/vpn, the two prefixes, external
     * storage and root; "keys/ca.crt" is tried as "ca.crt", then "keys/ca.crt". HashSet order is
     * unspecified, so when several candidates are readable the winner is not fixed.
     */
    private File findFileRaw(String filename) {
        if (filename == null || filename.equals(""))
            return null;

        File sdcard = Environment.getExternalStorageDirectory();
        File root = new File("/");

        HashSet<File> dirlist = new HashSet<>();
        for (int i = mPathsegments.size() - 1; i >= 0; i--) {
            String path = "";
            for (int j = 0; j <= i; j++)
                path = path + "/" + mPathsegments.get(j);

            // A colon before the last slash: resolve the part after it relative to external storage
            if (path.indexOf(':') != -1 && path.lastIndexOf('/') > path.indexOf(':')) {
                String possibleDir = path.substring(path.indexOf(':') + 1, path.length());
                try {
                    // Decoding turns percent-encoded separators in document ids into real slashes;
                    // if decoding throws, the raw text is used.
                    possibleDir = URLDecoder.decode(possibleDir, "UTF-8");
                }
                catch (UnsupportedEncodingException ignored) {
                }
                String dir = possibleDir.substring(0, possibleDir.lastIndexOf('/'));
                dirlist.add(new File(sdcard, dir));
            }
            dirlist.add(new File(path));

        }

        dirlist.add(sdcard);
        dirlist.add(root);

        String[] pathsegments = filename.split("/");

        for (File rootdir : dirlist) {
            String suffix = "";
            for (int i = pathsegments.length - 1; i >= 0; i--) {
                if (i == pathsegments.length - 1)
                    suffix = pathsegments[i];
                else
                    suffix = pathsegments[i] + "/" + suffix;

                File tryFile = new File(rootdir, suffix);
                // The first readable candidate is returned at once; unreadable or missing files
                // are passed over.
                if (tryFile.canRead())
                    return tryFile;
            }
        }
        return null;
    }

    /**
     * Returns null when the read fails, including files over the size limit; otherwise returns
     * DISPLAYNAME_TAG, file name, INLINE_TAG, data. Text files are decoded with the platform
     * default charset.
     */
    String readFileContent(File possibleFile, boolean base64encode) {
        byte[] filedata;
        try {
            filedata = readBytesFromFile(possibleFile);
        }
        catch (IOException e) {
            return null;
        }
        String data;
        if (base64encode)
            data = Base64.encodeToString(filedata, Base64.DEFAULT);
        else
            data = new String(filedata);
        return VpnProfile.DISPLAYNAME_TAG + possibleFile.getName() + VpnProfile.INLINE_TAG + data;

    }

    private byte[] readBytesFromFile(File file) throws IOException {

        InputStream input = new FileInputStream(file);

        // The limit is 2048 × 1024 = 2,097,152 bytes.
        long len = file.length();

        // 2048 kB limit
        if (len > 2048L * 1024L)
            throw new IOException("File size of file to import too large.");

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) len];

        // Read in the bytes
        int offset = 0;
        int bytesRead;
        // read may return fewer bytes than asked, so the loop keeps going until the buffer is full
        // or read returns -1 at end of stream.
        while (offset < bytes.length
                && (bytesRead = input.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += bytesRead;
        }

        // Close the input stream and return bytes
        input.close();
        return bytes;
    }

}
