/*
 * Lets the user choose where the scribe is worn: heel, laces or, with sacral permission, sacral.
 * Each choice is written to the spell book under "SETUP_MOUNT_KEY" and saved as the preferred
 * mount on the selected user's profile. Only when the save emits a value does the wizard move on
 * to SearchForRunscribeFragment. The body text depends on the setup flow and on the mount already
 * in the spell book.
 */
package com.fendador.runscribe.activity.setup;

import android.os.Bundle;
import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.databinding.FragmentOobeMountSelectBinding;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.Placement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountSelectFragment extends SpellFragment<FragmentOobeMountSelectBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(MountSelectFragment.class);

    private void next() {
        getWizard().useSpell(new SearchForRunscribeFragment());
    }

    /**
     * Loads the selected user's profile with blockingFirst on the calling thread, here the click
     * handler, and changes only preferredMount before writing it back. On error the failure is
     * logged and next() is not called, so the user stays on this screen.
     */
    private void savePreferredMount(Placement preferredMount) {
        UserProfileDAO profileDao = new UserProfileDAO();

        String userId = Session.get().getSelectedUser().getUserId();
        UserProfile userProfile = profileDao.findUserProfile(userId).blockingFirst();
        userProfile.preferredMount = preferredMount;

        // Results are observed on the main thread so that next() drives the wizard from the UI
        // thread.
        profileDao.insertOrUpdateUserProfile(userId, userProfile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<Boolean>() {
                    @Override
                    public void onError(Throwable err) {
                        LOG.error("Failed to save preferred mount location in database");
                    }
                    @Override
                    public void onNext(Boolean b) {
                        next();
                    }
                });
    }

    @Override
    protected FragmentOobeMountSelectBinding getViewBinding() {
        return FragmentOobeMountSelectBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initOnClickListeners() {
        // Each option logs, records its enum name in the spell book and then saves the mount. The
        // spell book entry is made before the save, so it holds the choice even if the save fails.
        binding.viewPersonalizeLocation.optionHeel.setOnClickListener(v -> {
                LOG.info(Constants.LoggingMarker.USER_ACTION, "HEEL selected");
                scribe("SETUP_MOUNT_KEY", Placement.HEEL.name());
                savePreferredMount(Placement.HEEL);
        });

        binding.viewPersonalizeLocation.optionLaces.setOnClickListener(v -> {
                LOG.info(Constants.LoggingMarker.USER_ACTION, "LACES selected");
                scribe("SETUP_MOUNT_KEY", Placement.LACES.name());
                savePreferredMount(Placement.LACES);
        });

        binding.viewPersonalizeLocation.optionSacral.setOnClickListener(v -> {
                LOG.info(Constants.LoggingMarker.USER_ACTION, "SACRAL selected");
                scribe("SETUP_MOUNT_KEY", Placement.SACRAL.name());
                savePreferredMount(Placement.SACRAL);
        });
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.viewPersonalizeLocation.oobeHeaderText.setText(R.string.oobe_personalize_wear_header_setup_flow);

        // The getting-started text is shown only in that flow and only for a non-sacral mount. A
        // sacral mount, or any other flow, gets the general text.
        boolean isGettingStartedFlow = getSpellBook().get("SETUP_FLOW_KEY").equals("SETUP_GETTING_STARTED_FLOW");
        String mountPlacement = getSpellBook().get("SETUP_MOUNT_KEY");
        boolean isSacralPlacement = mountPlacement.equals(Placement.SACRAL.name());

        if (isGettingStartedFlow && !isSacralPlacement) {
            binding.viewPersonalizeLocation.oobeBodyText.setText(R.string.oobe_personalize_wear_body_getting_started_flow);
        } else {
            binding.viewPersonalizeLocation.oobeBodyText.setText(R.string.oobe_personalize_wear_body);
        }

        // The sacral option appears only with sacral permission. GONE removes it from the layout,
        // not just from sight.
        if (RunscribeService.userHasSacralPermission()) {
            binding.viewPersonalizeLocation.optionSacral.setVisibility(View.VISIBLE);
        } else {
            binding.viewPersonalizeLocation.optionSacral.setVisibility(View.GONE);
        }
    }
}
