package com.fendador.scribesdk.sync;

import com.fendador.scribesdk.CustomFullObserver;

import java.io.File;

/**
 * Subscriber base whose onNext, onComplete and onFileReady do nothing unless overridden.
 */
public abstract class ReadFileSubscriberAdapter<T> extends CustomFullObserver<T> {

    @Override
    public void onNext(T value) {
        // override if you care
    }

    @Override
    public void onComplete() {
        // override if you care
    }

    public void onFileReady(File file) {

    }
}
