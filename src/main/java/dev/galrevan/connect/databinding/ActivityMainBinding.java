/*
 * Gives typed access to every view of the activity_main layout through public final fields, which
 * are filled once by a private constructor. Either inflate method inflates the layout, attaches it
 * to a parent only when asked, and hands the resulting tree to bind. bind looks up each required
 * ID in a fixed order and builds the binding only when every lookup succeeds. The first ID that
 * cannot be found stops the search, and bind then throws a NullPointerException that names that
 * resource. Three of the entries are wrapped in ItemModuleBinding objects rather than kept as
 * plain views.
 */
package dev.galrevan.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import dev.galrevan.connect.R;

/**
 * Binding du layout principal.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the view that bind received, cast to LinearLayout. It is the same object as the racine
   * field, so both return one instance.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is non-null once construction finishes, because bind creates an
   * instance only after each lookup has returned a view.
   */
  @NonNull
  public final TextView appelsSous;

  @NonNull
  public final FrameLayout barreOnglets;

  @NonNull
  public final LinearLayout boutonEnvoyerPc;

  @NonNull
  public final MaterialButton boutonFichiers;

  @NonNull
  public final MaterialButton boutonPhotos;

  @NonNull
  public final MaterialButton boutonPressePapier;

  @NonNull
  public final MaterialButton boutonSaisir;

  @NonNull
  public final MaterialButton boutonScanner;

  @NonNull
  public final MaterialButton boutonTexte;

  @NonNull
  public final LinearLayout boutonVerrouiller;

  @NonNull
  public final LinearLayout carteAppareil;

  @NonNull
  public final TextView effacerHisto;

  @NonNull
  public final LinearLayout entete;

  @NonNull
  public final TextView erreurJumelage;

  @NonNull
  public final TextView filtreEnvoyes;

  @NonNull
  public final TextView filtreRecus;

  @NonNull
  public final TextView filtreTous;

  @NonNull
  public final ImageView fondApercu;

  @NonNull
  public final ImageView fondPc;

  @NonNull
  public final TextView fondSous;

  /**
   * Typed as plain View, like pastille and point, so bind accepts any view class under this ID.
   */
  @NonNull
  public final View halo;

  @NonNull
  public final LinearLayout hero;

  @NonNull
  public final TextView heroBatterie;

  @NonNull
  public final ImageView heroBatterieIc;

  @NonNull
  public final TextView heroNom;

  @NonNull
  public final ImageView heroReseau;

  @NonNull
  public final TextView heroVu;

  @NonNull
  public final TextView histoVide;

  /**
   * The five inter* fields are MaterialSwitch instances. A view with the same ID but of another
   * class fails at the assignment in bind.
   */
  @NonNull
  public final MaterialSwitch interAppels;

  @NonNull
  public final MaterialSwitch interNotifs;

  @NonNull
  public final MaterialSwitch interPhotos;

  @NonNull
  public final MaterialSwitch interPilotage;

  @NonNull
  public final MaterialSwitch interSms;

  @NonNull
  public final LinearLayout ligneAppels;

  @NonNull
  public final LinearLayout ligneFond;

  @NonNull
  public final LinearLayout ligneNotifs;

  @NonNull
  public final LinearLayout lignePhotos;

  @NonNull
  public final LinearLayout lignePilotage;

  @NonNull
  public final LinearLayout ligneRecus;

  @NonNull
  public final LinearLayout ligneRelier;

  @NonNull
  public final LinearLayout ligneSms;

  @NonNull
  public final LinearLayout listeEnCours;

  @NonNull
  public final LinearLayout listeHisto;

  @NonNull
  public final LinearLayout listeRecents;

  /**
   * Holds the binding that ItemModuleBinding.bind built from the view with ID modCamera, not the
   * view itself. modEcran and modMicro follow the same pattern.
   */
  @NonNull
  public final ItemModuleBinding modCamera;

  @NonNull
  public final ItemModuleBinding modEcran;

  @NonNull
  public final ItemModuleBinding modMicro;

  @NonNull
  public final TextView nomPc;

  @NonNull
  public final TextView notifsSous;

  @NonNull
  public final LinearLayout ongletHisto;

  @NonNull
  public final LinearLayout ongletPc;

  @NonNull
  public final LinearLayout ongletTransferts;

  @NonNull
  public final LinearLayout onglets;

  @NonNull
  public final FrameLayout ordi;

  @NonNull
  public final View pastille;

  @NonNull
  public final TextView photosSous;

  @NonNull
  public final TextView pilotageSous;

  @NonNull
  public final View point;

  /**
   * Set from the cast root view in bind, not from an ID lookup, so it always equals rootView.
   */
  @NonNull
  public final LinearLayout racine;

  @NonNull
  public final TextView recentsVide;

  @NonNull
  public final TextView smsSous;

  @NonNull
  public final TextView statut;

  @NonNull
  public final TextView titre;

  @NonNull
  public final ScrollView vueHisto;

  @NonNull
  public final ScrollView vueJumelage;

  @NonNull
  public final ScrollView vuePc;

  @NonNull
  public final ScrollView vueTransferts;

  /**
   * Only bind calls this constructor. Many parameters share a type (TextView, LinearLayout,
   * MaterialButton), so swapping two arguments here or at the call in bind still compiles and
   * silently swaps the references.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView appelsSous,
      @NonNull FrameLayout barreOnglets, @NonNull LinearLayout boutonEnvoyerPc,
      @NonNull MaterialButton boutonFichiers, @NonNull MaterialButton boutonPhotos,
      @NonNull MaterialButton boutonPressePapier, @NonNull MaterialButton boutonSaisir,
      @NonNull MaterialButton boutonScanner, @NonNull MaterialButton boutonTexte,
      @NonNull LinearLayout boutonVerrouiller, @NonNull LinearLayout carteAppareil,
      @NonNull TextView effacerHisto, @NonNull LinearLayout entete, @NonNull TextView erreurJumelage,
      @NonNull TextView filtreEnvoyes, @NonNull TextView filtreRecus, @NonNull TextView filtreTous,
      @NonNull ImageView fondApercu, @NonNull ImageView fondPc, @NonNull TextView fondSous,
      @NonNull View halo, @NonNull LinearLayout hero, @NonNull TextView heroBatterie,
      @NonNull ImageView heroBatterieIc, @NonNull TextView heroNom, @NonNull ImageView heroReseau,
      @NonNull TextView heroVu, @NonNull TextView histoVide, @NonNull MaterialSwitch interAppels,
      @NonNull MaterialSwitch interNotifs, @NonNull MaterialSwitch interPhotos,
      @NonNull MaterialSwitch interPilotage, @NonNull MaterialSwitch interSms,
      @NonNull LinearLayout ligneAppels, @NonNull LinearLayout ligneFond,
      @NonNull LinearLayout ligneNotifs, @NonNull LinearLayout lignePhotos,
      @NonNull LinearLayout lignePilotage, @NonNull LinearLayout ligneRecus,
      @NonNull LinearLayout ligneRelier, @NonNull LinearLayout ligneSms,
      @NonNull LinearLayout listeEnCours, @NonNull LinearLayout listeHisto,
      @NonNull LinearLayout listeRecents, @NonNull ItemModuleBinding modCamera,
      @NonNull ItemModuleBinding modEcran, @NonNull ItemModuleBinding modMicro,
      @NonNull TextView nomPc, @NonNull TextView notifsSous, @NonNull LinearLayout ongletHisto,
      @NonNull LinearLayout ongletPc, @NonNull LinearLayout ongletTransferts,
      @NonNull LinearLayout onglets, @NonNull FrameLayout ordi, @NonNull View pastille,
      @NonNull TextView photosSous, @NonNull TextView pilotageSous, @NonNull View point,
      @NonNull LinearLayout racine, @NonNull TextView recentsVide, @NonNull TextView smsSous,
      @NonNull TextView statut, @NonNull TextView titre, @NonNull ScrollView vueHisto,
      @NonNull ScrollView vueJumelage, @NonNull ScrollView vuePc,
      @NonNull ScrollView vueTransferts) {
    // Assigns each parameter to the field of the same name. No checks happen here, because bind
    // has already rejected any missing view.
    this.rootView = rootView;
    this.appelsSous = appelsSous;
    this.barreOnglets = barreOnglets;
    this.boutonEnvoyerPc = boutonEnvoyerPc;
    this.boutonFichiers = boutonFichiers;
    this.boutonPhotos = boutonPhotos;
    this.boutonPressePapier = boutonPressePapier;
    this.boutonSaisir = boutonSaisir;
    this.boutonScanner = boutonScanner;
    this.boutonTexte = boutonTexte;
    this.boutonVerrouiller = boutonVerrouiller;
    this.carteAppareil = carteAppareil;
    this.effacerHisto = effacerHisto;
    this.entete = entete;
    this.erreurJumelage = erreurJumelage;
    this.filtreEnvoyes = filtreEnvoyes;
    this.filtreRecus = filtreRecus;
    this.filtreTous = filtreTous;
    this.fondApercu = fondApercu;
    this.fondPc = fondPc;
    this.fondSous = fondSous;
    this.halo = halo;
    this.hero = hero;
    this.heroBatterie = heroBatterie;
    this.heroBatterieIc = heroBatterieIc;
    this.heroNom = heroNom;
    this.heroReseau = heroReseau;
    this.heroVu = heroVu;
    this.histoVide = histoVide;
    this.interAppels = interAppels;
    this.interNotifs = interNotifs;
    this.interPhotos = interPhotos;
    this.interPilotage = interPilotage;
    this.interSms = interSms;
    this.ligneAppels = ligneAppels;
    this.ligneFond = ligneFond;
    this.ligneNotifs = ligneNotifs;
    this.lignePhotos = lignePhotos;
    this.lignePilotage = lignePilotage;
    this.ligneRecus = ligneRecus;
    this.ligneRelier = ligneRelier;
    this.ligneSms = ligneSms;
    this.listeEnCours = listeEnCours;
    this.listeHisto = listeHisto;
    this.listeRecents = listeRecents;
    this.modCamera = modCamera;
    this.modEcran = modEcran;
    this.modMicro = modMicro;
    this.nomPc = nomPc;
    this.notifsSous = notifsSous;
    this.ongletHisto = ongletHisto;
    this.ongletPc = ongletPc;
    this.ongletTransferts = ongletTransferts;
    this.onglets = onglets;
    this.ordi = ordi;
    this.pastille = pastille;
    this.photosSous = photosSous;
    this.pilotageSous = pilotageSous;
    this.point = point;
    this.racine = racine;
    this.recentsVide = recentsVide;
    this.smsSous = smsSous;
    this.statut = statut;
    this.titre = titre;
    this.vueHisto = vueHisto;
    this.vueJumelage = vueJumelage;
    this.vuePc = vuePc;
    this.vueTransferts = vueTransferts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater never attaches the view itself. The parent only
    // supplies layout params here, and attaching is done explicitly just below so that it happens
    // at most once.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so the lookups see the tree as freshly inflated, whether
    // or not it is attached.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it still holds the ID that failed. That value
    // becomes the exception message below.
    int id;
    // Labeled block used as an early exit. The success path returns from inside it, so the code
    // after the block runs only when a lookup has returned null.
    missingId: {
      id = R.id.appelsSous;
      // The generic result is cast to the declared type at this assignment. A view with this ID
      // but of another class throws ClassCastException instead of taking the missing-ID path.
      TextView appelsSous = ViewBindings.findChildViewById(rootView, id);
      if (appelsSous == null) {
        // Leaves the block at the first missing view, so any later IDs are never looked up. For
        // example, if boutonPhotos were absent, id would hold R.id.boutonPhotos, the message would
        // name that resource, and boutonPressePapier onward would go unchecked.
        break missingId;
      }

      id = R.id.barreOnglets;
      FrameLayout barreOnglets = ViewBindings.findChildViewById(rootView, id);
      if (barreOnglets == null) {
        break missingId;
      }

      id = R.id.boutonEnvoyerPc;
      LinearLayout boutonEnvoyerPc = ViewBindings.findChildViewById(rootView, id);
      if (boutonEnvoyerPc == null) {
        break missingId;
      }

      id = R.id.boutonFichiers;
      MaterialButton boutonFichiers = ViewBindings.findChildViewById(rootView, id);
      if (boutonFichiers == null) {
        break missingId;
      }

      id = R.id.boutonPhotos;
      MaterialButton boutonPhotos = ViewBindings.findChildViewById(rootView, id);
      if (boutonPhotos == null) {
        break missingId;
      }

      id = R.id.boutonPressePapier;
      MaterialButton boutonPressePapier = ViewBindings.findChildViewById(rootView, id);
      if (boutonPressePapier == null) {
        break missingId;
      }

      id = R.id.boutonSaisir;
      MaterialButton boutonSaisir = ViewBindings.findChildViewById(rootView, id);
      if (boutonSaisir == null) {
        break missingId;
      }

      id = R.id.boutonScanner;
      MaterialButton boutonScanner = ViewBindings.findChildViewById(rootView, id);
      if (boutonScanner == null) {
        break missingId;
      }

      id = R.id.boutonTexte;
      MaterialButton boutonTexte = ViewBindings.findChildViewById(rootView, id);
      if (boutonTexte == null) {
        break missingId;
      }

      id = R.id.boutonVerrouiller;
      LinearLayout boutonVerrouiller = ViewBindings.findChildViewById(rootView, id);
      if (boutonVerrouiller == null) {
        break missingId;
      }

      id = R.id.carteAppareil;
      LinearLayout carteAppareil = ViewBindings.findChildViewById(rootView, id);
      if (carteAppareil == null) {
        break missingId;
      }

      id = R.id.effacerHisto;
      TextView effacerHisto = ViewBindings.findChildViewById(rootView, id);
      if (effacerHisto == null) {
        break missingId;
      }

      id = R.id.entete;
      LinearLayout entete = ViewBindings.findChildViewById(rootView, id);
      if (entete == null) {
        break missingId;
      }

      id = R.id.erreurJumelage;
      TextView erreurJumelage = ViewBindings.findChildViewById(rootView, id);
      if (erreurJumelage == null) {
        break missingId;
      }

      id = R.id.filtreEnvoyes;
      TextView filtreEnvoyes = ViewBindings.findChildViewById(rootView, id);
      if (filtreEnvoyes == null) {
        break missingId;
      }

      id = R.id.filtreRecus;
      TextView filtreRecus = ViewBindings.findChildViewById(rootView, id);
      if (filtreRecus == null) {
        break missingId;
      }

      id = R.id.filtreTous;
      TextView filtreTous = ViewBindings.findChildViewById(rootView, id);
      if (filtreTous == null) {
        break missingId;
      }

      id = R.id.fondApercu;
      ImageView fondApercu = ViewBindings.findChildViewById(rootView, id);
      if (fondApercu == null) {
        break missingId;
      }

      id = R.id.fondPc;
      ImageView fondPc = ViewBindings.findChildViewById(rootView, id);
      if (fondPc == null) {
        break missingId;
      }

      id = R.id.fondSous;
      TextView fondSous = ViewBindings.findChildViewById(rootView, id);
      if (fondSous == null) {
        break missingId;
      }

      id = R.id.halo;
      // Looked up as plain View, so any view class with this ID is accepted.
      View halo = ViewBindings.findChildViewById(rootView, id);
      if (halo == null) {
        break missingId;
      }

      id = R.id.hero;
      LinearLayout hero = ViewBindings.findChildViewById(rootView, id);
      if (hero == null) {
        break missingId;
      }

      id = R.id.heroBatterie;
      TextView heroBatterie = ViewBindings.findChildViewById(rootView, id);
      if (heroBatterie == null) {
        break missingId;
      }

      id = R.id.heroBatterieIc;
      ImageView heroBatterieIc = ViewBindings.findChildViewById(rootView, id);
      if (heroBatterieIc == null) {
        break missingId;
      }

      id = R.id.heroNom;
      TextView heroNom = ViewBindings.findChildViewById(rootView, id);
      if (heroNom == null) {
        break missingId;
      }

      id = R.id.heroReseau;
      ImageView heroReseau = ViewBindings.findChildViewById(rootView, id);
      if (heroReseau == null) {
        break missingId;
      }

      id = R.id.heroVu;
      TextView heroVu = ViewBindings.findChildViewById(rootView, id);
      if (heroVu == null) {
        break missingId;
      }

      id = R.id.histoVide;
      TextView histoVide = ViewBindings.findChildViewById(rootView, id);
      if (histoVide == null) {
        break missingId;
      }

      id = R.id.interAppels;
      MaterialSwitch interAppels = ViewBindings.findChildViewById(rootView, id);
      if (interAppels == null) {
        break missingId;
      }

      id = R.id.interNotifs;
      MaterialSwitch interNotifs = ViewBindings.findChildViewById(rootView, id);
      if (interNotifs == null) {
        break missingId;
      }

      id = R.id.interPhotos;
      MaterialSwitch interPhotos = ViewBindings.findChildViewById(rootView, id);
      if (interPhotos == null) {
        break missingId;
      }

      id = R.id.interPilotage;
      MaterialSwitch interPilotage = ViewBindings.findChildViewById(rootView, id);
      if (interPilotage == null) {
        break missingId;
      }

      id = R.id.interSms;
      MaterialSwitch interSms = ViewBindings.findChildViewById(rootView, id);
      if (interSms == null) {
        break missingId;
      }

      id = R.id.ligneAppels;
      LinearLayout ligneAppels = ViewBindings.findChildViewById(rootView, id);
      if (ligneAppels == null) {
        break missingId;
      }

      id = R.id.ligneFond;
      LinearLayout ligneFond = ViewBindings.findChildViewById(rootView, id);
      if (ligneFond == null) {
        break missingId;
      }

      id = R.id.ligneNotifs;
      LinearLayout ligneNotifs = ViewBindings.findChildViewById(rootView, id);
      if (ligneNotifs == null) {
        break missingId;
      }

      id = R.id.lignePhotos;
      LinearLayout lignePhotos = ViewBindings.findChildViewById(rootView, id);
      if (lignePhotos == null) {
        break missingId;
      }

      id = R.id.lignePilotage;
      LinearLayout lignePilotage = ViewBindings.findChildViewById(rootView, id);
      if (lignePilotage == null) {
        break missingId;
      }

      id = R.id.ligneRecus;
      LinearLayout ligneRecus = ViewBindings.findChildViewById(rootView, id);
      if (ligneRecus == null) {
        break missingId;
      }

      id = R.id.ligneRelier;
      LinearLayout ligneRelier = ViewBindings.findChildViewById(rootView, id);
      if (ligneRelier == null) {
        break missingId;
      }

      id = R.id.ligneSms;
      LinearLayout ligneSms = ViewBindings.findChildViewById(rootView, id);
      if (ligneSms == null) {
        break missingId;
      }

      id = R.id.listeEnCours;
      LinearLayout listeEnCours = ViewBindings.findChildViewById(rootView, id);
      if (listeEnCours == null) {
        break missingId;
      }

      id = R.id.listeHisto;
      LinearLayout listeHisto = ViewBindings.findChildViewById(rootView, id);
      if (listeHisto == null) {
        break missingId;
      }

      id = R.id.listeRecents;
      LinearLayout listeRecents = ViewBindings.findChildViewById(rootView, id);
      if (listeRecents == null) {
        break missingId;
      }

      id = R.id.modCamera;
      // Looked up as a plain View because only the nested binding is stored. The null check runs
      // before ItemModuleBinding.bind so that a missing view takes the same missing-ID path as the
      // rest.
      View modCamera = ViewBindings.findChildViewById(rootView, id);
      if (modCamera == null) {
        break missingId;
      }
      // Wraps the found view in its own binding. This object, not the View, is what the
      // constructor receives as modCamera.
      ItemModuleBinding binding_modCamera = ItemModuleBinding.bind(modCamera);

      id = R.id.modEcran;
      View modEcran = ViewBindings.findChildViewById(rootView, id);
      if (modEcran == null) {
        break missingId;
      }
      // Same pattern as modCamera: null check first, then the view is wrapped by
      // ItemModuleBinding.bind.
      ItemModuleBinding binding_modEcran = ItemModuleBinding.bind(modEcran);

      id = R.id.modMicro;
      View modMicro = ViewBindings.findChildViewById(rootView, id);
      if (modMicro == null) {
        break missingId;
      }
      // The third and last nested binding, built from the view with ID modMicro.
      ItemModuleBinding binding_modMicro = ItemModuleBinding.bind(modMicro);

      id = R.id.nomPc;
      TextView nomPc = ViewBindings.findChildViewById(rootView, id);
      if (nomPc == null) {
        break missingId;
      }

      id = R.id.notifsSous;
      TextView notifsSous = ViewBindings.findChildViewById(rootView, id);
      if (notifsSous == null) {
        break missingId;
      }

      id = R.id.ongletHisto;
      LinearLayout ongletHisto = ViewBindings.findChildViewById(rootView, id);
      if (ongletHisto == null) {
        break missingId;
      }

      id = R.id.ongletPc;
      LinearLayout ongletPc = ViewBindings.findChildViewById(rootView, id);
      if (ongletPc == null) {
        break missingId;
      }

      id = R.id.ongletTransferts;
      LinearLayout ongletTransferts = ViewBindings.findChildViewById(rootView, id);
      if (ongletTransferts == null) {
        break missingId;
      }

      id = R.id.onglets;
      LinearLayout onglets = ViewBindings.findChildViewById(rootView, id);
      if (onglets == null) {
        break missingId;
      }

      id = R.id.ordi;
      FrameLayout ordi = ViewBindings.findChildViewById(rootView, id);
      if (ordi == null) {
        break missingId;
      }

      id = R.id.pastille;
      // Accepts any View under this ID. Only its presence is checked.
      View pastille = ViewBindings.findChildViewById(rootView, id);
      if (pastille == null) {
        break missingId;
      }

      id = R.id.photosSous;
      TextView photosSous = ViewBindings.findChildViewById(rootView, id);
      if (photosSous == null) {
        break missingId;
      }

      id = R.id.pilotageSous;
      TextView pilotageSous = ViewBindings.findChildViewById(rootView, id);
      if (pilotageSous == null) {
        break missingId;
      }

      id = R.id.point;
      View point = ViewBindings.findChildViewById(rootView, id);
      if (point == null) {
        break missingId;
      }

      // The root view itself is the "racine" layout.
      LinearLayout racine = (LinearLayout) rootView;

      id = R.id.recentsVide;
      TextView recentsVide = ViewBindings.findChildViewById(rootView, id);
      if (recentsVide == null) {
        break missingId;
      }

      id = R.id.smsSous;
      TextView smsSous = ViewBindings.findChildViewById(rootView, id);
      if (smsSous == null) {
        break missingId;
      }

      id = R.id.statut;
      TextView statut = ViewBindings.findChildViewById(rootView, id);
      if (statut == null) {
        break missingId;
      }

      id = R.id.titre;
      TextView titre = ViewBindings.findChildViewById(rootView, id);
      if (titre == null) {
        break missingId;
      }

      id = R.id.vueHisto;
      ScrollView vueHisto = ViewBindings.findChildViewById(rootView, id);
      if (vueHisto == null) {
        break missingId;
      }

      id = R.id.vueJumelage;
      ScrollView vueJumelage = ViewBindings.findChildViewById(rootView, id);
      if (vueJumelage == null) {
        break missingId;
      }

      id = R.id.vuePc;
      ScrollView vuePc = ViewBindings.findChildViewById(rootView, id);
      if (vuePc == null) {
        break missingId;
      }

      id = R.id.vueTransferts;
      // This is the last lookup. Reaching the return below means all required views were found.
      ScrollView vueTransferts = ViewBindings.findChildViewById(rootView, id);
      if (vueTransferts == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order exactly. The root is cast again for the
      // rootView field, giving the same instance as racine.
      return new ActivityMainBinding((LinearLayout) rootView, appelsSous, barreOnglets,
          boutonEnvoyerPc, boutonFichiers, boutonPhotos, boutonPressePapier, boutonSaisir,
          boutonScanner, boutonTexte, boutonVerrouiller, carteAppareil, effacerHisto, entete,
          erreurJumelage, filtreEnvoyes, filtreRecus, filtreTous, fondApercu, fondPc, fondSous,
          halo, hero, heroBatterie, heroBatterieIc, heroNom, heroReseau, heroVu, histoVide,
          interAppels, interNotifs, interPhotos, interPilotage, interSms, ligneAppels, ligneFond,
          ligneNotifs, lignePhotos, lignePilotage, ligneRecus, ligneRelier, ligneSms, listeEnCours,
          listeHisto, listeRecents, binding_modCamera, binding_modEcran, binding_modMicro, nomPc,
          notifsSous, ongletHisto, ongletPc, ongletTransferts, onglets, ordi, pastille, photosSous,
          pilotageSous, point, racine, recentsVide, smsSous, statut, titre, vueHisto, vueJumelage,
          vuePc, vueTransferts);
    }
    // Reached only through a break, with id holding the ID that failed. getResourceName turns it
    // into a readable package:type/entry name, and it throws Resources.NotFoundException if the ID
    // is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a missing view as NullPointerException, with the resource name appended to a fixed
    // prefix. No binding is created in this case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
