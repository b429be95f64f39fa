/*
 * Base for fragments that need the Runscribe service. It inflates the subclass's view binding,
 * binds to the service once the activity exists, and reports binding changes through
 * serviceConnected and serviceDisconnected. Binding and unbinding both go through the application
 * context, so the connection runs from this fragment's onActivityCreated to its onDestroy.
 * Subclasses reach the service through getService, which stays null until the first connection.
 */
package com.fendador.runscribe.btle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import com.fendador.runscribe.service.RunscribeService;

public abstract class RunscribeServiceFragment<VB extends ViewBinding>
        extends Fragment
        implements ServiceConnection {
    protected VB binding;
    private RunscribeService mService;
    /**
     * Records that bindService was called, so onDestroy unbinds only in that case.
     */
    private boolean mBindRequested;

    protected RunscribeService getService() {
        return this.mService;
    }

    protected boolean isServiceBound() {
        return mService != null;
    }

    protected abstract VB getViewBinding();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().getApplicationContext().bindService(
                new Intent(getActivity(), RunscribeService.class), this, Context.BIND_AUTO_CREATE);
        mBindRequested = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        binding = getViewBinding();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        if (mBindRequested) {
            getActivity().getApplicationContext().unbindService(this);
            mBindRequested = false;
            if (isServiceBound()) {
                // Android does not call onServiceDisconnected after unbindService, so subclasses
                // are told here instead.
                serviceDisconnected();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast expects the service's LocalBinder, so the service must run in this process.
        mService = ((RunscribeService.LocalBinder) service).getService();
        serviceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceDisconnected();
    }

    protected abstract void serviceConnected();

    protected abstract void serviceDisconnected();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initOnClickListeners();
    }

    protected abstract void initOnClickListeners();
}
