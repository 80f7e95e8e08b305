/*
 * Renders one event summary as a list row: id, date, a star rating or rate prompt, and water,
 * balloon, flow, duration, problem and comment figures, each with an icon. init looks up every
 * view, including five star images, and refresh reads the EventSummary's event, that event's
 * device event and its rating. The sort order carried by the summary decides which icon shows its
 * selected drawable and whether the date is bold, so the sort field stands out. setImageView makes
 * that selected-or-unselected choice for each icon.
 */
package com.calrevia.smart.tableviewcell;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventRating;
import com.calrevia.smart.events.EventSummary;
import com.calrevia.smart.events.EventsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventSummaryTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private TextView idTextView = null;
    private TextView dateTextView = null;
    private TextView rateThisEventTextView = null;
    /**
     * The five star image views in order, so index i stands for star i+1; init appends them.
     */
    private ArrayList<ImageView> ratingStarImageViews = new ArrayList<>();
    private ImageView waterImageView = null;
    private TextView waterTextView = null;
    private ImageView balloonImageView = null;
    private TextView balloonTextView = null;
    private ImageView flowImageView = null;
    private TextView flowTextView = null;
    private ImageView durationImageView = null;
    private TextView durationTextView = null;
    private ImageView problemsImageView= null;
    private TextView problemsTextView = null;
    private ImageView commentImageView = null;

	public EventSummaryTableViewCell(TranslationManager tm, Object object) {
		super(tm, object);
		this.resourceId = R.layout.list_item_event_summary;
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	this.isUsed = true;  

        this.idTextView = (TextView) view.findViewById(R.id.list_item_event_summary_id);
        this.dateTextView = (TextView) view.findViewById(R.id.list_item_event_summary_date);
    	this.rateThisEventTextView = (TextView) view.findViewById(R.id.list_item_event_summary_rate_this_event);   	
    	this.ratingStarImageViews.add((ImageView) view.findViewById(R.id.list_item_event_summary_rating_star1_imageView));   	
    	this.ratingStarImageViews.add((ImageView) view.findViewById(R.id.list_item_event_summary_rating_star2_imageView));   	
    	this.ratingStarImageViews.add((ImageView) view.findViewById(R.id.list_item_event_summary_rating_star3_imageView));   	
    	this.ratingStarImageViews.add((ImageView) view.findViewById(R.id.list_item_event_summary_rating_star4_imageView));   	
    	this.ratingStarImageViews.add((ImageView) view.findViewById(R.id.list_item_event_summary_rating_star5_imageView));   	
    	this.waterImageView = (ImageView) view.findViewById(R.id.list_item_event_summary_water_imageView);   	
    	this.waterTextView = (TextView) view.findViewById(R.id.list_item_event_summary_water_textView);   	
    	this.balloonImageView = (ImageView) view.findViewById(R.id.list_item_event_summary_balloon_imageView);   	
    	this.balloonTextView = (TextView) view.findViewById(R.id.list_item_event_summary_balloon_textView);   	
    	this.flowImageView = (ImageView) view.findViewById(R.id.list_item_event_summary_flow_imageView);   	
    	this.flowTextView = (TextView) view.findViewById(R.id.list_item_event_summary_flow_textView);   	
    	this.durationImageView = (ImageView) view.findViewById(R.id.list_item_event_summary_duration_imageView);   	
    	this.durationTextView = (TextView) view.findViewById(R.id.list_item_event_summary_duration_textView);   	
    	this.problemsImageView = (ImageView) view.findViewById(R.id.list_item_event_summary_problems_imageView);   	
    	this.problemsTextView = (TextView) view.findViewById(R.id.list_item_event_summary_problems_textView);   	
    	this.commentImageView = (ImageView) view.findViewById(R.id.list_item_event_summary_comment_imageView);   	

        // A position below 0, or at or beyond length, only logs an error and leaves the row
        // unfilled.
        if (position >= 0 && position < length) {
        	refresh();
        }
        else {
            Log.e(CLASS_NAME, "init: position=" + position);
        }	
    }

    @Override
    public void refresh() {
        if (isUsed) {                   	  
    		EventSummary es = (EventSummary) this.object;
    		// Drawables are loaded through the summary's own context, not the TranslationManager.
    		Context context = es.getContext();
    		Event event = es.getEvent();
    		String sortOrder = es.getSortOrder();
    		DeviceEvent de = event.getDeviceEvent();			
    		EventRating er = event.getRating();

    		// The row id shown is the device event's number.
    		String str = de.getNumber().toString();
    		this.idTextView.setText(str);


    		java.text.DateFormat dateFormat = SimpleDateFormat.getDateInstance();									
			// The event date counts seconds and is scaled by 1000 to milliseconds before
			// formatting with the default date style.
			Date date = new Date(event.getDate().longValue() * 1000L);																
			str = dateFormat.format(date);
    		this.dateTextView.setText(str);

    		// The date is bold only when the sort order names the date key, compared without
    		// regard to case.
    		if (sortOrder.equalsIgnoreCase(EventsManager.EventKey.date.toString())) {
    			this.dateTextView.setTypeface(null, Typeface.BOLD);
    		}
    		else {
    			this.dateTextView.setTypeface(null, Typeface.NORMAL);
    		}
    		
    		
    		int satisfactionRating = er.getSatisfactionRating();
    		// A rating above zero hides the prompt and fills the first satisfactionRating stars.
    		// For example, a rating of 3 selects stars 1 to 3 and leaves stars 4 and 5 unselected,
    		// and a rating of 5 or more fills all five.
    		if (satisfactionRating > 0) {    	    	   	

    			// INVISIBLE keeps the prompt's space in the layout, unlike GONE.
    			this.rateThisEventTextView.setVisibility(View.INVISIBLE);

    			for (int index = 0; index < this.ratingStarImageViews.size(); index++) {
    				ImageView imageView = this.ratingStarImageViews.get(index);
    				imageView.setVisibility(View.VISIBLE);

    				int resource = R.drawable.star_irrigation_list_unselected;
    				if (index < satisfactionRating) {    					
    					resource = R.drawable.star_irrigation_list_selected;
    				}
    				imageView.setImageDrawable(context.getResources().getDrawable(resource));
    			}
    		}
    		else {
    			// A rating of zero or less shows the prompt and hides every star. The prompt is
    			// blank when the summary is locked and asks for a rating otherwise.
    			if (es.getLocked()) {
    				this.rateThisEventTextView.setText("");
    			}
    			else {
    				this.rateThisEventTextView.setText(tm.getString(R.string.ratethisevent));
    			}
    			this.rateThisEventTextView.setVisibility(View.VISIBLE);

    			for (ImageView imageView : this.ratingStarImageViews) {
    				imageView.setVisibility(View.INVISIBLE);
    			}
    		}

    		    		
    		// Water image and text
    		setImageView(context, sortOrder, EventsManager.EventKey.waterAmount.toString(), this.waterImageView, R.drawable.water_irrigation_list_selected, R.drawable.water_irrigation_list_unselected);
    		str = de.getWaterAmountDuringTreatment().toString();
    		this.waterTextView.setText(str);


    		// Balloon image and text
    		setImageView(context, sortOrder, EventsManager.EventKey.maximumBalloonSize.toString(), this.balloonImageView, R.drawable.balloon_irrigation_list_selected, R.drawable.balloon_irrigation_list_unselected);
    		str = de.getMaximumBalloonSize().toString();
    		this.balloonTextView.setText(str);


    		// Flow image and text
    		setImageView(context, sortOrder, EventsManager.EventKey.averageFlowRate.toString(), this.flowImageView, R.drawable.flow_irrigation_list_selected, R.drawable.flow_irrigation_list_unselected);
    		// Rounds the average flow to the nearest whole number, so 12.5 shows as 13 and 12.4 as
    		// 12.
    		Integer flowRate = Math.round(de.getAverageFlowRate().floatValue());
    		str = flowRate.toString();
    		this.flowTextView.setText(str);


    		// Duration image and text
    		setImageView(context, sortOrder, EventsManager.EventKey.totalTime.toString(), this.durationImageView, R.drawable.duration_irrigation_list_selected, R.drawable.duration_irrigation_list_unselected);
    		// Converts seconds to whole minutes by integer division, so 119 seconds shows as 1. A
    		// star is appended when the duration-modified flag equals 1.
    		Integer minutes = de.getTotalTime().intValue() / 60;
    		str = minutes.toString() + (event.getDurationModified().intValue() == 1 ? "*" : "");
    		this.durationTextView.setText(str);


    		// Problems image and text
    		setImageView(context, sortOrder, EventsManager.EventKey.numberOfProblemsDuringIrrigation.toString() + "+" + EventsManager.EventKey.numberOfProblemsSinceLastIrrigation.toString(), this.problemsImageView, R.drawable.problems_irrigation_list_selected, R.drawable.problems_irrigation_list_unselected);
    		// Shows the sum of the two displayable problem counts, for example 2 during and 1
    		// since giving 3. Its icon is selected only when the sort order equals both problem
    		// keys joined by a plus sign.
    		Integer numberOfProblems = er.getNumberOfProblemsDuringIrrigationDisplay().intValue() + er.getNumberOfProblemsSinceLastIrrigationDisplay().intValue();
    		str = numberOfProblems.toString();
    		this.problemsTextView.setText(str);


    		// A non-empty comment uses the comment drawables and an empty one uses the no-comment
    		// pair. In both cases the icon is selected when sorting by number of comments.
    		if (!er.getComment().isEmpty()) {    			
    			setImageView(context, sortOrder, EventsManager.EventKey.numberOfComments.toString(), this.commentImageView, R.drawable.comment_irrigation_list_selected, R.drawable.comment_irrigation_list_unselected);
    		}
    		else {
    			setImageView(context, sortOrder, EventsManager.EventKey.numberOfComments.toString(), this.commentImageView, R.drawable.nocomment_irrigation_list_selected, R.drawable.nocomment_irrigation_list_unselected);
    		}
    	}
    }

    @Override
    public void setValue() {
    	if (isUsed) {
    	}
    }


    /**
     * Uses the selected drawable when sortOrder equals key ignoring case and the unselected one
     * otherwise, loading it through the given context's resources.
     */
    private void setImageView(Context context, String sortOrder, String key, ImageView imageView, int selected, int unselected) {
		int resource = unselected;
		if (sortOrder.equalsIgnoreCase(key)) {
			resource = selected;
		}
		imageView.setImageDrawable(context.getResources().getDrawable(resource));
    }
    
	@Override
	public boolean isValid() {
		return true;
	}
}
