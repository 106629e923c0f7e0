// Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions, RxJava 2): runtime permission
// requests as an Observable transformer. Missing permissions are requested through the activity's
// ActivityResultRegistry; the answer comes from the host's permission result.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.SingleSubject;

public class RxPermissions {
    private static final AtomicInteger sNextKey = new AtomicInteger();

    private final FragmentActivity mActivity;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * For each upstream item emits true only when every permission is granted, requesting the
     * missing ones first.
     */
    public <T> ObservableTransformer<T, Boolean> ensure(final String... permissions) {
        return upstream -> upstream.flatMap(item -> request(permissions));
    }

    private Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return Observable.just(true);

        SingleSubject<Boolean> result = SingleSubject.create();
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        // Unlike the library, which adds a headless fragment to the activity, this stub registers
        // a fresh launcher under a unique key for each request and unregisters it in its callback,
        // so no launcher stays registered once the answer arrives.
        launcher[0] = mActivity.getActivityResultRegistry().register(
                "RxPermissions#" + sNextKey.getAndIncrement(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                grants -> {
                    launcher[0].unregister();
                    boolean granted = !grants.isEmpty();
                    for (Boolean g : grants.values()) {
                        granted &= Boolean.TRUE.equals(g);
                    }
                    result.onSuccess(granted);
                });
        launcher[0].launch(missing.toArray(new String[0]));
        return result.toObservable();
    }
}
