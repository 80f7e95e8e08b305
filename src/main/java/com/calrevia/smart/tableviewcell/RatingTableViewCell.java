/*
 * Shows a five-star rating row that both displays and edits the cell data's value. init keeps the
 * cell data and its context, rebuilds the ordered list of star image views and gives each star a
 * handler that sets the rating to its 1-based place. setValueAndImageViews is the single path for
 * both taps and refresh: it writes the rating back into the data as a string and then redraws
 * every star as selected or unselected. No host callback is involved; the new rating is kept only
 * in the cell data.
 */
package com.calrevia.smart.tableviewcell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.util.Convert;

import java.util.ArrayList;

public class RatingTableViewCell extends TableViewCell {
    private final String CLASS_NAME = this.getClass().getName();

    // UI
    private Context context = null;
    /**
     * Holds the five stars in display order, so index i stands for a rating of i + 1.
     */
    private ArrayList<ImageView> ratingStars = new ArrayList<>();
    /**
     * Scratch reference reused while wiring and redrawing; it carries no meaning between calls.
     */
    private ImageView ratingStar = null;

    // Data
    private TableViewCellData data = null;

    public RatingTableViewCell(TranslationManager tm, Object data) {
        super(tm, data);
        this.resourceId = R.layout.list_item_rating;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        this.isUsed = true;

        // Kept in a field because setValueAndImageViews, called from the star handlers, writes the
        // rating into it.
        data = (TableViewCellData) object;
        // Used to load the star drawables, so it has to be set here before refresh draws any star.
        context = data.getContext();

        // Create UI Handlers
        ratingStars.clear();

        // The list was emptied just above, so a second init on a reused cell starts again at index
        // 0; the get(0) to get(4) calls below depend on that.
        ratingStars.add((ImageView) view.findViewById(R.id.list_item_rating_star1_imageView));
        ratingStar = ratingStars.get(0);
        ratingStar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValueAndImageViews(1);
            }
        } );

        ratingStars.add((ImageView) view.findViewById(R.id.list_item_rating_star2_imageView));
        ratingStar = ratingStars.get(1);
        ratingStar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValueAndImageViews(2);
            }
        } );

        ratingStars.add((ImageView) view.findViewById(R.id.list_item_rating_star3_imageView));
        ratingStar = ratingStars.get(2);
        ratingStar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValueAndImageViews(3);
            }
        } );

        ratingStars.add((ImageView) view.findViewById(R.id.list_item_rating_star4_imageView));
        ratingStar = ratingStars.get(3);
        ratingStar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValueAndImageViews(4);
            }
        } );

        ratingStars.add((ImageView) view.findViewById(R.id.list_item_rating_star5_imageView));
        ratingStar = ratingStars.get(4);
        ratingStar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValueAndImageViews(5);
            }
        } );

        // A disabled star delivers no clicks, so the rating cannot change while the cell is
        // disabled.
        for (ImageView star : ratingStars) {
            star.setEnabled(enabled);
        }

        // Safety
        if (position < 0 || position >= size) {
            Log.e(CLASS_NAME, "init: position=" + position);
        }
        else {
            refresh();
        }
    }

    @Override
    public void refresh() {
        if (isUsed) {
            // 0 is passed as the fallback for the parse, which draws every star unselected.
            Integer rating = Convert.StringToInt(data.getValue(), 0);

            // The same call that redraws also stores rating.toString() back into the data, so
            // refresh writes the value as well as showing it.
            setValueAndImageViews(rating);
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
        }
    }

    private void setValueAndImageViews(Integer rating) {
        // The rating is stored before any drawing, so the data already holds it if a drawable
        // fails to load.
        data.setValue(rating.toString());

        // Star i is selected when i < rating: a rating of 3 selects indices 0, 1 and 2 and clears
        // 3 and 4; 0 or less clears all five, and anything above 5 selects all five.
        for (int i = 0; i < ratingStars.size(); ++i) {
            int resId = R.drawable.star_irrigation_rating_unselected;
            if (i < rating) {
                resId = R.drawable.star_irrigation_rating_selected;
            }
            Drawable drawable = context.getResources().getDrawable(resId);
            ratingStar = ratingStars.get(i);
            // A null drawable or star view is skipped, not applied.
            if (drawable != null && ratingStar != null) {
                ratingStar.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public boolean isValid() {
        //Rating Type always true
        return true;
    }
}
