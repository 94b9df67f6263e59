/*
 * Binds the six children of one exchange row layout (a button, an image, three text views and a
 * progress indicator) to public fields. The inflate methods load the item_echange layout and hand
 * the root to bind. bind resolves each child in a fixed order and throws on the first one it does
 * not find. The root view must be a LinearLayout and is returned by getRoot.
 */
package dev.galrevan.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import dev.galrevan.connect.R;

/**
 * Liaison de vue d'une ligne d'échange.
 */
public final class ItemEchangeBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton action;
  public final ImageView fleche;
  public final TextView icone;

  public final TextView meta;

  public final LinearProgressIndicator progres;

  public final TextView titre;

  private ItemEchangeBinding(LinearLayout rootView, MaterialButton action, ImageView fleche,
      TextView icone, TextView meta, LinearProgressIndicator progres, TextView titre) {
    this.rootView = rootView;
    this.action = action;
    this.fleche = fleche;
    this.icone = icone;
    this.meta = meta;
    this.progres = progres;
    this.titre = titre;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemEchangeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because it is then used for addView. When
   * attachToParent is false, parent only supplies layout parameters during inflation.
   */
  public static ItemEchangeBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_echange, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemEchangeBinding bind(View rootView) {
    int id;
    // Lookups run in field order, and the first null result breaks out with id still set to that
    // view's ID. For example, a root missing both meta and titre reports meta.
    missingId: {
      id = R.id.action;
      MaterialButton action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.fleche;
      ImageView fleche = ViewBindings.findChildViewById(rootView, id);
      if (fleche == null) {
        break missingId;
      }

      id = R.id.icone;
      TextView icone = ViewBindings.findChildViewById(rootView, id);
      if (icone == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.progres;
      LinearProgressIndicator progres = ViewBindings.findChildViewById(rootView, id);
      if (progres == null) {
        break missingId;
      }

      id = R.id.titre;
      TextView titre = ViewBindings.findChildViewById(rootView, id);
      if (titre == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a LinearLayout fails with
      // ClassCastException only after all six children have been found.
      return new ItemEchangeBinding((LinearLayout) rootView, action, fleche, icone, meta, progres,
          titre);
    }
    // getResourceName turns the numeric ID into its resource name for the message. The exception
    // thrown is a NullPointerException carrying that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
