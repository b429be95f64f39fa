/*
 * Gives typed access to the fragment_new_runscribe_user layout: a root ConstraintLayout and
 * twenty-three named views. Most are a LinearLayout row per field (first and last name, email,
 * password, confirm password, birthdate, height, weight) with a matching EditText or TextView. The
 * rest are a NestedScrollView, a Switch, a Space, a button container with a create button, a login
 * row and a back text. The inflate methods build the tree and hand it to bind, which looks up all
 * twenty-three views in alphabetical order of id and builds the binding only when each is found.
 * Failure throws instead of returning a partial result, so every public field is non-null on any
 * binding a caller holds.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Immutable after construction. The private constructor is reached only from bind, once every
 * lookup has returned a view.
 */
public final class FragmentNewRunscribeUserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout birthdateRow;

  @NonNull
  public final Button btnCreate;

  /**
   * A ConstraintLayout nested under the root ConstraintLayout. It is a separate view from rootView
   * and is found by id like any other child, not through the root cast in bind.
   */
  @NonNull
  public final ConstraintLayout clButtons;

  @NonNull
  public final LinearLayout confirmPasswordRow;

  /**
   * The password and its confirmation are two independent EditText fields. Nothing in this class
   * compares them, so any matching of their text is left to the code that reads these fields.
   */
  @NonNull
  public final EditText edtConfirmPassword;

  @NonNull
  public final EditText edtEmail;

  @NonNull
  public final EditText edtFirstName;

  @NonNull
  public final EditText edtLastName;

  @NonNull
  public final EditText edtPassword;

  @NonNull
  public final LinearLayout emailRow;

  @NonNull
  public final LinearLayout firstNameRow;

  @NonNull
  public final LinearLayout heightRow;

  @NonNull
  public final LinearLayout lastNameRow;

  @NonNull
  public final LinearLayout llLogin;

  /**
   * Bound by id like the other views. Views inside the NestedScrollView are still found by their
   * own lookups, because each lookup searches the whole tree under the root.
   */
  @NonNull
  public final NestedScrollView nsFields;

  @NonNull
  public final LinearLayout passwordRow;

  /**
   * A Space is required like every other view, so a layout without a view at id space fails
   * binding even though a Space draws nothing.
   */
  @NonNull
  public final Space space;

  /**
   * Typed as the platform android.widget.Switch, so the element at sw_allow_login must be that
   * class or a subclass. Otherwise bind throws ClassCastException at its assignment.
   */
  @NonNull
  public final Switch swAllowLogin;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvBirthdate;

  @NonNull
  public final TextView tvHeight;

  @NonNull
  public final TextView tvWeight;

  @NonNull
  public final LinearLayout weightRow;

  private FragmentNewRunscribeUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout birthdateRow, @NonNull Button btnCreate,
      @NonNull ConstraintLayout clButtons, @NonNull LinearLayout confirmPasswordRow,
      @NonNull EditText edtConfirmPassword, @NonNull EditText edtEmail,
      @NonNull EditText edtFirstName, @NonNull EditText edtLastName,
      @NonNull EditText edtPassword, @NonNull LinearLayout emailRow,
      @NonNull LinearLayout firstNameRow, @NonNull LinearLayout heightRow,
      @NonNull LinearLayout lastNameRow, @NonNull LinearLayout llLogin,
      @NonNull NestedScrollView nsFields, @NonNull LinearLayout passwordRow, @NonNull Space space,
      @NonNull Switch swAllowLogin, @NonNull TextView tvBack, @NonNull TextView tvBirthdate,
      @NonNull TextView tvHeight, @NonNull TextView tvWeight, @NonNull LinearLayout weightRow) {
    this.rootView = rootView;
    this.birthdateRow = birthdateRow;
    this.btnCreate = btnCreate;
    this.clButtons = clButtons;
    this.confirmPasswordRow = confirmPasswordRow;
    this.edtConfirmPassword = edtConfirmPassword;
    this.edtEmail = edtEmail;
    this.edtFirstName = edtFirstName;
    this.edtLastName = edtLastName;
    this.edtPassword = edtPassword;
    this.emailRow = emailRow;
    this.firstNameRow = firstNameRow;
    this.heightRow = heightRow;
    this.lastNameRow = lastNameRow;
    this.llLogin = llLogin;
    this.nsFields = nsFields;
    this.passwordRow = passwordRow;
    this.space = space;
    this.swAllowLogin = swAllowLogin;
    this.tvBack = tvBack;
    this.tvBirthdate = tvBirthdate;
    this.tvHeight = tvHeight;
    this.tvWeight = tvWeight;
    this.weightRow = weightRow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewRunscribeUserBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout parameters are built for the root, and the view is returned
    // unattached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewRunscribeUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the inflater returns this layout's root; bind needs that
    // root, not the parent it would otherwise return.
    View root = inflater.inflate(R.layout.fragment_new_runscribe_user, parent, false);
    if (attachToParent) {
      // Only valid with a non-null parent; attachToParent true with a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewRunscribeUserBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its id.
    int id;
    // Leaving the labeled block skips the return with id still set to the failed lookup. With
    // twenty-three lookups in alphabetical order, a layout missing both edt_email and weight_row
    // reports edt_email, because it is checked earlier and binding stops at the first null.
    missingId: {
      id = R.id.birthdate_row;
      LinearLayout birthdateRow = ViewBindings.findChildViewById(rootView, id);
      if (birthdateRow == null) {
        break missingId;
      }

      id = R.id.btn_create;
      Button btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.cl_buttons;
      ConstraintLayout clButtons = ViewBindings.findChildViewById(rootView, id);
      if (clButtons == null) {
        break missingId;
      }

      id = R.id.confirm_password_row;
      LinearLayout confirmPasswordRow = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordRow == null) {
        break missingId;
      }

      id = R.id.edt_confirm_password;
      EditText edtConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (edtConfirmPassword == null) {
        break missingId;
      }

      id = R.id.edt_email;
      EditText edtEmail = ViewBindings.findChildViewById(rootView, id);
      if (edtEmail == null) {
        break missingId;
      }

      id = R.id.edt_first_name;
      EditText edtFirstName = ViewBindings.findChildViewById(rootView, id);
      if (edtFirstName == null) {
        break missingId;
      }

      id = R.id.edt_last_name;
      EditText edtLastName = ViewBindings.findChildViewById(rootView, id);
      if (edtLastName == null) {
        break missingId;
      }

      id = R.id.edt_password;
      EditText edtPassword = ViewBindings.findChildViewById(rootView, id);
      if (edtPassword == null) {
        break missingId;
      }

      id = R.id.email_row;
      LinearLayout emailRow = ViewBindings.findChildViewById(rootView, id);
      if (emailRow == null) {
        break missingId;
      }

      id = R.id.first_name_row;
      LinearLayout firstNameRow = ViewBindings.findChildViewById(rootView, id);
      if (firstNameRow == null) {
        break missingId;
      }

      id = R.id.height_row;
      LinearLayout heightRow = ViewBindings.findChildViewById(rootView, id);
      if (heightRow == null) {
        break missingId;
      }

      id = R.id.last_name_row;
      LinearLayout lastNameRow = ViewBindings.findChildViewById(rootView, id);
      if (lastNameRow == null) {
        break missingId;
      }

      id = R.id.ll_login;
      LinearLayout llLogin = ViewBindings.findChildViewById(rootView, id);
      if (llLogin == null) {
        break missingId;
      }

      id = R.id.ns_fields;
      NestedScrollView nsFields = ViewBindings.findChildViewById(rootView, id);
      if (nsFields == null) {
        break missingId;
      }

      id = R.id.password_row;
      LinearLayout passwordRow = ViewBindings.findChildViewById(rootView, id);
      if (passwordRow == null) {
        break missingId;
      }

      id = R.id.space;
      Space space = ViewBindings.findChildViewById(rootView, id);
      if (space == null) {
        break missingId;
      }

      id = R.id.sw_allow_login;
      Switch swAllowLogin = ViewBindings.findChildViewById(rootView, id);
      if (swAllowLogin == null) {
        break missingId;
      }

      id = R.id.tv_back;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_birthdate;
      TextView tvBirthdate = ViewBindings.findChildViewById(rootView, id);
      if (tvBirthdate == null) {
        break missingId;
      }

      id = R.id.tv_height;
      TextView tvHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvHeight == null) {
        break missingId;
      }

      id = R.id.tv_weight;
      TextView tvWeight = ViewBindings.findChildViewById(rootView, id);
      if (tvWeight == null) {
        break missingId;
      }

      id = R.id.weight_row;
      LinearLayout weightRow = ViewBindings.findChildViewById(rootView, id);
      if (weightRow == null) {
        break missingId;
      }

      // Reached only with all twenty-three views found. rootView is cast because getRoot promises
      // a ConstraintLayout, so a different top element throws ClassCastException here.
      return new FragmentNewRunscribeUserBinding((ConstraintLayout) rootView, birthdateRow,
          btnCreate, clButtons, confirmPasswordRow, edtConfirmPassword, edtEmail, edtFirstName,
          edtLastName, edtPassword, emailRow, firstNameRow, heightRow, lastNameRow, llLogin,
          nsFields, passwordRow, space, swAllowLogin, tvBack, tvBirthdate, tvHeight, tvWeight,
          weightRow);
    }
    // Converts the failed numeric id into its package:type/entry name, so the exception message
    // names the absent view, for example one ending in id/tv_birthdate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
