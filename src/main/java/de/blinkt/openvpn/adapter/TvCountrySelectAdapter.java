/*
 * A RecyclerView adapter that shows each ServerLocationSet as a country row with a flag, a
 * localized country name and an upper-cased code, laid out for D-pad focus. Focus swaps a row
 * between a normal and an enlarged gray look through static helpers on the holder, and the up and
 * down keys are consumed. Each row's inner layout carries a String tag of NONE, CLICKED or
 * CONNECTED. doConnectionProgress, doClickedSelection and cleanSelectionItemByTag find rows in the
 * RecyclerView by that tag to mark or reset them. A clicked row also runs the pulse animation,
 * which all rows share.
 */
package de.blinkt.openvpn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mitavio.helper.Utils;
import com.mitavio.servers.ServerLocationSet;

import de.blinkt.openvpn.R;

import java.util.ArrayList;
import java.util.Locale;

public class TvCountrySelectAdapter extends RecyclerView.Adapter<TvCountrySelectAdapter.SingleViewHolder> {

    public static final String SERVER_SELECTION_STATUS_CLICKED = "CLICKED";
    public static final String SERVER_SELECTION_STATUS_NONE = "NONE";
    public static final String SERVER_SELECTION_STATUS_CONNECTED = "CONNECTED";
    /**
     * Only density is read again after the constructor; for example 1080 px of height at density
     * 2.0 gives a dpHeight of 540.
     */
    float density, dpHeight, dpWidth;
    Context context;
    View.OnClickListener itemClickListner;
    ArrayList<ServerLocationSet> streamingServers = new ArrayList<>();

    Animation pulse;

    public TvCountrySelectAdapter(ArrayList<ServerLocationSet> streamingServers, Context ctx, View.OnClickListener mListener) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        this.streamingServers = streamingServers;
        this.itemClickListner = mListener;
        context = ctx;
        dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        density = displayMetrics.density;
        // Every holder reads this static value, so the density of the most recently constructed
        // adapter applies to all holders; it is set here, before any holder is created and margins
        // are applied.
        SingleViewHolder.displayDensity = density;

