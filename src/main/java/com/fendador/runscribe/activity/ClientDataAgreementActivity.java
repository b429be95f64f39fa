/*
 * Shows an agreement's HTML body in a WebView and hands its version back when the user taps the
 * Agree menu item. A caller builds the launch intent with newInstance, starts the activity for a
 * result, and reads the agreed version from the result data with getVerstionFromIntent. Back
 * presses are swallowed and the navigation icon is removed, so the screen offers no way back.
 * Agreeing is how it finishes, with RESULT_OK.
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

public class ClientDataAgreementActivity
    extends ScribeActivity<ActivityEulaBinding>
{
    /**
     * The version key serves both the launch intent and the result intent; the content key only
     * the launch intent.
     */
    private static final String CDA_VERSION_KEY = "CDA_VERSION_KEY";
    private static final String CDA_CONTENT_KEY = "CDA_CONTENT_KEY";

    /**
     * Id given to the single menu item and matched in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_AGREE_ID = 0;
    private static final Logger LOG = LoggerFactory.getLogger(ClientDataAgreementActivity.class);

    /**
     * Kept from the launch intent to log it and echo it back in the result.
     */
    private String version;
    private String content;

    /**
     * Packs version and HTML body as string extras under the keys that onCreate reads.
     */
    public static Intent newInstance(Context ondemandActiivty, String version, String cdaBody) {
        Intent intent = new Intent(ondemandActiivty, ClientDataAgreementActivity.class);
        intent.putExtra(CDA_VERSION_KEY, version);
        intent.putExtra(CDA_CONTENT_KEY, cdaBody);

        return intent;
    }

    /**
     * Reads the version from the result intent; getStringExtra yields null when the extra is
     * absent.
     */
    public static String getVerstionFromIntent(Intent data) {
        return data.getStringExtra(CDA_VERSION_KEY);
    }

    @Override
    protected void initOnClickListeners()
    {
        // do nothing
    }

    @Override
    protected ActivityEulaBinding getViewBinding()
    {
        return ActivityEulaBinding.inflate(getLayoutInflater());
    }

    @Override
    protected RelativeLayout rlNamedTitle() {
        return binding.toolbar.rlNamedTitle;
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
    protected Toolbar mToolbar() {
        return binding.toolbar.toolbar;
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

    @Override
    protected TextView mTitle() {
        return binding.toolbar.toolbarTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            version = getIntent().getStringExtra(CDA_VERSION_KEY);
            content = getIntent().getStringExtra(CDA_CONTENT_KEY);
            // Loaded as text/html in UTF-8 with empty base and history URLs.
            binding.webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
        }

        // Removing the navigation icon, together with the empty onBackPressed, leaves the Agree
        // item as the way out.
        binding.toolbar.toolbar.setNavigationIcon(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, MENU_ITEM_AGREE_ID, Menu.NONE, getString(R.string.agree_button_title));
        // Shown in the toolbar with its text when there is room, otherwise in the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == MENU_ITEM_AGREE_ID) {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "v{} CDA has been accepted by the user", version);
            Intent data = new Intent();
            // Returned under the same key, so getVerstionFromIntent finds it in the result data.
            data.putExtra(CDA_VERSION_KEY, version);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }

        // Returning false for any other item lets normal menu handling continue.
        return false;
    }

    /**
     * Not calling super keeps the back key from finishing the activity or returning a cancelled
     * result.
     */
    @Override
    public void onBackPressed()
    {
        // do nothing
    }
}
