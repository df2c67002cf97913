/*
 * A Robolectric test of TvCountrySelectAdapter's row recycling. Three ServerLocationSet countries
 * are bound through a RecyclerView given an exact 1000 by 2000 layout, so real view holders exist.
 * The first row is marked as clicked with doClickedSelection. The same holder is then rebound to
 * another position, as recycling does, and the test checks that it keeps none of the clicked
 * state.
 */
package de.blinkt.openvpn.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitavio.servers.ServerLocationSet;

import de.blinkt.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The TV main screen's country rows: a clicked row's mark and look stay with that row. */
@RunWith(RobolectricTestRunner.class)
public class TvCountrySelectAdapterTest {
    @Test
    public void aReusedRowShowsNoneOfTheMarksOfTheRowItShowedBefore() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ServerLocationSet> countries = new ArrayList<>();
        for (String code : new String[]{"de", "fr", "us"}) {
            countries.add(new ServerLocationSet(code, code, false, new ArrayList<>(), ""));
        }
        TvCountrySelectAdapter adapter = new TvCountrySelectAdapter(countries, app, v -> { });
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // Without an exact measure and layout pass, the RecyclerView creates no holders and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);

        TvCountrySelectAdapter.SingleViewHolder row = (TvCountrySelectAdapter.SingleViewHolder) list.findViewHolderForAdapterPosition(0);
        // The click marks the row's inner layout with the CLICKED tag.
        adapter.doClickedSelection(row.itemView, list);
        assertEquals(TvCountrySelectAdapter.SERVER_SELECTION_STATUS_CLICKED, row.itemInnerLayout.getTag());

        adapter.onBindViewHolder(row, 2); // the row scrolled away and its holder shows another country
        assertEquals(TvCountrySelectAdapter.SERVER_SELECTION_STATUS_NONE, row.itemInnerLayout.getTag());
        // Besides the tag, the background must return to the tv_recyler_normal color and
        // countryLayout must be unselected. These are the other two marks a click leaves.
        assertEquals(ContextCompat.getColor(app, R.color.tv_recyler_normal), ((ColorDrawable) row.itemInnerLayout.getBackground()).getColor());
        assertFalse(row.countryLayout.isSelected());
    }
}
