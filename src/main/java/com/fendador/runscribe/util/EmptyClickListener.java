/*
 * Provides a do-nothing click handler for both dialogs and views, shared through one static
 * instance.
 */
package com.fendador.runscribe.util;

import android.content.DialogInterface;
import android.view.View;

public class EmptyClickListener implements DialogInterface.OnClickListener, View.OnClickListener {


    public static EmptyClickListener instance = new EmptyClickListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onClick(View v) {

    }
}
