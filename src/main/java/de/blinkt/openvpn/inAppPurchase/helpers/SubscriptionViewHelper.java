/*
 * Builds the subscription screen at runtime from billing SkuDetails: plan buttons in rows, bullet
 * lists of terms from remote-config JSON string arrays, and a link for using a key. Each public
 * entry point first stores its Activity in the static activityContext. The helpers for rows,
 * buttons, labels and terms all create views from that field and look views up through it, so they
 * rely on an entry point having run. ISO 8601 periods are turned into whole days by getDays and
 * into the month component by getMonths.
 */
package de.blinkt.openvpn.inAppPurchase.helpers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubscriptionViewHelper {

    // ISO 8601 period, e.g. P1Y, P1M, P14D
    private static final String DURATION_REGEX = "^P((\\d+)Y)?((\\d+)W)?((\\d+)M)?((\\d+)D)?";
    /**
     * Index n holds the English word for n, so only month counts from 0 to 12 can be looked up.
     */
    private static String[] word_digits = new String[]{"zero", "one", "two", "three",
            "four", "five", "six", "seven", "eight", "nine", "ten","eleven","twelve"};
    /**
     * Static and shared: the Activity from the most recent setContext call is used by every helper
     * below.
     */
    public static Activity activityContext = null;

    public static void setContext(Activity activity) {
        activityContext = activity;
    }

    /**
     * The weight sum equals the number of buttons per row, so each weight-1 button takes an equal
     * share even in a partial row, for example 3 buttons with a sum of 4 fill three quarters. The
     * 5 dp top margin becomes 10 px at density 2.0.
     */
    public static LinearLayout newChildLinearLayout(float weightSum) {
        LinearLayout linearLayout = new LinearLayout(activityContext);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setWeightSum(weightSum);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        int marginTop = (int) (5 * activityContext.getResources().getDisplayMetrics().density);
        params.topMargin = marginTop;
        linearLayout.setLayoutParams(params);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }

    /**
     * The button is tagged with its SKU id and given zero width with weight 1, so its width comes
     * from the row's weight sum.
     */
    public static LinearLayout newChildButton(SkuDetails skuDetails) {
        LinearLayout linearLayout = new LinearLayout(activityContext);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setTag(skuDetails.getSku());
        linearLayout.setPadding(5, 5, 5, 5);
        linearLayout.setBackground(ContextCompat.getDrawable(activityContext, R.drawable.bg_button_rect_solid));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        int marginRight = (int) (5 * activityContext.getResources().getDisplayMetrics().density);
        params.rightMargin = marginRight;
        int marginLeft = (int) (5 * activityContext.getResources().getDisplayMetrics().density);
        params.leftMargin = marginLeft;
        params.weight = 1;
        linearLayout.setLayoutParams(params);
        // A fixed suffix is removed from the upper-cased store title, leaving the plan name as the
        // default first label.
        String subText = skuDetails.getTitle().toUpperCase().replace("(FREE VPN PROXY SHIELD RYN)", "");
        LinearLayout linearLayoutSub = new LinearLayout(activityContext);
        linearLayoutSub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        linearLayoutSub.setPadding(5, 15, 5, 15);
        linearLayoutSub.setOrientation(LinearLayout.VERTICAL);
        linearLayoutSub.setGravity(Gravity.CENTER);
        String freeTrialPeriod = skuDetails.getFreeTrialPeriod();
        String subDuration_label = subText;
        // Only the month part of the period counts, and 1 to 12 keeps the word_digits index in
        // range. P3M gives "three Month " and "3 Months", P1M gives "one Month " and " Month", and
        // P1Y gives 0, which keeps the title and uses it as the duration label too.
        int duration = getMonths(skuDetails.getSubscriptionPeriod());
        if (duration > 0 && duration < 13) {
            subText = word_digits[duration] + " Month ";
            if (duration > 1) {
                subDuration_label = duration + " Months";
            } else {
                subDuration_label = " Month";
            }
        }
        linearLayoutSub.addView(generateLabels(subText, 14f, true));
        linearLayoutSub.addView(generateLabels("Subscription", 14f, true));
        // This builds text such as " At <price> <currency> / 3 Months"; generateLabels upper-cases
        // it.
        linearLayoutSub.addView(generateLabels(" At " + skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode() + " / " + subDuration_label, 10f, false));
        // With a trial, P7D yields "Try 7 day Free trial"; without one, a blank label fills the
        // fourth slot, so every button has four lines.
        if (!freeTrialPeriod.isEmpty()) {
            linearLayoutSub.addView(generateLabels(" Try " + getDays(freeTrialPeriod) + " day Free trial", 10f, false));
        } else {
            linearLayoutSub.addView(generateLabels("  ", 10f, false));
        }
        linearLayout.addView(linearLayoutSub);
        return linearLayout;
    }

    /**
     * The text is always upper-cased. The float size passed to setTextSize is in sp, and bold
     * keeps the current typeface family.
     */
    public static TextView generateLabels(String text, Float fontSize, boolean isBold) {
        text = text.toUpperCase();
        TextView textView = new TextView(activityContext);
        textView.setText(text);
        if (isBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(activityContext, R.color.White));
        textView.setTextSize(fontSize);
        textView.setPadding(0, 2, 0, 2);
        return textView;
    }

    /**
     * The placeholders are replaced with the trial and period converted to days, for example P1M
     * becomes "30", and with the intro and regular prices as given by SkuDetails. The result is
     * parsed as a JSON string array, and each entry becomes one bullet row in tnc_holder.
     */
    public static void addIntroSubTermsToview(Activity activity, SkuDetails skuDetails) {
        setContext(activity);
        String freeTrial = getDays(skuDetails.getFreeTrialPeriod());
        String introductoryPrice = skuDetails.getIntroductoryPrice();
        String price = skuDetails.getPrice();
        String subscriptionPeriod = getDays(skuDetails.getSubscriptionPeriod());

        // The remote-config value has to be a JSON array of strings once the placeholders are
        // filled in; Gson's fromJson turns it into the list.
        String jsonstring = Configuration.getRemoteConfig().getString("ryn_google_subscription_tnc_promo");
        jsonstring = jsonstring.replace("<<freeTrial>>", freeTrial);
        jsonstring = jsonstring.replace("<<introductoryPrice>>", introductoryPrice);
        jsonstring = jsonstring.replace("<<price>>", price);
        jsonstring = jsonstring.replace("<<getSubscriptionPeriod>>", subscriptionPeriod);

        Gson gson = new Gson();
        List<String> list = gson.fromJson(jsonstring, new TypeToken<List<String>>() {
        }.getType());
        LinearLayout llTncHolder = activityContext.findViewById(R.id.tnc_holder);
        // Clearing first means repeated calls replace the terms instead of stacking them.
        llTncHolder.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            createCusTerms(llTncHolder, list.get(i));
        }
    }

    /**
     * Same as the intro variant but with no placeholders, and the rows go into tnc_holder_all.
     */
    public static void addSubTermsToview(Activity activity) {
        setContext(activity);

        String jsonstring = Configuration.getRemoteConfig().getString("ryn_google_subscription_tnc_for_all");

        Gson gson = new Gson();
        List<String> list = gson.fromJson(jsonstring, new TypeToken<List<String>>() {
        }.getType());
        LinearLayout llTncHolder = activityContext.findViewById(R.id.tnc_holder_all);
        // The try lets a layout without tnc_holder_all carry on, and createCusTerms then returns
        // at its null check for every entry.
        try {
            llTncHolder.removeAllViews();
        }catch (Exception ignored){

        }
        for (int i = 0; i < list.size(); i++) {
            createCusTerms(llTncHolder, list.get(i));
        }
    }


    /**
     * Each term becomes a horizontal row with a "*" and the text, both 10 sp and near-black, and a
     * 10 dp top margin. A null holder adds nothing.
     */
    private static void createCusTerms(LinearLayout llHolder, String tText) {
        if (llHolder == null) {
            return;
        }
        LinearLayout linearLayout = new LinearLayout(activityContext);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        int marginTop = (int) (10 * activityContext.getResources().getDisplayMetrics().density);
        params.topMargin = marginTop;
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView asterisk = new TextView(activityContext);
        asterisk.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        asterisk.setText("*");
        asterisk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        asterisk.setTextColor(Color.rgb(3, 3, 3));
        asterisk.setPadding(0, 0, 10, 0);
        TextView textView = new TextView(activityContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setText(tText);
        textView.setTextColor(Color.rgb(3, 3, 3));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        llHolder.addView(linearLayout);
        linearLayout.addView(asterisk);
        linearLayout.addView(textView);
    }

    /**
     * Years count as 365 days, weeks as 7, months as 30 and days as 1. The ^ anchor lets find
     * match only at the start, so the loop runs at most once. For example P1Y2M10D gives 435,
     * while an input not starting with P gives "0". Parts after a T, and parts out of Y-W-M-D
     * order, are ignored.
     */
    public static String getDays(String jsonDateFormat) {
        Pattern r = Pattern.compile(DURATION_REGEX);
        Matcher m = r.matcher(jsonDateFormat);
        int days = 0;
        while (m.find()) {
            if (m.group(1) != null) {
                days += Integer.valueOf(m.group(2)) * 365;
            }
            if (m.group(3) != null) {
                days += Integer.valueOf(m.group(4)) * 7;
            }
            if (m.group(5) != null) {
                days += Integer.valueOf(m.group(6)) * 30;
            }
            if (m.group(7) != null) {
                days += Integer.valueOf(m.group(8));
            }
        }
        return days + "";
    }

    /**
     * Only the M part counts: P6M and P1Y6M both give 6, and P1Y or P14D give 0.
     */
    public static int getMonths(String jsonDateFormat) {
        Pattern r = Pattern.compile(DURATION_REGEX);
        Matcher m = r.matcher(jsonDateFormat);
        int months = 0;
        while (m.find()) {
            if (m.group(5) != null) {
                months= Integer.valueOf(m.group(6));
                return months;
            }
        }
        return months;
    }

    /**
     * The view is looked up in the current activityContext, so the id must belong to a TextView in
     * that Activity's layout.
     */
    public static void createTerms(int textViewID, String term) {
        TextView txtSubHead = activityContext.findViewById(textViewID);
        txtSubHead.setText(term);
    }


    /**
     * The remote-config string is parsed as an int, and a non-numeric value makes parseInt throw
     * NumberFormatException. When it equals 101008 nothing is shown. Otherwise the key section is
     * made visible, the button text is underlined and the listener is attached.
     */
    public static void generateKeySubscriptionView(Activity activity, View.OnClickListener onClickListener) {
        setContext(activity);

        if (Integer.parseInt(Configuration.getRemoteConfig().getString("kandamrugam_nirbandham_droid"))==101008){
            return;
        }

        LinearLayout linearLayoutHolder = activityContext.findViewById(R.id.add_coupon_sub_lyt_inner);
        linearLayoutHolder.setVisibility(View.VISIBLE);
        TextView subscribe = activityContext.findViewById(R.id.button_use_key_sub);
        subscribe.setPaintFlags(subscribe.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        subscribe.setOnClickListener(onClickListener);
    }


    /**
     * Buttons fill rows of 2, or 4 on TV, in list order. With 5 SKUs on a phone and none
     * highlighted, the rows hold 2, 2 and 1 buttons. An empty list adds no rows.
     */
    public static void generateSubscriptionView(Activity activity, List<SkuDetails> skuDetails, View.OnClickListener onClickListener, boolean isTvChannel) {
        setContext(activity);
        int sizeRow = 2;
        if (isTvChannel) {
            sizeRow = 4;
        }
        int index = 0;
        LinearLayout llMain = activityContext.findViewById(R.id.lyt_plan_buttons);
        LinearLayout linearLayout = newChildLinearLayout(sizeRow);

        // On TV the highlight id is empty, so no SKU goes to the premium row unless its id is
        // empty too.
        String highlightSKU =isTvChannel ? "": Configuration.getRemoteConfig().getString("ryn_promotional_subs_highlighted");
        if (isTvChannel) {
            // On TV the premium section is hidden whether or not a SKU is highlighted.
            activityContext.findViewById(R.id.lyt_premium).setVisibility(View.GONE);
        }
        boolean firstInit = true;
        for (SkuDetails skuDetail : skuDetails) {
            LinearLayout linearLayoutSub = newChildButton(skuDetail);

            if (isTvChannel) {
                // On TV the focused button turns dark gray and an unfocused one light gray,
                // replacing the drawable background set in newChildButton.
                linearLayoutSub.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        v.setBackgroundColor(Color.parseColor("#333333"));
                    } else {
                        v.setBackgroundColor(Color.parseColor("#888888"));
                    }
                });
                linearLayoutSub.setBackgroundColor(Color.parseColor("#888888"));
                //For TV channel navigation and color handling
                if (firstInit) {
                    // Only the first SKU in the list asks for focus, so the D-pad starts there.
                    linearLayoutSub.requestFocus();
                    firstInit = false;
                }
            }
            // The highlighted SKU gets its own row in the premium holder and skips the counter, so
            // it takes no slot in the main rows.
            if(skuDetail.getSku().equalsIgnoreCase(highlightSKU)){
                activityContext.findViewById(R.id.lyt_premium).setVisibility(View.GONE);
                LinearLayout llPremiumHolder = activityContext.findViewById(R.id.lyt_premium_holder);
                LinearLayout llPremiumRow = newChildLinearLayout(sizeRow);
                llPremiumRow.addView(linearLayoutSub);
                linearLayoutSub.setOnClickListener(onClickListener);
                llPremiumHolder.addView(llPremiumRow);
                continue;
            }
            // A full row is added only when the next button arrives, so the last row is left for
            // the check after the loop.
            if (index == sizeRow) {
                llMain.addView(linearLayout);
                linearLayout = newChildLinearLayout(sizeRow);
                index = 0;
            }
            linearLayout.addView(linearLayoutSub);
            linearLayoutSub.setOnClickListener(onClickListener);
            index++;
        }

        // This adds the trailing row, full or partial; index is 0 only when no button was placed
        // in the main rows.
        if (index > 0) {
            llMain.addView(linearLayout);
        }
    }
}
