/*
 * Shows one recorded irrigation event for editing: device readings, duration, ratings, problem
 * counts, Bristol type, bowel openings and a free-text comment, with links to change its date,
 * duration and ratings or to delete it. onCreate reads the event's serial number and start time
 * from the launching intent, fetches the Event from EventsManager and builds working copies of the
 * questions, then initViews fills the views from that Event. Each click handler, finish(int) and
 * onPause call saveData first, which writes a changed comment to both the event rating and the
 * comment answer, using oldComment to skip unchanged text. Results from the date picker, rating
 * flow, duration screen and delete popup come back through onActivityResult, which updates or
 * refetches the event and redraws with initViews.
 */
package com.calrevia.smart.events;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.Debug;
import com.calrevia.smart.MyActionBar;
import com.calrevia.smart.PickDateAndTimeActivity;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.questions.Answer;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.util.Bristol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds one Event at a time in the event field and fetches it again from EventsManager after steps
 * that may replace the manager's objects, always by serial number and start time.
 */
public class ModifyEventActivity extends SmartActivity
{
    /**
     * Log tag for every Debug.Log call here; getClass() gives the runtime class name when the
     * activity is constructed.
     */
    private final String CLASS_NAME = getClass().getName();

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Class data members
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private Context context = null;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; as final
     * ints with constant initialisers they serve as case labels, so they must stay distinct
     * compile-time constants.
     */
    private final int editDateAndTimeRequestCode = 1;
    private final int rateEventRequestCode = 2;
    private final int deleteEventRequestCode = 3;
    private final int durationRequestCode = 4;

    /**
     * Singletons fetched in onCreate; em holds the event list that the date bounds, lookups and
     * every event write go through.
     */
    private TranslationManager tm = null;
    private QuestionsManager qm = null;
    private EventsManager em = null;
    /**
     * parentTitle labels the back link; title is the launcher's title with the irrigation number
     * appended, e.g. "Event" and 7 give "Event 7".
     */
    private String parentTitle = "";
    private String title = "";

    // UI
    private LinearLayout modify_event_date_time = null;
    private TextView dateTimeTextView = null;
    private ImageView editDateTimeImageView = null;
    private View modify_event_rating = null;
    private View modify_event_rating_underline = null;
    private View modify_event_problems = null;
    private View modify_event_problems_underline = null;
    private View modify_event_bristol_and_bowel = null;
    private View modify_event_bristol_and_bowel_underline = null;
    /**
     * Five star views per rating, added in star1 to star5 order; initViews uses each view's list
     * position to decide whether it is selected.
     */
    private ArrayList<ImageView> satisfactionRatingStarImageViews = new ArrayList<>();
    private ArrayList<ImageView> completeEmptyingRatingStarImageViews = new ArrayList<>();

    private TextView waterTextView = null;
    private TextView balloonTextView = null;
    private TextView flowRateTextView = null;
    private RelativeLayout durationLayout = null;
    private TextView durationTextView = null;
    private RelativeLayout problemsThisIrrigationLayout = null;
    private TextView problemsThisIrrigationTextView = null;
    private RelativeLayout problemsSinceLastIrrigationLayout = null;
    private TextView problemsSinceLastIrrigationTextView = null;
    private ImageView problemsSinceLastIrrigationArrowImageView = null;

    private TextView bristolTextView = null;
    private ImageView bristolImageView = null;
    private RelativeLayout bowelOpeningsLayout = null;
    private TextView bowelOpeningsTextView = null;

    /**
     * Declared as a TextView but bound to an EditText; saveData reads it through getEditableText.
     */
    private TextView commentEditText = null;
    private Button commentDoneButton = null;

    private Button rateButton = null;
    private Button deleteButton = null;

