/*
 * Binds to RunscribeService and publishes the bound service through a BehaviorSubject, so subclass
 * code that subscribes late still receives the latest service. The subject is created in onCreate,
 * before the bind request in onActivityCreated, so the connection callback always finds it. The
 * service is unbound in onDestroy whenever a bind was requested.
 */
package com.fendador.runscribe.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendador.runscribe.service.RunscribeService;

import androidx.viewbinding.ViewBinding;
import io.reactivex.subjects.BehaviorSubject;

public abstract class RunscribeServiceFragment<VB extends ViewBinding>
        extends RunscribeFragment<VB> implements ServiceConnection {
    private RunscribeService mService;
    protected BehaviorSubject<RunscribeService> mRunscribeServiceSubject;
    private boolean mViewCreated;
    private boolean mServiceBindRequested;

    private boolean isServiceBound() {
        return mService != null;
    }

    public boolean isViewCreated() {
        return mViewCreated;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context is used for both binding and unbinding, because unbindService
        // must receive the same context that bound.
        Context context = getActivity().getApplicationContext();

        Intent serviceIntent = new Intent(getActivity(), RunscribeService.class);
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        mServiceBindRequested = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A BehaviorSubject replays its latest value to each new subscriber.
        mRunscribeServiceSubject = BehaviorSubject.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Set once the view exists and never reset afterwards.
        mViewCreated = true;

        return v;
    }

    @Override
    public void onDestroy() {
        // mService is set only in onServiceConnected. A fragment destroyed before the connection
        // still calls unbindService, since the bind was requested.
        if (mServiceBindRequested) {
            Context context = getActivity().getApplicationContext();
            context.unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast works only with the in-process LocalBinder returned by RunscribeService.
        RunscribeService.LocalBinder binder = (RunscribeService.LocalBinder) iBinder;
        mService = binder.getService();
        mRunscribeServiceSubject.onNext(mService);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Completing the subject means values from any later reconnection are not delivered to
        // subscribers.
        mRunscribeServiceSubject.onComplete();
    }
}
