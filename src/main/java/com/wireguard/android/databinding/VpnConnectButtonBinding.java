/*
 * Binds the vpn_connect_button layout. inflate builds the tree, and bind finds its four required
 * children by id; the constructor then stores them along with the LinearLayout root. If a child
 * can't be found, bind throws a NullPointerException naming it rather than returning a binding
 * that holds nulls.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wireguard.android.R;

public final class VpnConnectButtonBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final ImageView connectButtonImage;

    @NonNull
    public final RelativeLayout connectButtonLoading;

    @NonNull
    public final LinearLayout vpnButton;

    @NonNull
    public final LinearLayout vpnConnectOuter;

    public VpnConnectButtonBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView connectButtonImage, @NonNull RelativeLayout connectButtonLoading,
            @NonNull LinearLayout vpnButton, @NonNull LinearLayout vpnConnectOuter) {
      this.rootView = rootView;
      this.connectButtonImage = connectButtonImage;
      this.connectButtonLoading = connectButtonLoading;
      this.vpnButton = vpnButton;
      this.vpnConnectOuter = vpnConnectOuter;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static VpnConnectButtonBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    @NonNull
    public static VpnConnectButtonBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // false is passed so that the call returns the layout root for bind. When attachment is
      // asked for, it happens through addView below, and parent must then be non-null.
      View root = inflater.inflate(R.layout.vpn_connect_button, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static VpnConnectButtonBinding bind(@NonNull View rootView) {
      int id;
      // The first lookup that finds nothing breaks out with id still set to that view's id. For
      // example, a missing vpn_button leaves id as R.id.vpn_button and skips the vpn_connect_outer
      // lookup.
      missingId: {
        id = R.id.connect_button_image;
        ImageView connectButtonImage = ViewBindings.findChildViewById(rootView, id);
        if (connectButtonImage == null) {
          break missingId;
        }

        id = R.id.connect_button_loading;
        RelativeLayout connectButtonLoading = ViewBindings.findChildViewById(rootView, id);
        if (connectButtonLoading == null) {
          break missingId;
        }

        id = R.id.vpn_button;
        LinearLayout vpnButton = ViewBindings.findChildViewById(rootView, id);
        if (vpnButton == null) {
          break missingId;
        }

        id = R.id.vpn_connect_outer;
        LinearLayout vpnConnectOuter = ViewBindings.findChildViewById(rootView, id);
        if (vpnConnectOuter == null) {
          break missingId;
        }

        // rootView is cast to LinearLayout here. A root of another type throws a
        // ClassCastException at this point, after all four children were found.
        return new VpnConnectButtonBinding((LinearLayout) rootView, connectButtonImage,
            connectButtonLoading, vpnButton, vpnConnectOuter);
      }
      // getResourceName gives the full resource name of the failing id for the error message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
  }
