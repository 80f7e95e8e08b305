/*
 * Lists the events held by EventsManager, sorted by a persisted sort key and a direction toggled
 * from the menu, and opens an editor when a row is tapped. The adapter draws rows straight from
 * the events field, so each readEvents call followed by refreshListView updates the screen. Before
 * an edit starts, modifyEvent records the event's serial number, start time and date;
 * onActivityResult uses them to find the edited event, adjust dates if its date changed and look
 * up the latest event again. Only the event whose date equals latestEventDate is shown unlocked.
 * The sort key is chosen in MultiChoiceActivity and saved through DataManager.
 */
package com.calrevia.smart.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.AnalyticsManager;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.Debug;
import com.calrevia.smart.MultiChoiceActivity;
import com.calrevia.smart.MyActionBar;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.events.EventsManager.EventKey;
import com.calrevia.smart.tableviewcell.TableViewCell;

import java.util.ArrayList;
import java.util.Arrays;

public class EventsActivity extends SmartActivity
{
    private final String CLASS_NAME = getClass().getName();
    /**
     * Request codes passed to startActivityForResult, so that onActivityResult can tell a sort-key
     * choice from a return from the event editor.
     */
    private final int sortOrderRequestCode = 0;
    private final int modifyEventRequestCode = 1;

    /**
     * Replaced by each readEvents call; the adapter reads it directly, so its row count follows
     * the latest read.
     */
    private ArrayList<Event> events = null;
    private int selectedPos = 0;
    /**
     * Set in modifyEvent before the editor starts and read in onActivityResult, because the tapped
     * row's position may point to another event once the list is read again.
     */
    private String serialNumber = "";
    private long startTime = 0;
    private long oldDate = 0;
    /**
     * Date of the latest event; rows with any other date are locked. Stays 0 when there are no
     * events.
     */
    private long latestEventDate = 0;

    private TranslationManager tm = TranslationManager.getInstance(getBaseContext());
    private DataManager dm = null;
    private EventsManager em = null;
    private String sortOrder = "";
    private DataManager.SortDirection sortDirection = DataManager.SortDirection.Descending;
    private ListView lv = null;
    private Menu menu = null;

    /**
     * Sort keys, in the same order as sortOrderTexts, so one index selects both a key and its
     * label. The problems entry joins two keys with "+" and is passed to readEvents as a single
     * string.
     */
    private final ArrayList<String> sortOrders = new ArrayList<>(Arrays.asList(
            EventKey.waterAmount.toString(),
            EventKey.maximumBalloonSize.toString(),
            EventKey.averageFlowRate.toString(),
            EventKey.totalTime.toString(),
            EventKey.numberOfProblemsDuringIrrigation.toString() + "+" +
            EventKey.numberOfProblemsSinceLastIrrigation.toString(),
            EventKey.date.toString(),
            EventKey.satisfactionRating.toString())
                                                                              );

    private ArrayList<String> sortOrderTexts = new ArrayList<>(Arrays.asList(
            tm.getResourceEntryName(R.string.wateramount),
            tm.getResourceEntryName(R.string.maxballoonsize),
            tm.getResourceEntryName(R.string.averageflowrate),
            tm.getResourceEntryName(R.string.durationofirrigation),
            tm.getResourceEntryName(R.string.problemsduringafterirrigation),
            tm.getResourceEntryName(R.string.datetime),
            tm.getResourceEntryName(R.string.satisfactionrating))
                                                              );