    // Event data members
    private String eventSerialNumber = "";
    /**
     * Together with eventSerialNumber, the key used to look the event up again after EventsManager
     * re-reads or rewrites its events.
     */
    private Long eventStartTime = 0L;
    /**
     * When true the rate button is faded and disabled, and rateEvent passes the flag on to
     * RateEventActivity.
     */
    private boolean locked = false;
    private Event event = null;
    /**
     * Working copies of the event questions with this event's stored answer values merged in;
     * rebuilt by initQuestions after each saved comment.
     */
    private ArrayList<Question> questions = new ArrayList<>();
    /**
     * Comment text last loaded or saved; saveData writes only when the edit box differs from it.
     */
    private String oldComment = "";

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Overridden methods
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_event);

        context = getBaseContext();
        tm = TranslationManager.getInstance(context);
        qm = QuestionsManager.getInstance(this.getBaseContext());

        em = EventsManager.getInstance(this.getBaseContext());

        // Retrieve data transferred from the parent activity.
        Bundle extras = getIntent().getExtras();
        // The irrigation number only feeds the title; serial number and start time are what
        // identify the event.
        int irrigationNumber = extras.getInt(EventsManager.EventKey.number.toString());
        eventSerialNumber = extras.getString(EventsManager.EventKey.serial.toString());
        eventStartTime = extras.getLong(EventsManager.EventKey.startTime.toString());
        parentTitle = extras.getString("parentTitle");
        title = extras.getString("title");
        title += " " + irrigationNumber;
        // Bundle.getBoolean yields false when the extra is absent, so the screen is editable
        // unless the launcher asks otherwise.
        locked = extras.getBoolean("locked");

        // Retrieve the Event
        event = em.getEventBySerialNumberAndStartTime(eventSerialNumber, eventStartTime);

        // Save the original comment for later comparison to see if it has changed.
        oldComment = event.getRating().getComment();

        // Initialise the questions for this event.
        initQuestions();

        MyActionBar.init(this, parentTitle, title);

        // Set up the parent title to go back to the parent activity.
        TextView parentTextView = (TextView) findViewById(R.id.actionbar_parent_title);
        // Tapping the parent title leaves the same way as the home button: finish(int) saves the
        // comment, returns RESULT_OK and closes the screen.
        parentTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish(RESULT_OK);
            }
        });

        // Event date and time
        modify_event_date_time = (LinearLayout) findViewById(R.id.modify_event_date_time);
        // Opening the date picker first flushes the comment, then re-reads all events sorted by
        // start time so the index and neighbours used for the allowed range come from the current
        // list.
        modify_event_date_time.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveData();

                // Get the minimum and maximum dates
                em.readEvents(EventsManager.EventKey.startTime.toString(), DataManager.SortDirection.Ascending);
                // The re-read replaced the manager's Event objects; the date, comment and duration
                // writes that follow must all go through the new one.
                event = em.getEventBySerialNumberAndStartTime(eventSerialNumber, eventStartTime);
                // Position of this event in ascending start-time order; getMinDate and getMaxDate
                // look at the events at index-1 and index+1.
                int currentEventIndex = em.getEventIndexBySerialNumberAndStartTime(event.getSerialNumber(), event.getDeviceEvent().getStartTime());

                Intent intent = new Intent(context, PickDateAndTimeActivity.class);
                // Each bound is 0 when there is no neighbouring event on that side.
                intent.putExtra("minTime", getMinDate(currentEventIndex));
                intent.putExtra("maxTime", getMaxDate(currentEventIndex));
                // The picker gets the current date in the same units as getDate, which initViews
                // treats as seconds by scaling it by 1000.
                intent.putExtra("time", event.getDate());
                startActivityForResult(intent, editDateAndTimeRequestCode);
            }
        });
        dateTimeTextView = (TextView) findViewById(R.id.modify_event_date_time_textView);
        editDateTimeImageView = (ImageView) findViewById(R.id.modify_event_edit_date_time_imageView);

        // The image view is used for grabbing the focus.
        editDateTimeImageView.setFocusable(true);
        editDateTimeImageView.setFocusableInTouchMode(true);

        // Taking focus on this image keeps the comment box from holding focus when the screen
        // opens.
        editDateTimeImageView.requestFocus();

        // Ratings
        modify_event_rating = findViewById(R.id.modify_event_rating);
        // Each section and its underline are shown or hidden together by initViews, depending on
        // the rating.
        modify_event_rating_underline = findViewById(R.id.modify_event_rating_underline);
        modify_event_problems = findViewById(R.id.modify_event_problems);
        modify_event_problems_underline = findViewById(R.id.modify_event_problems_underline);
        modify_event_bristol_and_bowel = findViewById(R.id.modify_event_bristol_and_bowel);
        modify_event_bristol_and_bowel_underline = findViewById(R.id.modify_event_bristol_and_bowel_underline);

        // The order matters: initViews marks star i as selected when i is below the rating.
        satisfactionRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_satisfaction_rating_star1_imageView));
        satisfactionRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_satisfaction_rating_star2_imageView));
        satisfactionRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_satisfaction_rating_star3_imageView));
        satisfactionRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_satisfaction_rating_star4_imageView));
        satisfactionRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_satisfaction_rating_star5_imageView));

        completeEmptyingRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_complete_emptying_rating_star1_imageView));
        completeEmptyingRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_complete_emptying_rating_star2_imageView));
        completeEmptyingRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_complete_emptying_rating_star3_imageView));
        completeEmptyingRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_complete_emptying_rating_star4_imageView));
        completeEmptyingRatingStarImageViews.add((ImageView) findViewById(R.id.modify_event_complete_emptying_rating_star5_imageView));

        waterTextView = (TextView) findViewById(R.id.modify_event_water_textView);
        balloonTextView = (TextView) findViewById(R.id.modify_event_balloon_textView);
        flowRateTextView = (TextView) findViewById(R.id.modify_event_flow_rate_textView);
        durationLayout = (RelativeLayout) findViewById(R.id.modify_event_duration);
        // The duration editor gets the event's serial and device start time; its result arrives
        // under durationRequestCode, for which onActivityResult only redraws.
        durationLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Save any pending changes.
                saveData();

                Intent intent = new Intent(context, TreatmentDurationActivity.class);
                intent.putExtra(EventsManager.EventKey.serial.toString(), event.getSerialNumber());
                intent.putExtra("eventStartTime", event.getDeviceEvent().getStartTime());
                startActivityForResult(intent, durationRequestCode);
            }
        });
        durationTextView = (TextView) findViewById(R.id.modify_event_duration_textView);

        problemsThisIrrigationTextView = (TextView) findViewById(R.id.modify_event_problems_this_irrigation_textView);
        problemsThisIrrigationLayout = (RelativeLayout) findViewById(R.id.modify_event_problems_this_irrigation);
        // The three problem and bowel rows open RateEventActivity at a single question, the first
        // one holding an answer with the given text, or -1 if none does; they use startActivity,
        // so nothing comes back through onActivityResult.
        problemsThisIrrigationLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Save any pending changes.
                saveData();

                Intent intent = new Intent(context, RateEventActivity.class);
                intent.putExtra("type", RateEventActivity.eventType);
                intent.putExtra("parentTitle", title);
                intent.putExtra("title", tm.getString(R.string.problemsduringirrigation));
                intent.putExtra("finishButtonId", R.string.ok);
                intent.putExtra(EventsManager.EventKey.serial.toString(), event.getSerialNumber());
                intent.putExtra("key", eventStartTime);
                intent.putExtra("parentCompositeId", event.getCompositeId());
                intent.putExtra("questionIndex", getQuestionIndexWithText(questions, "didyouencounteranyproblemsduringthisirrigation"));
                // These rows always send locked true and browsing false, unlike rateEvent, which
                // sends the screen's own locked flag and browsing true.
                intent.putExtra("locked", true);
                intent.putExtra("browsing", false);

                startActivity(intent);
            }
        });

        problemsSinceLastIrrigationLayout = (RelativeLayout) findViewById(R.id.modify_event_problems_since_last_irrigation);
        // initViews disables this row unless problemsCopied is 1, which stops taps on it.
        problemsSinceLastIrrigationLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Save any pending changes.
                saveData();

                Intent intent = new Intent(context, RateEventActivity.class);
                intent.putExtra("type", RateEventActivity.eventType);
                intent.putExtra("parentTitle", title);
                intent.putExtra("title", tm.getString(R.string.problemssincelastirrigation));
                intent.putExtra("finishButtonId", R.string.ok);
                intent.putExtra(EventsManager.EventKey.serial.toString(), event.getSerialNumber());
                intent.putExtra("key", eventStartTime);
                intent.putExtra("parentCompositeId", event.getCompositeId());
                intent.putExtra("questionIndex", getQuestionIndexWithText(questions, "didyouencounteranyproblemssincelastirrigation"));
                intent.putExtra("locked", true);
                intent.putExtra("browsing", false);
                startActivity(intent);
            }
        });
        problemsSinceLastIrrigationTextView = (TextView) findViewById(R.id.modify_event_problems_since_last_irrigation_textView);
        problemsSinceLastIrrigationArrowImageView = (ImageView) findViewById(R.id.modify_event_problems_since_last_irrigation_arrow_imageView);

        bristolTextView = (TextView) findViewById(R.id.modify_event_bristol_textView);
        bristolImageView = (ImageView) findViewById(R.id.modify_event_bristol_imageView);
        bowelOpeningsLayout = (RelativeLayout) findViewById(R.id.modify_event_bowel_openings);
        bowelOpeningsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Save any pending changes.
                saveData();

                Intent intent = new Intent(context, RateEventActivity.class);
                intent.putExtra("type", RateEventActivity.eventType);
                intent.putExtra("parentTitle", title);
                intent.putExtra("title", tm.getString(R.string.bowelopeningsinbetween));
                intent.putExtra("finishButtonId", R.string.ok);
                intent.putExtra(EventsManager.EventKey.serial.toString(), event.getSerialNumber());
                intent.putExtra("key", eventStartTime);
                intent.putExtra("parentCompositeId", event.getCompositeId());
                intent.putExtra("questionIndex", getQuestionIndexWithText(questions, "haveyouopenedyourbowelbetweenirrigations"));
                intent.putExtra("locked", true);
                intent.putExtra("browsing", false);
                startActivity(intent);
            }
        });
        bowelOpeningsTextView = (TextView) findViewById(R.id.modify_event_bowel_openings_textView);

        // Comment
        commentEditText = (EditText) findViewById(R.id.modify_event_comment_editText);
        // Fires on both gaining and losing focus; because saveData compares with oldComment, a
        // focus change without edits writes nothing.
        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // If focus is changing, attempt to save any modified data.
                saveData();
            }
        });

        commentDoneButton = (Button) findViewById(R.id.modify_event_comment_done_button);
        commentDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Save any pending changes.
                saveData();

                // After saving, hides the soft keyboard that was opened for the comment box.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
            }
        });

        // Buttons
        rateButton = (Button) findViewById(R.id.modify_event_rate_button);

        // if the event is "locked" -- then make this button inactive/translucent
        if (locked)
        {
            // The background is turned into a bitmap, its alpha scaled to 128 of 255, about half,
            // and set back as a new BitmapDrawable so the button looks faded.
            Bitmap src = drawableToBitmap(rateButton.getBackground());

            Bitmap bitmap = adjustOpacity(src, 128);
            rateButton.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            // Disabling the button also stops taps from reaching the click listener below, so
            // rateEvent is not started.
            rateButton.setEnabled(false);
        }
        else
        {
            rateButton.setEnabled(true);
        }
        // The text colour is set white whether or not the button is locked.
        rateButton.setTextColor(getResources().getColor(R.color.white));

        rateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Save any pending changes.
                saveData();

                rateEvent();
            }
        });

        deleteButton = (Button) findViewById(R.id.modify_event_delete_button);
        // Deletion is not done here: the popup's answer comes back under deleteEventRequestCode,
        // and only a selection of 1 deletes.
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Save any pending changes.
                saveData();

                // Get a confirmation prior to deleting event.
                Intent intent = new Intent(getBaseContext(), PopupActivity.class);
                intent.putExtra("title", tm.getString(R.string.deletethisevent));
                intent.putExtra("text", tm.getString(R.string.areyoursureyouwanttodeletethisevent));
                intent.putExtra("button1Text", tm.getString(R.string.yes));
                intent.putExtra("button2Text", tm.getString(R.string.no));
                startActivityForResult(intent, deleteEventRequestCode);
            }
        });

        // If we arrived here, the event is valid.
        if (event != null)
        {
            initViews();
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap; any other drawable is drawn onto a new ARGB_8888
     * bitmap of its intrinsic width and height, with bounds set to fill that bitmap so the whole
     * drawable is rendered.
     */
    private Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Scales every pixel's alpha by opacity/255: the fill colour has that alpha and zero RGB, and
     * DST_IN keeps the destination colour while multiplying its alpha by the source alpha. With
     * 128, an opaque pixel ends near 128 and one at alpha 200 near 100. An immutable bitmap is
     * copied first because a Canvas can only draw into a mutable one.
     */
    private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // Masking to 8 bits keeps the alpha within 0 to 255 before it is shifted into the top
        // byte; 128 becomes 0x80000000, and 300 would become 44.
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Debug.Log(CLASS_NAME, "onActivityResult: req=" + requestCode + ", res=" + resultCode);

        // Whatever the request or result code, the views are redrawn from event after the switch.
        switch (requestCode)
        {
            // Only an OK result changes the date; the flag marking a manual change is set before
            // the single write so both are stored together.
            case editDateAndTimeRequestCode:
                if (resultCode == RESULT_OK)
                {
                    // Set the time of the event.
                    long newTime = data.getLongExtra("time", 0);
                    event.setDate(newTime);
                    event.setDateManuallyModified(1);

                    // Write the updated data to the event.
                    em.writeEvent(event);
                }
                break;

            // RateEventActivity may have written a new rating, so the event is fetched again
            // rather than keeping the old object.
            case rateEventRequestCode:
                // Retrieve the updated Event from the event manager.
                event = em.getEventBySerialNumberAndStartTime(eventSerialNumber, eventStartTime);
                break;

            case deleteEventRequestCode:
                // A null data intent counts as selection 0, which keeps the event.
                int selection = 0;
                if (data != null)
                {
                    selection = data.getIntExtra("selection", 0);
                }

                // Did the user confirm deletion of the event?
                if (selection == 1)
                {
                    // The event is flagged as deleted and written back rather than removed, then
                    // the screen closes with RESULT_OK.
                    event.setDeleted(1);
                    em.writeEvent(event);

                    finish(RESULT_OK);
                }
                break;

            // Nothing extra to apply here; only the shared redraw after the switch runs.
            case durationRequestCode:
                break;

            default:
                break;
        }
        // Runs even after a confirmed delete, since finish() does not stop the rest of this
        // method.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modify_event, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        // The action bar's home button leaves through finish(int), which saves the comment before
        // returning RESULT_OK.
        if (item.getItemId() == android.R.id.home)
        {
            finish(RESULT_OK);
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause()
    {
        // Saving on pause catches comment edits when the screen is left by a route that has no
        // click handler, such as switching apps.
        super.onPause();

        // Save any modified data.
        saveData();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void initQuestions()
    {
        // Clearing first lets saveData call this again without duplicating entries. Each question
        // from em.getQuestions() goes into a new Question built from it; this event's stored
        // values, read by its composite id, are then merged in by copyAnswerValues, and the result
        // is handed to the QuestionsManager with putQuestions.
        questions.clear();
        ArrayList<Question> questionsCopy = em.getQuestions();
        for (int index = 0; index < questionsCopy.size(); ++index)
        {
            Question question = new Question(questionsCopy.get(index));
            questions.add(question);
        }

        // The list returned by copyAnswerValues replaces questions, so later lookups by index and
        // saveCommentInAnswer use it.
        questions = qm.copyAnswerValues(qm.readQuestions(event.getCompositeId()), questions);

        qm.putQuestions(questions);
    }

    /**
     * Opens the full rating flow at question 0 in browsing mode; its result, under
     * rateEventRequestCode, makes onActivityResult fetch the event again.
     */
    private void rateEvent()
    {
        Intent intent = new Intent(context, RateEventActivity.class);

        intent.putExtra("type", RateEventActivity.eventType);
        intent.putExtra("parentTitle", title);
        intent.putExtra("title", tm.getString(R.string.ratethisevent));
        intent.putExtra("finishButtonId", R.string.finishrating);
        intent.putExtra(EventsManager.EventKey.serial.toString(), event.getSerialNumber());
        intent.putExtra("key", eventStartTime);
        intent.putExtra("parentCompositeId", event.getCompositeId());
        intent.putExtra("questionIndex", 0);
        intent.putExtra("locked", locked);
        intent.putExtra("browsing", true);
        startActivityForResult(intent, rateEventRequestCode);
    }

    /**
     * Lower bound for a new date: the previous event's date plus 60, one minute in seconds.
     * Example: a previous event at 1000 gives 1060; when getEventByIndex gives null, 0 is
     * returned.
     */
    private long getMinDate(int currentEventIndex)
    {
        // This local event shadows the field, so the field is left untouched here.
        Event event;
        long minDate = 0;
        int previous = currentEventIndex - 1;

        Debug.Log(CLASS_NAME, "getMinDate: current=" + currentEventIndex);
        Debug.Log(CLASS_NAME, "getMinDate: previous=" + previous);

        // Get the previous event.
        event = em.getEventByIndex(previous);
        if (event != null)
        {
            // One minute after the date of the previous event.
            minDate = event.getDate() + 60L * 1L;
            Debug.Log(CLASS_NAME, "event != null");
        }

        Debug.Log(CLASS_NAME, "getMinDate: minDate=" + minDate);

        return minDate;
    }

    /**
     * Upper bound for a new date: the next event's date minus 60, e.g. a next event at 5000 gives
     * 4940, or 0 when getEventByIndex gives null. Neighbours come from the start-time order read
     * just before, while the bounds use their getDate values.
     */
    private long getMaxDate(int currentEventIndex)
    {
        Event event;
        long maxDate = 0;
        int next = currentEventIndex + 1;

        Debug.Log(CLASS_NAME, "getMaxDate: current=" + currentEventIndex);
        Debug.Log(CLASS_NAME, "getMaxDate: next=" + next);

        // Get the next event.
        event = em.getEventByIndex(next);
        if (event != null)
        {
            // One minute before the date of the next event.
            maxDate = event.getDate() - 60L * 1L;
            Debug.Log(CLASS_NAME, "event != null");
        }

        Debug.Log(CLASS_NAME, "getMaxDate: maxDate=" + maxDate);

        return maxDate;
    }

    /**
     * Fills the views from the event field alone without asking EventsManager again, and resets
     * oldComment to the displayed comment.
     */
    private void initViews()
    {
        // Date
        long millis = event.getDate() * 1000L;
        Date d = new Date(millis);
        // Only the date part is shown, in the device locale's default date style; the time of day
        // is not displayed.
        dateTimeTextView.setText(SimpleDateFormat.getDateInstance().format(d));

        DeviceEvent deviceEvent = event.getDeviceEvent();

        // Device information
        waterTextView.setText(deviceEvent.getWaterAmountDuringTreatment().toString() + " " + tm.getString(R.string.ml));
        balloonTextView.setText(deviceEvent.getMaximumBalloonSize().toString());
        // Math.round on the float rounds halves up, e.g. an average of 12.5 shows 13 and 12.4
        // shows 12.
        Integer aveFlowRate = Math.round(deviceEvent.getAverageFlowRate().floatValue());
        // Shown as maximum then average, separated by " / ", followed by the translated ml and min
        // units.
        flowRateTextView.setText(deviceEvent.getMaximumFlowRate().toString() + " / " + aveFlowRate.toString() + " " + tm.getString(R.string.ml) + "/" + tm.getString(R.string.min));

        // Integer division drops the remainder, e.g. a total time of 125 shows 2, while the label
        // is the translated minutes word.
        Integer duration = deviceEvent.getTotalTime().intValue() / 60;

        // If the duration has been modified, append "*" to the duration text.
        durationTextView.setText(duration.toString()
                + " " + tm.getString(R.string.min)
                + (event.getDurationModified().intValue() == 1 ? "*" : ""));

        // Rating
        EventRating rating = event.getRating();

        int satisfactionRating = rating.getSatisfactionRating();
        // A satisfaction rating of 0 or less means the event is unrated, and the rating, problems
        // and Bristol and bowel sections are all hidden.
        if (satisfactionRating > 0)
        {
            modify_event_rating.setVisibility(View.VISIBLE);
            modify_event_rating_underline.setVisibility(View.VISIBLE);
            modify_event_problems.setVisibility(View.VISIBLE);
            modify_event_problems_underline.setVisibility(View.VISIBLE);

            // The Bristol and bowel section only appears when at least one bowel opening was
            // recorded.
            if (rating.getBowelOpenings().intValue() > 0)
            {
                modify_event_bristol_and_bowel.setVisibility(View.VISIBLE);
                modify_event_bristol_and_bowel_underline.setVisibility(View.VISIBLE);
            }
            else
            {
                modify_event_bristol_and_bowel.setVisibility(View.GONE);
                modify_event_bristol_and_bowel_underline.setVisibility(View.GONE);
            }

            for (int i = 0; i < satisfactionRatingStarImageViews.size(); ++i)
            {
                ImageView iv = satisfactionRatingStarImageViews.get(i);

                Drawable starDrawable;
                // A rating of 3 selects stars 1 to 3 and leaves 4 and 5 unselected; any rating
                // above 5 selects all five.
                if (i < satisfactionRating)
                {
                    starDrawable = ContextCompat.getDrawable(context, R.drawable.star_irrigation_list_selected);
                }
                else
                {
                    starDrawable = ContextCompat.getDrawable(context, R.drawable.star_irrigation_list_unselected);
                }

                iv.setImageDrawable(starDrawable);
            }

            int completeRating = rating.getCompleteRating();

            for (int i = 0; i < completeEmptyingRatingStarImageViews.size(); ++i)
            {
                ImageView iv = completeEmptyingRatingStarImageViews.get(i);

                int drawableId;
                // Same rule as the satisfaction stars, applied to the complete-emptying rating.
                if (i < completeRating)
                {
                    drawableId = R.drawable.star_irrigation_list_selected;
                }
                else
                {
                    drawableId = R.drawable.star_irrigation_list_unselected;
                }

                Drawable starDrawable = ContextCompat.getDrawable(context, drawableId);
                iv.setImageDrawable(starDrawable);
            }

            // Problems this irrigation
            problemsThisIrrigationTextView.setText(rating.getNumberOfProblemsDuringIrrigationDisplay().toString());

            // Problems since last irrigation
            Integer numberOfProblemsSinceLastIrrigation = rating.getNumberOfProblemsSinceLastIrrigationDisplay();
            // A problemsCopied value of 1 enables the row and shows the count; any other value
            // disables it, shows the translated n/a text and hides the arrow.
            if (rating.getProblemsCopied().intValue() == 1)
            {
                problemsSinceLastIrrigationLayout.setEnabled(true);
                problemsSinceLastIrrigationTextView.setText(numberOfProblemsSinceLastIrrigation.toString());
                problemsSinceLastIrrigationArrowImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                problemsSinceLastIrrigationLayout.setEnabled(false);
                problemsSinceLastIrrigationTextView.setText(tm.getString(R.string.na));
                problemsSinceLastIrrigationArrowImageView.setVisibility(View.INVISIBLE);
            }

            // Bristol & Bowel openings
            int index = rating.getBristolIndexOfBowelOpenings();
            // A Bristol index of 0 or less hides both text and image; INVISIBLE rather than GONE
            // keeps their space in the layout.
            if (index > 0)
            {
                // Locale.US keeps ASCII digits in the key whatever the device locale, e.g. index 4
                // gives the key "type4".
                String key = String.format(Locale.US, "type%d", index);
                bristolTextView.setText(tm.getString(key));
                bristolTextView.setVisibility(View.VISIBLE);
                int drawableId = Bristol.getDrawableId(rating.getBristolIndexOfBowelOpenings().intValue());

                // When Bristol.getDrawableId gives 0 or less, the image view keeps whatever
                // drawable it had and is still made visible.
                if (drawableId > 0)
                {
                    Drawable bristolDrawable = ContextCompat.getDrawable(context, drawableId);
                    bristolImageView.setImageDrawable(bristolDrawable);
                }

                bristolImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                bristolTextView.setVisibility(View.INVISIBLE);
                bristolImageView.setVisibility(View.INVISIBLE);
            }

            int openings = rating.getBowelOpenings();
            // Example: 2 openings gives "2 " followed by the translated times word.
            String text = String.format(Locale.US, "%d %s", openings, tm.getString(R.string.times));
            bowelOpeningsTextView.setText(text);
        }
        // No rating -- hide these views
        else
        {
            // No rating: every rating section and underline is removed from the layout, while the
            // comment below is still filled.
            modify_event_rating.setVisibility(View.GONE);
            modify_event_rating_underline.setVisibility(View.GONE);
            modify_event_problems.setVisibility(View.GONE);
            modify_event_problems_underline.setVisibility(View.GONE);
            modify_event_bristol_and_bowel.setVisibility(View.GONE);
            modify_event_bristol_and_bowel_underline.setVisibility(View.GONE);
        }

        // Comment
        commentEditText.setText(rating.getComment());
        // The shown comment is the saved one, so leaving without editing it saves nothing.
        oldComment = commentEditText.getText().toString();
    }

    /**
     * Returns the index of the first question that has an answer with the given text, or -1 if
     * none does; the row listeners pass the result straight on as questionIndex.
     */
    private int getQuestionIndexWithText(ArrayList<Question> questions, String text)
    {
        int questionIndex = -1;
        for (int index = 0; index < questions.size(); ++index)
        {
            Question question = questions.get(index);
            Debug.Log(CLASS_NAME, "getQuestionIndexWithText: question[" + index + "]=" + question.getText());
            Answer answer = question.findAnswerWithText(text);
            if (answer != null)
            {
                questionIndex = index;
                break;
            }
        }

        Debug.Log(CLASS_NAME, "getQuestionIndex: questionIndex=" + questionIndex);
        return questionIndex;
    }

    /**
     * Writes only when the box differs from oldComment: to the event rating, to the comment
     * answer, then rebuilds questions so they carry the new value. oldComment is updated either
     * way, so a second call with the same text writes nothing.
     */
    private void saveData()
    {
        // Get the text from the comment box.
        String comment = commentEditText.getEditableText().toString();
        if (!comment.equals(oldComment))
        {
            saveCommentInEvent(comment);
            saveCommentInAnswer(comment);
            initQuestions();
        }

        // Save the new comment
        oldComment = comment;
    }

    /**
     * Fetches the event again before changing it so the write goes through the manager's current
     * object. The comment counter rises by one for each changed non-empty comment saved and falls
     * by one, never below 0, when the comment is cleared: from 0, saving "a" and later "ab" gives
     * 2, and clearing then gives 1.
     */
    private void saveCommentInEvent(String comment)
    {
        // Get the current Event from the Event Manager.
        event = em.getEventBySerialNumberAndStartTime(eventSerialNumber, eventStartTime);
        EventRating rating = event.getRating();
        rating.setComment(comment);
        int numberOfComments = rating.getNumberOfComments();
        if (comment.isEmpty())
        {
            if (numberOfComments > 0)
            {
                numberOfComments -= 1;
            }
        }
        else
        {
            numberOfComments += 1;
        }
        rating.setNumberOfComments(numberOfComments);
        event.setRating(rating);
        em.writeEvent(event);
    }

    /**
     * Acts on the first question that has both the comment prompt answer and a "comment" answer:
     * rebuilds it under this event's composite id, sets the comment value and writes it. Questions
     * lacking either answer are skipped; if none qualifies nothing is written.
     */
    private void saveCommentInAnswer(String comment)
    {
        // Get the question with the comment on it
        for (Question question: questions)
        {
            Answer answer = question.findAnswerWithText("doyouhaveanycommenttoaddaboutthisirrigation");
            if (answer == null)
            {
                continue;
            }

            // From here answer refers to the "comment" answer, whose value is set below.
            answer = question.findAnswerWithText("comment");
            if (answer == null)
            {
                continue;
            }

            // Change the ID for the new comment on the question
            String parentCompositeId = event.getCompositeId();
            ArrayList<Answer> answers = question.getAnswers();
            // The new question reuses the original question's text and answer list, attached to
            // this event's composite id.
            Question newQuestion = new Question(parentCompositeId, question.getText(), "", answers);

            // Update the composite ID.
            newQuestion.createCompositeId(parentCompositeId);
            String compositeId = newQuestion.getCompositeId();
            for (int index = 0; index < answers.size(); ++index)
            {
                Answer questionAnswer = answers.get(index);

                // Update the answer's composite ID.
                questionAnswer.createCompositeId(compositeId);

                // Insert the answer back into the answers list.
                answers.set(index, questionAnswer);
            }

            newQuestion.setAnswers(answers);

            // Update the value of the comment answer.
            answer.setValue(comment);
            newQuestion.setAnswerValue(answer);

            // Write the question and all the contained answers.
            qm.writeQuestion(newQuestion);
            // Only the first matching question is written.
            break;
        }
    }

    /**
     * Saves the comment, sets the result code with an empty data intent, then calls the framework
     * finish(); every exit path in this activity goes through it.
     */
    private void finish(int result)
    {
        // Save any modified data.
        saveData();

        // Return information to the parent activity.
        Intent resultIntent = new Intent();
        setResult(result, resultIntent);

        // Return to the parent.
        finish();
    }
}
