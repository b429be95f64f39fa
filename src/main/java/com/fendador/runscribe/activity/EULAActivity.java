/*
 * Shows license text received in the launching intent in a web view, and returns its version to
 * the caller only when the user taps the agree menu item. newInstance packs the version and HTML
 * content, onCreate unpacks them, and onOptionsItemSelected puts the version into a result intent
 * under the same key that getVerstionFromIntent reads. Back is blocked and the up arrow removed,
 * so agreeing is the only way this screen finishes itself.
 */
package com.fendador.runscribe.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ActivityEulaBinding;
import com.fendador.scribesdk.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EULAActivity extends ScribeActivity<ActivityEulaBinding> {

    /**
     * Extra keys shared by newInstance, onCreate, the result intent and getVerstionFromIntent.
     */
    private static final String EULA_CONTENT_KEY = "EULA_CONTENT_KEY";
    private static final String EULA_VERSION_KEY = "EULA_VERSION_KEY";
    /**
     * Used as both the group and the item id of the agree menu entry.
     */
    private static final int MENU_ITEM_AGREE_ID = 0;

    private String content;
    private String version;

    private static final Logger LOG = LoggerFactory.getLogger(EULAActivity.class);

    /**
     * Reads the accepted version from the result intent set by onOptionsItemSelected; gives null
     * when the extra is absent.
     */
    public static String getVerstionFromIntent(Intent intent) {
        return intent.getStringExtra(EULA_VERSION_KEY);
    }

    public static Intent newInstance(Context context, String eulaVersion, String content) {
        Intent intent = new Intent(context, EULAActivity.class);
        intent.putExtra(EULA_VERSION_KEY, eulaVersion);
        intent.putExtra(EULA_CONTENT_KEY, content);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() != null) {
            version = getIntent().getStringExtra(EULA_VERSION_KEY);
            content = getIntent().getStringExtra(EULA_CONTENT_KEY);
            // The content is loaded as HTML text with an empty base URL rather than fetched from
            // an address.
            binding.webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
        }

        // Disable the up arrow
        binding.toolbar.toolbar.setNavigationIcon(null);
    }

    /**
     * No click listeners are needed; the only action is the menu item.
     */
    @Override
    protected void initOnClickListeners() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(MENU_ITEM_AGREE_ID, MENU_ITEM_AGREE_ID, 0, getString(R.string.agree_button_title))
                .setShowAsAction((MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == MENU_ITEM_AGREE_ID) {
            LOG.info(Constants.LoggingMarker.USER_ACTION,"v{} EULA has been accepted by the user", version);
            Intent intent = new Intent();
            intent.putExtra(EULA_VERSION_KEY, version);
            // RESULT_OK together with the version tells the caller which version was accepted.
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }

        // Returning false leaves any other item to default handling.
        return false;
    }

    /**
     * Left empty, without calling super, so the back key never finishes the screen.
     */
    @Override
    public void onBackPressed() {
        // Prevent back button exit
    }

    @Override
    protected ActivityEulaBinding getViewBinding() {
        return ActivityEulaBinding.inflate(getLayoutInflater());
    }

    @Override
    protected Toolbar mToolbar() {
        return binding.toolbar.toolbar;
    }

    @Override
    protected RelativeLayout rlNamedTitle() {
        return binding.toolbar.rlNamedTitle;
    }

    @Override
    protected TextView mTitle() {
        return binding.toolbar.toolbarTitle;
    }

    @Override
    protected TextView tvName() {
        return binding.toolbar.tvName;
    }

    @Override
    protected TextView tvStatus() {
        return binding.toolbar.tvStatus;
    }

    @Override
    protected Spinner mSpinner() {
        return binding.toolbar.toolbarSpinner;
    }

    @Override
    protected RadioButton btnProfile() {
        return binding.toolbar.btnProfile;
    }

    @Override
    protected RadioButton btnClinic() {
        return binding.toolbar.btnClinic;
    }

    @Override
    protected LinearLayout llProfileSwitcher() {
        return binding.toolbar.llProfileSwitcher;
    }

}
