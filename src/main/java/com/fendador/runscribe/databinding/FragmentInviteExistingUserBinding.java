/*
 * Binds the invite-existing-user form. inflate builds the tree from
 * R.layout.fragment_invite_existing_user, and bind collects its input and action views by id into
 * final fields through the private constructor. A missing id makes bind throw a
 * NullPointerException that names it, so any binding that is returned has every field set. getRoot
 * gives the outer ConstraintLayout.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentInviteExistingUserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnInvite;

  @NonNull
  public final EditText edtEmail;

  @NonNull
  public final Switch enableEditable;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvDescription;

  private FragmentInviteExistingUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnInvite, @NonNull EditText edtEmail, @NonNull Switch enableEditable,
      @NonNull TextView tvBack, @NonNull TextView tvDescription) {
    this.rootView = rootView;
    this.btnInvite = btnInvite;
    this.edtEmail = edtEmail;
    this.enableEditable = enableEditable;
    this.tvBack = tvBack;
    this.tvDescription = tvDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInviteExistingUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with a null parent and no attachment, so the caller must add getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInviteExistingUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own top view, which bind needs;
    // attaching at this point would return the parent instead. Passing a true flag with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_invite_existing_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInviteExistingUserBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Checks run btn_invite, edt_email, enable_editable, tv_back, tv_description. For example, if
    // only tv_back is missing, the first three lookups pass and id holds R.id.tv_back at the
    // break.
    missingId: {
      id = R.id.btn_invite;
      Button btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.edt_email;
      EditText edtEmail = ViewBindings.findChildViewById(rootView, id);
      if (edtEmail == null) {
        break missingId;
      }

      id = R.id.enable_editable;
      Switch enableEditable = ViewBindings.findChildViewById(rootView, id);
      if (enableEditable == null) {
        break missingId;
      }

      id = R.id.tv_back;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded, so every stored field is non-null.
      return new FragmentInviteExistingUserBinding((ConstraintLayout) rootView, btnInvite, edtEmail,
          enableEditable, tvBack, tvDescription);
    }
    // getResourceName turns the int id into its package:type/entry name, so the message identifies
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
