/*
 * Settles one device id, tried in order: the advertising id, then a Firebase installation id
 * prefixed "fb:", then a session signature prefixed "sg:". initialize starts the search on a new
 * thread, and each fallback runs only when the source before it yields nothing usable. The first
 * non-blank id given to idFound is kept in static state and passed to every listener waiting in
 * getUniqueId. Later results are ignored.
 */
package com.lanbeto.ads.display;

import android.content.Context;

import com.lanbeto.lifecycle.LanbeToConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class IdFinder {


    private static IdFinder instance = new IdFinder();

    private static AtomicReference<String> uniqueId = new AtomicReference("");
    private static AtomicReference<String> adId = new AtomicReference("");
    private static AtomicReference<String> fbId = new AtomicReference("");

    private ArrayList<IdOnFound> listeners = new ArrayList<>();


    private void findAdId(Context context) {
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String advertId = "";
                if (idInfo != null) {
                    advertId = idInfo.getId();
                }
                // Stored before the usability check, so getAdId returns the raw value even when it
                // was rejected.
                adId.set(advertId);
                // an id made only of zeros and dashes is not usable
                String cleanedId = advertId.replace("-", "").replace("0", "").trim();
                // For example, 00000000-0000-0000-0000-000000000000 cleans to an empty string, so
                // control drops to findFirebaseId.
                if (cleanedId.length() > 0) {
                    idFound(advertId);
                    return;
                }
            } catch (Throwable ignored) {
            }
            // Reached when the lookup threw or the id was unusable.
            findFirebaseId();
        }).start();
    }

    private void findFirebaseId() {
        getFbId(firebaseAppInstanceId -> {
            if (firebaseAppInstanceId.length() > 0) {
                idFound("fb:" + firebaseAppInstanceId);
            } else {
                useSignature();
            }
        });
    }

    private void findId(Context context) {
        // Skips a new search once an id is already settled.
        if (uniqueId.get().length() > 0) return;
        findAdId(context);
    }

    public static IdFinder getInstance() {
        return instance;
    }

    private synchronized void idFound(String id) {
        // The first non-blank id wins, and later sources return without notifying anyone.
        if (id == null || id.trim().length() == 0 || uniqueId.get().length() > 0) return;
        uniqueId.set(id.trim());
        for (IdOnFound listener :
                listeners) {
            listener.onFound(id.trim());
        }
        // Queued listeners have been served, and later getUniqueId calls answer directly.
        listeners.clear();
    }

    public static void initialize(Context context) {
        LanbeToConfiguration.log("libApi : initialize");
        getInstance().findId(context);
    }


    private void useSignature() {
        idFound("sg:" + SessionStore.getInstance().getSignature());
    }

    public String getAdId() {
        return adId.get();
    }

    public void getFbId(IdOnFound onFound) {
        // A cached Firebase id is reused without another request.
        if (fbId.get().length() > 0) {
            onFound.onFound(fbId.get());
            return;
        }
        try {
            if (FirebaseInstallations.getInstance() != null) {
                FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        fbId.set(task.getResult().trim());
                        onFound.onFound(fbId.get());
                    } else {
                        onFound.onFound("");
                    }
                });
                // The completion listener reports the result later, so the empty fallback below
                // must not also fire.
                return;
            }
        } catch (Throwable ignored) {

        }
        // Reached when there is no instance or the call threw, so the caller moves on to the
        // signature.
        onFound.onFound("");
    }

    /**
     * Until an id is found, the callback waits for idFound. Synchronized with idFound, so a
     * listener is either called at once or added before idFound runs.
     */
    public synchronized void getUniqueId(IdOnFound onFound) {
        if (uniqueId.get().length() > 0) {
            onFound.onFound(uniqueId.get());
        } else {
            listeners.add(onFound);
        }
    }
}
