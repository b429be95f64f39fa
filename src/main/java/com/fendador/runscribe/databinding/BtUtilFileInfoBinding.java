/*
 * Wraps the bt_util_file_info layout as typed fields: a LinearLayout root holding a heading
 * TextView, a file_index EditText, and cancel and submit Buttons. A caller either inflates the
 * layout through one of the inflate methods or passes an already inflated view to bind. Both
 * routes end in bind, which finds every child by id before the private constructor stores them, so
 * a returned instance never holds a null field.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class BtUtilFileInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText fileIndex;

  @NonNull
  public final TextView heading;

  @NonNull
  public final Button submit;

  private BtUtilFileInfoBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull EditText fileIndex, @NonNull TextView heading, @NonNull Button submit) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.fileIndex = fileIndex;
    this.heading = heading;
    this.submit = submit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BtUtilFileInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BtUtilFileInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attaching is
    // left to the explicit addView below, and a true attachToParent with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.bt_util_file_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BtUtilFileInfoBinding bind(@NonNull View rootView) {
    // The first required child view that is missing is reported by its resource name.
    int id;
    // The labelled block lets each failed lookup jump straight to the error path while id still
    // holds the identifier just tried. For example, if cancel and file_index are found but heading
    // is not, id equals R.id.heading and the message ends with a name such as
    // com.fendador.runscribe:id/heading.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.file_index;
      EditText fileIndex = ViewBindings.findChildViewById(rootView, id);
      if (fileIndex == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.submit;
      Button submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      return new BtUtilFileInfoBinding((LinearLayout) rootView, cancel, fileIndex, heading, submit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
