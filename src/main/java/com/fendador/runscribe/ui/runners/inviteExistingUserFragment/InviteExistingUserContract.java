/*
 * Pairs the existing-user invite screen with its presenter. The view sends an email and an
 * editable flag to inviteRunner, and the presenter answers through the view's show methods.
 */
package com.fendador.runscribe.ui.runners.inviteExistingUserFragment;

import com.fendador.runscribe.ui.base.baseFragment.IBaseFragment;
import com.fendador.runscribe.ui.base.baseFragment.IBaseFragmentPresenter;

public interface InviteExistingUserContract {

    interface Presenter extends IBaseFragmentPresenter {

        void inviteRunner(String email, boolean isEditable);
    }

    interface View extends IBaseFragment{

        void showInvalidEmailError();

        void showInvitedDialog();

        void showError(int stringId);

        void showInviteError(String message);
    }
}