    /**
     * Ignores ArrayAdapter's own string list; row count and content come from the events field.
     */
    private class MyListAdapter extends ArrayAdapter<String>
    {
        public MyListAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public int getCount()
        {
            return events.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TableViewCell tvc;
            try
            {
                // Nothing here adds strings to this adapter, so getItem throws
                // IndexOutOfBoundsException and the cell is built in the catch block from the
                // event at that position.
                tvc = (TableViewCell) lv.getAdapter().getItem(position);
            }
            catch (IndexOutOfBoundsException e)
            {
                Event event = events.get(position);
                // A row is unlocked only when its date equals latestEventDate; two events sharing
                // the latest date would both be unlocked.
                boolean locked = event.getDate() != latestEventDate;
                EventSummary eventSummary = new EventSummary(getBaseContext(), event, sortOrder,
                        locked);
                tvc = TableViewCell.create(tm, eventSummary, "eventsummary");
            }

            // The view's id is set to the layout resource id as a marker, so a recycled view is
            // reused only when it was inflated from the same layout.
            if (convertView == null || convertView.getId() != tvc.getResourceId())
            {
                convertView = getLayoutInflater().inflate(tvc.getResourceId(), parent, false);
                convertView.setId(tvc.getResourceId());
            }
            tvc.init(convertView, position, getCount());
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_events);

        Bundle extras = getIntent().getExtras();
        // The title is passed on later as the editor screen's parent title.
        final String parentTitle = extras.getString("parentTitle");
        final String title = extras.getString("title");
        MyActionBar.init(this, parentTitle, title);

        TextView atv = (TextView) findViewById(R.id.actionbar_parent_title);
        atv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        Context context = getBaseContext();
        dm = DataManager.getInstance(context);
        em = EventsManager.getInstance(context);
        // Restores the saved sort key, falling back to date when none is stored.
        sortOrder = dm.readSysParam(DataManager.SysParamKey.eventSortOrder, EventKey.date.toString());

        // Must run after em is assigned, since readEvents calls it. With no events,
        // getEventByIndex gives null and latestEventDate stays 0.
        readEvents();
        selectedPos = em.getIndexByLatestDate();
        Event latestEvent = em.getEventByIndex(selectedPos);
        if (latestEvent != null)
        {
            latestEventDate = latestEvent.getDate();
        }

