/*
 * Backs a ListView of found words. Each row shows the word's colored markup, its points, and a
 * button that opens the word's Wiktionary page through the activity and logs an event. update()
 * swaps in a new set of words, re-sorts them by the activity's "orderby" preference, and then asks
 * the list to redraw.
 */
package com.cytetor.wordfinder.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cytetor.wordfinder.MainActivityFinder;
import com.cytetor.wordfinder.R;
import com.cytetor.wordfinder.model.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ListWordAdapter extends BaseAdapter {


    private final Context mContext;
    /**
     * When the caller passes a list, that same list object is kept rather than copied, so update()
     * clears and refills the caller's list too.
     */
    List<Word> lWord;

    private final MainActivityFinder maf;

    public ListWordAdapter(Context context, List<Word> l, MainActivityFinder maf) {
        mContext = context;
        this.maf = maf;

        if (l == null) {
            this.lWord = new ArrayList<Word>();
        } else {
            this.lWord = l;
        }
    }

    @Override
    public int getCount() {
        return lWord.size();
    }

    @Override
    public Object getItem(int position) {
        return lWord.get(position);
    }

    @Override
    public long getItemId(int position) {
        return lWord.get(position).getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get view for row item
        View rowView = View.inflate(mContext, R.layout.item_listview, null);

        TextView textWord = rowView.findViewById(R.id.text_word);
        TextView textPoints = rowView.findViewById(R.id.text_points);
        ImageButton imageButton = rowView.findViewById(R.id.wordLink);

        final Word currentWord = (Word) this.getItem(position);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page address uses the word's website language as the subdomain and its
                // lowercased text as the page name; the same lowercased text is sent with the
                // "openLink" event.
                maf.openWebViewIntent("https://" + currentWord.getLanguageForWebsite() + ".wiktionary.org/wiki/" + currentWord.getRealWord().toLowerCase());
                maf.sendEvent("openLink", currentWord.getRealWord().toLowerCase());
            }
        });

        textWord.setText(Html.fromHtml(currentWord.getColoredWord()));
        // A TextView runs a marquee only while selected or focused, so selecting it here lets long
        // words scroll once the marquee ellipsis is set.
        textWord.setSelected(true);
        // Appending an empty string passes a String; setText(int) would treat the number as a
        // string resource id.
        textPoints.setText(currentWord.getPoints() + "");

        textWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A repeat limit of -1 keeps the marquee scrolling indefinitely.
                tv.setMarqueeRepeatLimit(-1);
            }
        });

        textWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView tv = (TextView) v;
                if (hasFocus) {
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tv.setMarqueeRepeatLimit(-1);
                } else {
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });


        // Return rowView
        return rowView;
    }


    public void update(Set<Word> listWord) {
        lWord.clear();
        // The incoming set has no defined order, so the list is sorted before the view is told to
        // redraw.
        lWord.addAll(listWord);

        changeOrder();
        notifyDataSetChanged();
    }

    public void changeOrder() {

        // An unset preference reads as 0 and sorts with the letter comparator; any other stored
        // value uses the point comparator.
        int order = maf.sharedPref.getInt("orderby", 0);
        if (order == 0) {
            Collections.sort(this.lWord, new Word.WordLetterComparator());
        } else {
            Collections.sort(this.lWord, new Word.WordPointComparator());
        }


    }

}
