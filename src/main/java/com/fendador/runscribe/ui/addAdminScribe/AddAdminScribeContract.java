/*
 * Defines how the admin-device screen and its presenter talk: the presenter loads filtered admin
 * devices, copies a chosen one to the selected user and checks ownership, then reports back
 * through the View callbacks.
 */
package com.fendador.runscribe.ui.addAdminScribe;

import android.content.Context;

import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.ui.base.baseActivity.IBaseActivity;
import com.fendador.runscribe.ui.base.baseActivity.IBaseActivityPresenter;

import java.util.List;

public interface AddAdminScribeContract {
    interface View extends IBaseActivity {
        void showAdminDevices(List<UserDevice> arrayList);

        void showDeviceInfo(UserDevice ud);

        void updateSelectButton(boolean visible);

        void repaintStatus(UserDevice ud);

        void deviceCopied(UserDevice ud);
    }

    interface Presenter extends IBaseActivityPresenter {
        void requestAdminScribes(boolean isInsole);

        /**
         * isSacrum wins over isLR; with both false the copy is placed on the right foot.
         */
        void selectedButtonClicked(UserDevice ud, boolean isLR, boolean isSacrum, Context context);

        void showSelectedDeviceInfo(UserDevice ud);
    }
}
