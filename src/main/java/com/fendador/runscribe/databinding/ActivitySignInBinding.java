/*
 * Binds activity_sign_in, a FrameLayout root holding input fields, buttons, a video view, a logo
 * and a progress bar. bind looks up fourteen child views by id, from action_button through
 * spinner, and builds the holder only when every one is present. Each id is set just before its
 * lookup, so the first missing view ends the chain and is named in a NullPointerException; views
 * later in the order are not searched for. The root is cast to FrameLayout, and each found view is
 * assigned to the type its field declares, so a type mismatch in the layout shows up as
 * ClassCastException during bind.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for activity_sign_in.
 */
public final class ActivitySignInBinding implements ViewBinding {
  /**
   * The root is a FrameLayout, unlike the LinearLayout roots of most other bindings here, and
   * getRoot returns it with that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button actionButton;

  /**
   * Declared as a plain View, so any view type under auth_backdrop binds; the same holds for
   * nameSeparator.
   */
  @NonNull
  public final View authBackdrop;

  @NonNull
  public final LinearLayout authInputContainer;

  /**
   * The binding only finds this VideoView; it does not start or configure playback.
   */
  @NonNull
  public final VideoView backgroundVideo;

  @NonNull
  public final Button createAccount;

  @NonNull
  public final EditText emailAddress;

  @NonNull
  public final EditText firstName;

  @NonNull
  public final EditText lastName;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LinearLayout nameFields;

  @NonNull
  public final View nameSeparator;

  @NonNull
  public final EditText password;

  @NonNull
  public final Button signIn;

  @NonNull
  public final ProgressBar spinner;

  /**
   * The parameters are in the same order as the lookups in bind, which passes them by position, so
   * a change to one order must be made in both.
   */
  private ActivitySignInBinding(@NonNull FrameLayout rootView, @NonNull Button actionButton,
      @NonNull View authBackdrop, @NonNull LinearLayout authInputContainer,
      @NonNull VideoView backgroundVideo, @NonNull Button createAccount,
      @NonNull EditText emailAddress, @NonNull EditText firstName, @NonNull EditText lastName,
      @NonNull ImageView logo, @NonNull LinearLayout nameFields, @NonNull View nameSeparator,
      @NonNull EditText password, @NonNull Button signIn, @NonNull ProgressBar spinner) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.authBackdrop = authBackdrop;
    this.authInputContainer = authInputContainer;
    this.backgroundVideo = backgroundVideo;
    this.createAccount = createAccount;
    this.emailAddress = emailAddress;
    this.firstName = firstName;
    this.lastName = lastName;
    this.logo = logo;
    this.nameFields = nameFields;
    this.nameSeparator = nameSeparator;
    this.password = password;
    this.signIn = signIn;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false. Attaching, when requested, is done by
    // addView on parent, which must then be non-null.
    View root = inflater.inflate(R.layout.activity_sign_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignInBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block holds all fourteen lookups. Any break jumps past the return to the error
    // code, with id set to the id that failed. For example, a layout without password stops after
    // name_separator succeeds and reports password.
    missingId: {
      id = R.id.action_button;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.auth_backdrop;
      View authBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (authBackdrop == null) {
        break missingId;
      }

      id = R.id.auth_input_container;
      LinearLayout authInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (authInputContainer == null) {
        break missingId;
      }

      id = R.id.background_video;
      VideoView backgroundVideo = ViewBindings.findChildViewById(rootView, id);
      if (backgroundVideo == null) {
        break missingId;
      }

      id = R.id.create_account;
      Button createAccount = ViewBindings.findChildViewById(rootView, id);
      if (createAccount == null) {
        break missingId;
      }

      id = R.id.email_address;
      EditText emailAddress = ViewBindings.findChildViewById(rootView, id);
      if (emailAddress == null) {
        break missingId;
      }

      id = R.id.first_name;
      EditText firstName = ViewBindings.findChildViewById(rootView, id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.last_name;
      EditText lastName = ViewBindings.findChildViewById(rootView, id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name_fields;
      LinearLayout nameFields = ViewBindings.findChildViewById(rootView, id);
      if (nameFields == null) {
        break missingId;
      }

      id = R.id.name_separator;
      View nameSeparator = ViewBindings.findChildViewById(rootView, id);
      if (nameSeparator == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.sign_in;
      Button signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.spinner;
      ProgressBar spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // The cast matches the FrameLayout type of the root field; a layout with a different root
      // type throws ClassCastException here even though every child was found.
      return new ActivitySignInBinding((FrameLayout) rootView, actionButton, authBackdrop,
          authInputContainer, backgroundVideo, createAccount, emailAddress, firstName, lastName,
          logo, nameFields, nameSeparator, password, signIn, spinner);
    }
    // getResourceName converts the int id back into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
