/*
 * Checks an email against a pattern and, if it matches, posts an invite for it to the API, then
 * reports the outcome to the view. A mismatch shows the invalid-email alert and sends no request.
 * A successful response shows the invited dialog, and a 422 shows the message taken from its JSON
 * error body. Any other HTTP failure, an unreadable error body or a transport error shows the
 * generic error string.
 */
package com.fendador.runscribe.ui.runners.inviteExistingUserFragment;

import retrofit2.Response;

import com.fendador.runscribe.R;
import com.fendador.runscribe.model.InvitedRunner;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.ui.base.baseFragment.BaseFragmentPresenter;
import com.fendador.scribesdk.CustomFullObserver;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteExistingUserPresenter extends BaseFragmentPresenter<InviteExistingUserContract.View>
        implements InviteExistingUserContract.Presenter {

    private final static Logger LOG = LoggerFactory.getLogger(InviteExistingUserPresenter.class);

    public InviteExistingUserPresenter(InviteExistingUserContract.View view) {
        super(view);
    }

    @Override
    public void inviteRunner(String email, boolean isEditable) {
        if (validEmail(email)) {
            sendInviteRunner(email, isEditable);
        } else {
            LOG.debug("Invalid email");
            view.showInvalidEmailError();
        }
    }

    private void sendInviteRunner(String email, boolean isEditable) {
        InvitedRunner runner = new InvitedRunner(email, isEditable);

        // The work runs on an io thread and no observeOn is applied, so the observer's callbacks,
        // and the view calls inside them, stay off the main thread.
        RunscribeApiManager.getApiService().inviteRunner(runner)
                .subscribeOn(Schedulers.io())
                .subscribe(new CustomFullObserver<Response<InvitedRunner>>() {

                    @Override
                    public void onNext(Response<InvitedRunner> response) {
                        LOG.debug("Invite response : {}", response.body());
                        if (!response.isSuccessful()) {
                            // A 422 response carries a readable message in its error body
                            if (response.code() == 422 && response.errorBody() != null) {
                                try {
                                    // errorBody().string() consumes the body, so it can be read
                                    // only once.
                                    JSONObject rawJsonObject = new JSONObject(response.errorBody().string());
                                    // getString throws JSONException when the message key is
                                    // missing; that falls into the catch below, which shows the
                                    // generic error.
                                    view.showInviteError(rawJsonObject.getString("message"));
                                } catch (JSONException | IOException exception) {
                                    LOG.error("Invite runner error : ", exception);
                                    view.showError(R.string.invite_existing_user_page_error_msg);
                                }
                            } else {
                                view.showError(R.string.invite_existing_user_page_error_msg);
                            }
                        } else {
                            view.showInvitedDialog();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached for failures that produce no HTTP response at all, such as a
                        // dropped connection.
                        LOG.error("Invite runner error : ", e);
                        view.showError(R.string.invite_existing_user_page_error_msg);
                    }
                });
    }

    private boolean validEmail(String email) {
        // Example: a local part such as x.y, an at sign, one or more labels that each end in a dot
        // such as mail., then a final part of 2 to 7 letters all match. A domain with no dot, a
        // one-letter ending such as .c, or an ending made of digits fails.
        String emailPattern = "^[a-zA-Z0-9_+&*-]+(?:\\." +
                "[a-zA-Z0-9_+&*-]+)*@" +
                "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                "A-Z]{2,7}$";
        Pattern pat = Pattern.compile(emailPattern);

        return pat.matcher(email).matches();
    }
}
