/*
 * Inflates the toolbar layout or wraps an already inflated one, and holds typed references to its
 * Toolbar root and nine child views. The children are two radio buttons inside a radio group, a
 * spinner and several text views. Both inflate overloads end in bind. bind looks each required
 * child up in a fixed order and throws NullPointerException naming the first one it cannot find.
 * The same Toolbar object is returned by getRoot and held in the public toolbar field.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ToolbarBinding implements ViewBinding {
  /**
   * Holds the same object as the public toolbar field; getRoot hands it out as the binding's root.
   */
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final RadioButton btnClinic;

  @NonNull
  public final RadioButton btnProfile;

  @NonNull
  public final LinearLayout llProfileSwitcher;

  @NonNull
  public final RadioGroup rgProfileSwitcher;

  @NonNull
  public final RelativeLayout rlNamedTitle;

  /**
   * Not found by ID: bind casts the root view itself into this field.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Spinner toolbarSpinner;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvStatus;

  private ToolbarBinding(@NonNull Toolbar rootView, @NonNull RadioButton btnClinic,
      @NonNull RadioButton btnProfile, @NonNull LinearLayout llProfileSwitcher,
      @NonNull RadioGroup rgProfileSwitcher, @NonNull RelativeLayout rlNamedTitle,
      @NonNull Toolbar toolbar, @NonNull Spinner toolbarSpinner, @NonNull TextView toolbarTitle,
      @NonNull TextView tvName, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnClinic = btnClinic;
    this.btnProfile = btnProfile;
    this.llProfileSwitcher = llProfileSwitcher;
    this.rgProfileSwitcher = rgProfileSwitcher;
    this.rlNamedTitle = rlNamedTitle;
    this.toolbar = toolbar;
    this.toolbarSpinner = toolbarSpinner;
    this.toolbarTitle = toolbarTitle;
    this.tvName = tvName;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout parameters from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters suited to it, and false stops the
    // inflater from attaching; addView below attaches only on request. When attachToParent is
    // true, parent must not be null.
    View root = inflater.inflate(R.layout.toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    // id always holds the ID being tried, so a break out of the block leaves it naming the missing
    // view. If btn_clinic is found but btn_profile is not, id stays at R.id.btn_profile and the
    // later IDs are never checked.
    int id;
    missingId: {
      id = R.id.btn_clinic;
      RadioButton btnClinic = ViewBindings.findChildViewById(rootView, id);
      if (btnClinic == null) {
        break missingId;
      }

      id = R.id.btn_profile;
      RadioButton btnProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnProfile == null) {
        break missingId;
      }

      id = R.id.ll_profile_switcher;
      LinearLayout llProfileSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (llProfileSwitcher == null) {
        break missingId;
      }

      id = R.id.rg_profile_switcher;
      RadioGroup rgProfileSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (rgProfileSwitcher == null) {
        break missingId;
      }

      id = R.id.rl_named_title;
      RelativeLayout rlNamedTitle = ViewBindings.findChildViewById(rootView, id);
      if (rlNamedTitle == null) {
        break missingId;
      }

      // The root is this field rather than a searched child, so it is cast, and a root that is not
      // a Toolbar throws ClassCastException. The cast does not change id.
      Toolbar toolbar = (Toolbar) rootView;

      id = R.id.toolbar_spinner;
      Spinner toolbarSpinner = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSpinner == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ToolbarBinding((Toolbar) rootView, btnClinic, btnProfile, llProfileSwitcher,
          rgProfileSwitcher, rlNamedTitle, toolbar, toolbarSpinner, toolbarTitle, tvName, tvStatus);
    }
    // Reached only through a break; getResourceName turns the numeric ID into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
