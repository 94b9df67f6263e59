/*
 * Binds the guide layout's views to typed fields so callers reach them without repeated lookups. A
 * caller either inflates the layout through one of the inflate methods, which end in bind, or
 * passes an existing root to bind directly. bind resolves each required child by ID and throws an
 * exception naming the first one that is absent. The root must be a LinearLayout, and it is
 * exposed both through getRoot and as guideRacine.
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
 * Liaison de vue du guide.
 */
public final class GuideBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView guideImage;
  public final LinearLayout guidePage;
  public final TextView guidePasser;
  public final LinearLayout guidePoints;

  /**
   * Same object as the root view: bind passes the cast root for this field rather than looking up
   * a child.
   */
  public final LinearLayout guideRacine;

  public final MaterialButton guideSuivant;

  public final TextView guideTexte;

  public final TextView guideTitre;

  private GuideBinding(LinearLayout rootView, ImageView guideImage,
      LinearLayout guidePage, TextView guidePasser, LinearLayout guidePoints,
      LinearLayout guideRacine, MaterialButton guideSuivant, TextView guideTexte,
      TextView guideTitre) {
    this.rootView = rootView;
    this.guideImage = guideImage;
    this.guidePage = guidePage;
    this.guidePasser = guidePasser;
    this.guidePoints = guidePoints;
    this.guideRacine = guideRacine;
    this.guideSuivant = guideSuivant;
    this.guideTexte = guideTexte;
    this.guideTitre = guideTitre;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container and is left
   * unattached.
   */
  public static GuideBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static GuideBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches here; attaching is done separately below, so bind always receives
    // the inflated layout root. When attachToParent is true, parent must be non-null because
    // addView is then called on it.
    View root = inflater.inflate(R.layout.guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static GuideBinding bind(View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so when a break leaves this block, id
    // holds the ID of the missing view for the error message below.
    missingId: {
      id = R.id.guideImage;
      ImageView guideImage = ViewBindings.findChildViewById(rootView, id);
      if (guideImage == null) {
        break missingId;
      }

      id = R.id.guidePage;
      LinearLayout guidePage = ViewBindings.findChildViewById(rootView, id);
      if (guidePage == null) {
        break missingId;
      }

      id = R.id.guidePasser;
      TextView guidePasser = ViewBindings.findChildViewById(rootView, id);
      if (guidePasser == null) {
        break missingId;
      }

      id = R.id.guidePoints;
      LinearLayout guidePoints = ViewBindings.findChildViewById(rootView, id);
      if (guidePoints == null) {
        break missingId;
      }

      // The cast comes before the remaining lookups, so a root that is not a LinearLayout throws
      // ClassCastException before guideSuivant, guideTexte and guideTitre are checked.
      LinearLayout view = (LinearLayout) rootView;

      id = R.id.guideSuivant;
      MaterialButton guideSuivant = ViewBindings.findChildViewById(rootView, id);
      if (guideSuivant == null) {
        break missingId;
      }

      id = R.id.guideTexte;
      TextView guideTexte = ViewBindings.findChildViewById(rootView, id);
      if (guideTexte == null) {
        break missingId;
      }

      id = R.id.guideTitre;
      TextView guideTitre = ViewBindings.findChildViewById(rootView, id);
      if (guideTitre == null) {
        break missingId;
      }

      return new GuideBinding((LinearLayout) rootView, guideImage, guidePage, guidePasser,
          guidePoints, view, guideSuivant, guideTexte, guideTitre);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
