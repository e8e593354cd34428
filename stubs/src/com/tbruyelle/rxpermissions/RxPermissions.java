// Stand-in for RxPermissions 0.8 (RxJava 1): checks runtime permissions and asks the system for missing ones through ShadowActivity.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class RxPermissions {

    /** Permissions asked for and not yet answered, shared by every request. */
    private static final Map<String, PublishSubject<Boolean>> sPending = new HashMap<>();

    private final Context mCtx;

    private RxPermissions(Context ctx) {
        mCtx = ctx;
    }

    public static RxPermissions getInstance(Context ctx) {
        return new RxPermissions(ctx.getApplicationContext());
    }

    /**
     * On subscription emits one Boolean, true only if every permission is granted, then completes.
     * Missing permissions are asked for first.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                List<Observable<Boolean>> results = new ArrayList<>();
                ArrayList<String> missing = new ArrayList<>();
                synchronized (sPending) {
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(mCtx, permission) == PackageManager.PERMISSION_GRANTED) {
                            results.add(Observable.just(true));
                            continue;
                        }
                        PublishSubject<Boolean> subject = sPending.get(permission);
                        if (subject == null) {
                            subject = PublishSubject.create();
                            sPending.put(permission, subject);
                            missing.add(permission);
                        }
                        results.add(subject);
                    }
                }
                if (!missing.isEmpty()) {
                    // The answer comes later through the main thread, after the subjects are subscribed.
                    mCtx.startActivity(new Intent(mCtx, ShadowActivity.class)
                            .putExtra(ShadowActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return Observable.merge(results).all(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean granted) {
                        return granted;
                    }
                });
            }
        });
    }

    /** grantResults is empty when the request was interrupted; that counts as denied. */
    static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            PublishSubject<Boolean> subject;
            synchronized (sPending) {
                subject = sPending.remove(permissions[i]);
            }
            if (subject != null) {
                subject.onNext(i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED);
                subject.onCompleted();
            }
        }
    }
}
