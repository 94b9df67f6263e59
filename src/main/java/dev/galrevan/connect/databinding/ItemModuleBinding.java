/*
 * Binds the module card layout's views to public fields: a button, an image and two text views
 * found by ID, plus the root itself exposed as carte. inflate loads item_module and passes the
 * root to bind. bind throws a NullPointerException naming the first required child it cannot find.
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

import dev.galrevan.connect.R;

/**
 * Liaison de vue d'une carte de module.
 */
public final class ItemModuleBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton bouton;

  /**
   * Refers to the root view, not a separate child; bind sets it from the cast root.
   */
  public final LinearLayout carte;

  public final ImageView icone;

  public final TextView nom;

  public final TextView sous;

  private ItemModuleBinding(LinearLayout rootView, MaterialButton bouton, LinearLayout carte,
      ImageView icone, TextView nom, TextView sous) {
    this.rootView = rootView;
    this.bouton = bouton;
    this.carte = carte;
    this.icone = icone;
    this.nom = nom;
    this.sous = sous;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemModuleBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemModuleBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_module, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts either a freshly inflated root or one inflated elsewhere, provided it is a
   * LinearLayout containing the bouton, icone, nom and sous IDs.
   */
  public static ItemModuleBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.bouton;
      MaterialButton bouton = ViewBindings.findChildViewById(rootView, id);
      if (bouton == null) {
        break missingId;
      }

      // This cast runs after bouton is found. A root that is not a LinearLayout but has a bouton
      // child fails here with ClassCastException; without a bouton child, it fails with the
      // missing-ID exception instead.
      LinearLayout view = (LinearLayout) rootView;

      id = R.id.icone;
      ImageView icone = ViewBindings.findChildViewById(rootView, id);
      if (icone == null) {
        break missingId;
      }

      id = R.id.nom;
      TextView nom = ViewBindings.findChildViewById(rootView, id);
      if (nom == null) {
        break missingId;
      }

      id = R.id.sous;
      TextView sous = ViewBindings.findChildViewById(rootView, id);
      if (sous == null) {
        break missingId;
      }

      return new ItemModuleBinding((LinearLayout) rootView, bouton, view, icone, nom, sous);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
