/*
 * Binds the vpn_connect layout to typed fields. inflate builds the view tree and hands its root to
 * bind, which finds each required child by id and passes them all to the constructor. Every field
 * is final and set once, so a binding always points at the views of a single tree. getRoot returns
 * the top CoordinatorLayout, which is also stored as mainActivityContainer. If a child is missing
 * from the tree, bind throws instead of returning a partial binding.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanbeto.ads.nativetemplates.TemplateView;
import com.wireguard.android.R;

/**
 * Holds one reference for each required view of a single vpn_connect tree, so callers can reach
 * those views without their own id lookups.
 */
public final class VpnConnectBinding implements ViewBinding {
    @NonNull
    public final CoordinatorLayout rootView;

    @NonNull
    public final TextView appScreen;

    @NonNull
    public final TextView appVersion;

    @NonNull
    public final ImageButton btnSupport;

    @NonNull
    public final LinearLayout connectButtonHolder;

    @NonNull
    public final ImageView imageView5;

    @NonNull
    public final TextView infoTextView;

    @NonNull
    public final LinearLayout lowerPanel1;

    @NonNull
    public final LinearLayout lowerPanel2;

    @NonNull
    public final RelativeLayout lytHelp;

    /**
     * This is the same object as rootView: bind casts the root into this field rather than
     * searching for a child with this id.
     */
    @NonNull
    public final CoordinatorLayout mainActivityContainer;

    @NonNull
    public final TemplateView nativeAdTemplateBottom;

    @NonNull
    public final TemplateView nativeAdTemplateTop;

    @NonNull
    public final TextView privacyPolicy;

    @NonNull
    public final TextView termsConditions;

    @NonNull
    public final LinearLayout vpnButtonMainContainer;

    @NonNull
    public final TextView vpnText;

    @NonNull
    public final LinearLayout vpnViewBlock;

    @NonNull
    public final LinearLayout vpnViewHolder;

