/*
 * Wraps the signature layout, whose root is the only view exposed; no child views are looked up.
 */
package dev.galrevan.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import dev.galrevan.connect.R;

public final class SignatureBinding implements ViewBinding {
  private final LinearLayout rootView;

  private SignatureBinding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static SignatureBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is added to it after
   * inflation.
   */
  public static SignatureBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.signature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only checks for a null root and casts it, so any LinearLayout is accepted regardless of its
   * contents.
   */
  public static SignatureBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SignatureBinding((LinearLayout) rootView);
  }
}