        // Every row uses this one Animation instance, both when pulsing and when the pulse is
        // cleared.
        pulse= AnimationUtils.loadAnimation(context, R.anim.pulse);
    }

    @Override
    public SingleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_recycler_layout, parent, false);
        return new SingleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SingleViewHolder holder, int position) {
        ServerLocationSet countryObj = streamingServers.get(position);
        // A Locale with an empty language and only a country code makes getDisplayCountry return
        // the country name in the device's default language, for example "de" gives "Germany" on
        // an English device.
        Locale locale = new Locale("", countryObj.getCountryCode());
        holder.countryName.setText(locale.getDisplayCountry());
        holder.country_code.setText(countryObj.getCountryCode().toUpperCase());
        // The lookup uses the drawable name flag_ plus the lower-cased code, for example "US"
        // becomes flag_us; a result of -1 counts as not found and falls back to flag_automatic.
        int id = Utils.getResId("flag_" + countryObj.getCountryCode().toLowerCase(), R.drawable.class);
        if (id == -1) {
            id = Utils.getResId("flag_automatic", R.drawable.class);
        }
        holder.countryFlag.setImageResource(id);
        // The click listener gets the ServerLocationSet from countryLayout's tag. A reused holder's
        // inner layout drops the CLICKED or CONNECTED marker and look of the row it showed before.
        holder.countryLayout.setTag(countryObj);
        holder.itemInnerLayout.setTag(SERVER_SELECTION_STATUS_NONE);
        holder.itemInnerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.tv_recyler_normal));
        // setEvents runs on every bind, so each bind resets countryLayout to the normal look and
        // installs fresh focus and key listeners.
        holder.setEvents();
        holder.countryLayout.setOnClickListener(itemClickListner);

        // Row 0 takes selection and focus so the D-pad starts on the first country. This runs
        // again every time row 0 is rebound; a reused holder of another row is not selected.
        holder.countryLayout.setSelected(position == 0);
        if (position == 0) {
            holder.countryLayout.requestFocus();
        }
    }


    /**
     * The index goes straight into the list, so a position outside 0..getItemCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public ServerLocationSet getServerLocationSetOn(int pos){
        return streamingServers.get(pos);
    }

    static public class SingleViewHolder extends RecyclerView.ViewHolder {
        ImageView countryFlag;
        TextView countryName, country_code;
        LinearLayout countryLayout, itemInnerLayout;
        static public float displayDensity;

        public SingleViewHolder(View itemView) {
            super(itemView);
            // The normal look is applied to the root item view before the child views are looked
            // up; its margins change only if the root's layout params are margin params.
            viewNormal(itemView);
            countryFlag = itemView.findViewById(R.id.country_image);
            countryName = itemView.findViewById(R.id.country_name);
            countryLayout = itemView.findViewById(R.id.countryLayout);
            country_code = itemView.findViewById(R.id.country_code);
            itemInnerLayout = itemView.findViewById(R.id.itemInnerLayout);
        }

        public void setEvents() {
            viewNormal(countryLayout);
            // Focus alone decides the look: gaining focus applies viewSelected and losing it
            // restores viewNormal.
            countryLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        viewSelected(v);
                    } else {
                        viewNormal(v);
                    }
                }
            });


           // Returning true for the D-pad up and down codes, on both key-down and key-up, stops
           // them moving focus out of the row. Left, right and every other key return false and
           // keep their default handling.
           countryLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return true;
                    }

                    return false;
                }
            });

        }

        public static void setMargins(View v,int l, int t, int r, int b) {
            if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // Each value is divided by the shared density and then truncated, for example a
                // top of 40 at density 2.0 becomes 20 px and a left of 10 at density 3.0 becomes 3
                // px.
                p.setMargins((int)(l/displayDensity), (int)(t/displayDensity), (int)(r/displayDensity), (int)(b/displayDensity));
                v.requestLayout();
            }
        }

        /**
         * The padding is in raw pixels, while the margins pass through setMargins and so shrink
         * with density; scale 1 undoes any enlargement left by viewSelected.
         */
        public static void viewNormal(View v) {
            v.setBackgroundColor(Color.TRANSPARENT);
            v.setPadding(20,20, 20,20);
            setMargins(v, 0,40, 0,90);
            v.setScaleX(1f);
            v.setScaleY(1f);
        }

        /**
         * A scale of 1.1 enlarges the drawing around the view's pivot without changing its
         * measured size; the smaller bottom margin, 50 instead of 90, is what changes the layout.
         */
        public static void viewSelected(View v) {
            v.setBackgroundColor(Color.GRAY);
            v.setPadding(0,0, 0,0);
            setMargins(v, 10,40, 10,50);
            v.setScaleX(1.1f);
            v.setScaleY(1.1f);
        }



    }

    @Override
    public int getItemCount() {
        return streamingServers.size();
    }

    /**
     * Starting the shared Animation on v runs the pulse on that view.
     */
    public void doPulse(View v) {
        v.startAnimation(pulse);
    }

    /**
     * Clearing the view's animation reference stops the pulse on v.
     */
    public void removePulse(View v) {
        v.setAnimation(null);
    }

    /**
     * findViewWithTag returns the first view under the RecyclerView whose tag equals the given
     * string, so only rows currently attached are searched. When none matches it returns null, the
     * following call throws, and the catch returns false. On a match the view's color and NONE tag
     * are restored and the animation on its direct parent is cleared.
     */
    public boolean cleanSelectionItemByTag(RecyclerView recyclerView, String tag) {
        try {
            View mView = recyclerView.findViewWithTag(tag);
            mView.setBackgroundColor(ContextCompat.getColor(context, R.color.tv_recyler_normal));
            mView.setTag(SERVER_SELECTION_STATUS_NONE);
            View mPar = (View) mView.getParent();
            mPar.setAnimation(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The CONNECTED tag is searched under v, while the two resets search the whole RecyclerView.
     * If v holds a connected row, every clicked and connected mark is cleared and true is
     * returned. Otherwise v becomes the clicked row and false is returned.
     */
    public boolean doConnectionProgress(View v, RecyclerView recyclerView) {
        try {
            // Throws when no view is tagged as connected
            v.findViewWithTag(SERVER_SELECTION_STATUS_CONNECTED).getTag();
            cleanSelectionItemByTag(recyclerView, SERVER_SELECTION_STATUS_CLICKED);
            cleanSelectionItemByTag(recyclerView, SERVER_SELECTION_STATUS_CONNECTED);
            return true;
        } catch (Exception e) {
            doClickedSelection(v,  recyclerView);
            return false;
        }
    }

    /**
     * v must contain an itemInnerLayout, or the background call throws. The old CLICKED row is
     * cleared before v is tagged; reversed, the search could return v's own new tag and leave the
     * earlier row marked.
     */
    public void doClickedSelection(View v, RecyclerView recyclerView){
        LinearLayout mView = v.findViewById(R.id.itemInnerLayout);
        cleanSelectionItemByTag(recyclerView, SERVER_SELECTION_STATUS_CLICKED);
        mView.setBackgroundColor(ContextCompat.getColor(context, R.color.tv_recyler_selected));
        mView.setTag(SERVER_SELECTION_STATUS_CLICKED);
        doPulse(v);
    }

}