        lv = (ListView) findViewById(R.id.events_listView);
        lv.setAdapter(new MyListAdapter(this, 0));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
            {
                // Position indexes the events list in its current sort order.
                selectedPos = position;
                modifyEvent(selectedPos, title);
            }
        });

        AnalyticsManager am = AnalyticsManager.getInstance(getBaseContext());
        am.Track(AnalyticsManager.View.Irrigations, AnalyticsManager.Action.Open);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Debug.Log(CLASS_NAME, "onActivityResult: req=" + requestCode + ", res=" + resultCode);
        switch (requestCode)
        {
            case sortOrderRequestCode:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The choice screen counts from 1, since onOptionsItemSelected sends index
                    // plus one. A result of 0 gives -1 and falls back to sorting by date; 6 gives
                    // index 5, the date key.
                    Integer selection = data.getIntExtra("selection", 0) - 1;
                    if (selection > -1 && selection < sortOrders.size())
                    {
                        sortOrder = sortOrders.get(selection);
                    }
                    else
                    {
                        sortOrder = EventKey.date.toString();
                    }

                    dm.writeSysParam(DataManager.SysParamKey.eventSortOrder, sortOrder);
                }
                break;
            case modifyEventRequestCode:
                {
                    // Reads the events ordered by ascending start time before the lookup by serial
                    // number and start time and before adjustDates; the display order is restored
                    // by readEvents below.
                    readEvents(EventKey.startTime.toString(), DataManager.SortDirection.Ascending);
                    Event modEvent = em.getEventBySerialNumberAndStartTime(serialNumber, startTime);
                    if (modEvent != null)
                    {
                        // Dates are adjusted only when the edit changed this event's date,
                        // compared with the date recorded in modifyEvent.
                        if (modEvent.getDate() != oldDate)
                        {
                            em.adjustDates(serialNumber, modEvent);
                        }
                    }
                    // The latest event is looked up again, since an edit can change which event is
                    // unlocked. After deleting the only event there is none.
                    int index = em.getIndexByLatestDate();
                    Event latestEvent = em.getEventByIndex(index);
                    latestEventDate = (latestEvent != null) ? latestEvent.getDate() : 0;
                }
                break;
        }

        // Runs for every request code and result, including cancelled ones, so the list always
        // shows the current sort key and direction.
        readEvents();
        refreshListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.events, menu);
        // Stored for toggleSortDirection, which changes the icon of the direction menu item.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.events_summary_sort_order:
                Intent i = new Intent(getBaseContext(), MultiChoiceActivity.class);

                int count = 0;
                // Converts the 0-based key index to the 1-based value the choice screen uses; with
                // date sorting, index 5 is sent as 6.
                int selection = getCurrentSortOrderSelection() + 1;
                for (int j = 0; j < sortOrders.size(); j++)
                {
                    // Options are numbered option0 to option6, and count ends equal to the number
                    // of sort keys, 7.
                    i.putExtra("option" + String.valueOf(count++), sortOrderTexts.get(j));
                }

                i.putExtra("title", tm.getString(R.string.eventsorting));
                i.putExtra("count", count);
                i.putExtra("selection", selection);
                startActivityForResult(i, sortOrderRequestCode);
                break;
            case R.id.events_summary_sort_direction:
                // The direction is flipped first so that readEvents uses the new direction.
                toggleSortDirection();
                readEvents();
                refreshListView();
                break;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void refreshListView()
    {
        // Redraws the visible rows; getView rebuilds each cell from the current events list, so no
        // data is cached in the adapter.
        lv.invalidateViews();
    }

    private void toggleSortDirection()
    {
        // Each toggle swaps the direction and sets the icon that matches it, starting from the
        // Descending field default.
        MenuItem sortDirectionMenuItem = menu.findItem(R.id.events_summary_sort_direction);
        if (sortDirection == DataManager.SortDirection.Ascending)
        {
            sortDirection = DataManager.SortDirection.Descending;
            sortDirectionMenuItem.setIcon(
                getBaseContext().getResources().getDrawable(R.drawable.ascending_unselected));
        }
        else
        {
            sortDirection = DataManager.SortDirection.Ascending;
            sortDirectionMenuItem.setIcon(
                getBaseContext().getResources().getDrawable(R.drawable.descending_order_unselected));
        }
    }

    private int getCurrentSortOrderSelection()
    {
        // When the stored key matches none of the list, index 0, water amount, is reported as the
        // current choice.
        int selection = 0;
        for (int i = 0; i < sortOrders.size(); i++)
        {
            if (sortOrders.get(i).equals(sortOrder))
            {
                selection = i;
                break;
            }
        }
        return selection;
    }

    private void readEvents()
    {
        readEvents(sortOrder, sortDirection);
    }

    private void readEvents(String order, DataManager.SortDirection dir)
    {
        // EventsManager holds the sorted list; events refers to what getEvents returns after this
        // read.
        em.readEvents(order, dir);
        events = em.getEvents();
    }

    private void modifyEvent(int index, String title)
    {
        // The serial number and start time identify the event after the list is read again;
        // oldDate lets onActivityResult see whether the edit changed the date.
        Event event = events.get(index);
        oldDate = event.getDate();
        DeviceEvent deviceEvent = event.getDeviceEvent();
        int eventNumber = deviceEvent.getNumber();
        serialNumber = event.getSerialNumber();
        startTime = deviceEvent.getStartTime();

        Intent editEventIntent = new Intent(getBaseContext(), ModifyEventActivity.class);
        editEventIntent.putExtra("parentTitle", title);
        editEventIntent.putExtra("title", tm.getString(R.string.irrigation));
        editEventIntent.putExtra(EventKey.number.toString(), eventNumber);
        editEventIntent.putExtra(EventKey.serial.toString(), serialNumber);
        editEventIntent.putExtra(EventKey.startTime.toString(), startTime);
        // The editor receives the same lock rule the list rows use: any event not dated
        // latestEventDate is locked.
        editEventIntent.putExtra("locked", oldDate != latestEventDate);

        startActivityForResult(editEventIntent, modifyEventRequestCode);
    }
}