    public VpnConnectBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView appScreen,
            @NonNull TextView appVersion, @NonNull ImageButton btnSupport,
            @NonNull LinearLayout connectButtonHolder, @NonNull ImageView imageView5,
            @NonNull TextView infoTextView, @NonNull LinearLayout lowerPanel1,
            @NonNull LinearLayout lowerPanel2, @NonNull RelativeLayout lytHelp,
            @NonNull CoordinatorLayout mainActivityContainer,
            @NonNull TemplateView nativeAdTemplateBottom, @NonNull TemplateView nativeAdTemplateTop,
            @NonNull TextView privacyPolicy, @NonNull TextView termsConditions,
            @NonNull LinearLayout vpnButtonMainContainer, @NonNull TextView vpnText,
            @NonNull LinearLayout vpnViewBlock, @NonNull LinearLayout vpnViewHolder) {
      this.rootView = rootView;
      this.appScreen = appScreen;
      this.appVersion = appVersion;
      this.btnSupport = btnSupport;
      this.connectButtonHolder = connectButtonHolder;
      this.imageView5 = imageView5;
      this.infoTextView = infoTextView;
      this.lowerPanel1 = lowerPanel1;
      this.lowerPanel2 = lowerPanel2;
      this.lytHelp = lytHelp;
      this.mainActivityContainer = mainActivityContainer;
      this.nativeAdTemplateBottom = nativeAdTemplateBottom;
      this.nativeAdTemplateTop = nativeAdTemplateTop;
      this.privacyPolicy = privacyPolicy;
      this.termsConditions = termsConditions;
      this.vpnButtonMainContainer = vpnButtonMainContainer;
      this.vpnText = vpnText;
      this.vpnViewBlock = vpnViewBlock;
      this.vpnViewHolder = vpnViewHolder;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
      return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes get no LayoutParams from a
     * container, and the caller must attach the returned root itself.
     */
    @NonNull
    public static VpnConnectBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    @NonNull
    public static VpnConnectBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // Passes false even when attachToParent is true, because LayoutInflater.inflate with attach
      // set to true would return the parent instead of the layout root that bind needs. Passing
      // parent still lets the parent's LayoutParams be built for the root.
      View root = inflater.inflate(R.layout.vpn_connect, parent, false);
      // When attachToParent is true, parent must be non-null, or addView throws a
      // NullPointerException.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static VpnConnectBinding bind(@NonNull View rootView) {
      // id is declared outside the labeled block so that, after a break, it still holds the id
      // whose lookup failed.
      int id;
      // Each break leaves this block at the first missing view and skips the return. For example,
      // if app_version is absent, id equals R.id.app_version and none of the later lookups run.
      missingId: {
        id = R.id.app_screen;
        // findChildViewById searches the descendants of rootView and returns null when no view has
        // the id.
        TextView appScreen = ViewBindings.findChildViewById(rootView, id);
        if (appScreen == null) {
          break missingId;
        }

        id = R.id.app_version;
        TextView appVersion = ViewBindings.findChildViewById(rootView, id);
        if (appVersion == null) {
          break missingId;
        }

        id = R.id.btn_support;
        ImageButton btnSupport = ViewBindings.findChildViewById(rootView, id);
        if (btnSupport == null) {
          break missingId;
        }

        id = R.id.connect_button_holder;
        LinearLayout connectButtonHolder = ViewBindings.findChildViewById(rootView, id);
        if (connectButtonHolder == null) {
          break missingId;
        }

        id = R.id.imageView5;
        ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
        if (imageView5 == null) {
          break missingId;
        }

        id = R.id.infoTextView;
        TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
        if (infoTextView == null) {
          break missingId;
        }

        id = R.id.lower_panel_1;
        LinearLayout lowerPanel1 = ViewBindings.findChildViewById(rootView, id);
        if (lowerPanel1 == null) {
          break missingId;
        }

        id = R.id.lower_panel_2;
        LinearLayout lowerPanel2 = ViewBindings.findChildViewById(rootView, id);
        if (lowerPanel2 == null) {
          break missingId;
        }

        id = R.id.lyt_help;
        RelativeLayout lytHelp = ViewBindings.findChildViewById(rootView, id);
        if (lytHelp == null) {
          break missingId;
        }

        // The root is cast here instead of being looked up. If the root is not a
        // CoordinatorLayout, this throws a ClassCastException before the remaining lookups run.
        CoordinatorLayout mainActivityContainer = (CoordinatorLayout) rootView;

        id = R.id.native_ad_template_bottom;
        TemplateView nativeAdTemplateBottom = ViewBindings.findChildViewById(rootView, id);
        if (nativeAdTemplateBottom == null) {
          break missingId;
        }

        id = R.id.native_ad_template_top;
        TemplateView nativeAdTemplateTop = ViewBindings.findChildViewById(rootView, id);
        if (nativeAdTemplateTop == null) {
          break missingId;
        }

        id = R.id.privacy_policy;
        TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
        if (privacyPolicy == null) {
          break missingId;
        }

        id = R.id.terms_conditions;
        TextView termsConditions = ViewBindings.findChildViewById(rootView, id);
        if (termsConditions == null) {
          break missingId;
        }

        id = R.id.vpn_button_main_container;
        LinearLayout vpnButtonMainContainer = ViewBindings.findChildViewById(rootView, id);
        if (vpnButtonMainContainer == null) {
          break missingId;
        }

        id = R.id.vpn_text;
        TextView vpnText = ViewBindings.findChildViewById(rootView, id);
        if (vpnText == null) {
          break missingId;
        }

        id = R.id.vpn_view_block;
        LinearLayout vpnViewBlock = ViewBindings.findChildViewById(rootView, id);
        if (vpnViewBlock == null) {
          break missingId;
        }

        id = R.id.vpn_view_holder;
        LinearLayout vpnViewHolder = ViewBindings.findChildViewById(rootView, id);
        if (vpnViewHolder == null) {
          break missingId;
        }

        return new VpnConnectBinding((CoordinatorLayout) rootView, appScreen, appVersion, btnSupport,
            connectButtonHolder, imageView5, infoTextView, lowerPanel1, lowerPanel2, lytHelp,
            mainActivityContainer, nativeAdTemplateBottom, nativeAdTemplateTop, privacyPolicy,
            termsConditions, vpnButtonMainContainer, vpnText, vpnViewBlock, vpnViewHolder);
      }
      // Reached only through a break. getResourceName turns the numeric id into its full
      // package:type/name text for the message.
      String missingId = rootView.getResources().getResourceName(id);
      // A layout that lacks a required view therefore surfaces as a NullPointerException whose
      // message names the missing id, not as a null field used later.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
  }
