/*
 * Shows one question at a time from the questionnaire as a list of answer cells. It stores the
 * answers either into an event's rating or into a bowel evaluation, chosen by the type in the
 * launching intent. onCreate loads the target record and the question list, then
 * initTableViewCells turns the current question's answers into cells plus one footer button cell,
 * which MyListAdapter renders. Taps arrive through onClick for cell buttons and radios, or through
 * the item listener for multichoice rows, which open a picker whose reply lands in
 * onActivityResult. saveData writes the current question back on every radio tap, and before
 * paging and in onPause only when the screen is not locked.
 */
package com.calrevia.smart.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.calrevia.smart.OnClickListener;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.bowel.BowelEvaluation;
import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.questions.Answer;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsActivity;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.tableviewcell.TableViewCell;
import com.calrevia.smart.tableviewcell.TableViewCellData;
import com.calrevia.smart.util.Convert;

import java.util.ArrayList;

public class RateEventActivity extends SmartActivity implements OnClickListener
{
	private final String CLASS_NAME = getClass().getName();

	private Context context = null;
	private TranslationManager tm = null;
	private EventsManager em = null;
	private DataManager dm = null;
	private Event event = null;
	private Event previousEvent = null;
	private BowelManager bm = null;
	private BowelEvaluation evaluation = null;
	private QuestionsManager qm = null;
	private SettingsManager sm = null;

	private String parentTitle = "";
	private String title = "";
	/**
	 * Either eventType or bowelType; decides whether the key extra names an event start time or an
	 * evaluation date, and what saveData writes.
	 */
	private int type = 0;
	/**
	 * String resource id for the footer button text, used only when not browsing.
	 */
	private int finishButtonId = 0;
	private String serialNumber = "";
	/**
	 * Base from which saveData builds the composite ids of the current question and its answers.
	 */
	private String parentCompositeId = "";
	private ListView lv = null;
	/**
	 * Index into questions of the question on screen; paging keeps it within 0 to questions.size()
	 * - 1.
	 */
	private int questionIndex = 0;
	/**
	 * When true, cells are disabled, no item listener is set, and paging and onPause do not save.
	 */
	private Boolean locked = false;
	/**
	 * Selects the footer: false gives a single finish button, true gives previous/next buttons
	 * chosen by position.
	 */
	private Boolean browsing = false;
	
	private ArrayList<Question> questions = new ArrayList<Question>();
	/**
	 * Answers of the current question, reloaded by initTableViewCells; cells are built from them
	 * in order, so saveData and the click handlers use one index for both lists.
	 */
	private ArrayList<Answer> answers = new ArrayList<Answer>();
	/**
	 * Answer cells followed by one footer button cell; holds fewer answer cells when a
	 * showfieldsbelow answer stops the build.
	 */
	private ArrayList<TableViewCell> tableViewCells = new ArrayList<TableViewCell>();

	public final static int eventType = 0;
	public final static int bowelType = 1;
	
	/**
	 * Row last tapped for a multichoice answer, kept so the picker's result is written back to the
	 * same cell and answer.
	 */
	private int selectedPosition = 0;
	
	/**
	 * Request codes that onActivityResult uses to tell the returning screens apart.
	 */
	private final int multiChoiceRequestCode = 1;
	private final int UpdatePersonalInformationRequestCode = 2;

	private boolean unconditional_finish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_event);

		context = getBaseContext();
		tm = TranslationManager.getInstance(context);
		em = EventsManager.getInstance(context);
		bm = BowelManager.getInstance(context);
		qm = QuestionsManager.getInstance(context);
		dm = DataManager.getInstance(context);
		sm = SettingsManager.getInstance(context);

		// The extras are required; a launch without them fails on the first read.
		Bundle bundle = getIntent().getExtras();
		parentTitle = bundle.getString("parentTitle");
		title = bundle.getString("title");
		type = bundle.getInt("type");
		finishButtonId = bundle.getInt("finishButtonId");

		serialNumber = bundle.getString(EventsManager.EventKey.serial.toString());
		// Event start time or evaluation date, depending on type.
		long key = bundle.getLong("key");
		parentCompositeId = bundle.getString("parentCompositeId");
		questionIndex = bundle.getInt("questionIndex");
		locked = bundle.getBoolean("locked");
		browsing = bundle.getBoolean("browsing");
		
		MyActionBar.init(this, parentTitle, title);

		TextView parentTitleTextView = (TextView)findViewById(R.id.actionbar_parent_title);
		
		parentTitleTextView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish(Activity.RESULT_OK, new Intent());
			}
		});
		
		// For an event, the one before it by date is also loaded, so saveData can copy problem
		// answers onto it; it may be null.
		if (type == eventType)
		{
			event = em.getEventBySerialNumberAndStartTime(serialNumber, key);
			previousEvent = em.getPreviousEventByDate(event);
		}
		else
		{
			evaluation = bm.getEvaluationByDate(key);
		}
		
		questions = qm.getQuestions();
		
		initTableViewCells();
		
		lv = (ListView)findViewById(R.id.rate_event_listView);
		lv.setAdapter(new MyListAdapter(this, 0));
		lv.setItemsCanFocus(true);

		// With no item listener when locked, multichoice rows cannot open the picker.
		if (!locked)
		{
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					selectedPosition = position;
					Debug.Log(CLASS_NAME, "onItemClick: selectedPosition=" + selectedPosition + ", answers.size()=" + answers.size());
					
					// Positions at or past answers.size() belong to the footer button, which
					// reports its clicks through onClick instead.
					if (selectedPosition < answers.size())
					{
						Answer a = answers.get(selectedPosition);
						String type = a.getType();
						Debug.Log(CLASS_NAME, "onItemClick: type=" + type);
			
						// Only multichoice rows react here; other answer types do nothing on a row
						// click.
						if (type.equalsIgnoreCase("multichoice"))
						{
							handleMultiChoiceClick(a);
						}
					}
				}
			});
		}
		
		AnalyticsManager am = AnalyticsManager.getInstance(getBaseContext());
		am.Track(AnalyticsManager.View.Evaluation, AnalyticsManager.Action.Open);
	}

	@Override
	public void onClick(String type, android.view.View view, int pos, int id, int value) 
	{
		Debug.Log(CLASS_NAME, "onClick: id=" + id + ", pos=" + pos);
		// id is the id of the tapped child view inside a cell, so several cell layouts can share
		// one case.
		switch (id)
		{
		case R.id.list_item_button_button:
			{
				finish(Activity.RESULT_OK, new Intent());
			}
			break;
		case R.id.list_item_previous_finish_button_finish_button:
			{
				finish(Activity.RESULT_OK, new Intent());
			}
			break;
		// Marks the tapped radio, clears the neighbours of the same type, then saves at once and
		// rebuilds the cells, so a showfieldsbelow answer that just became 1 reveals the fields
		// after it.
		case R.id.list_item_radio_radio:
		case R.id.list_item_radio_thumbnail_radio:
			{
				TableViewCell tvc = tableViewCells.get(pos);
				TableViewCellData tvcd = (TableViewCellData)tvc.getData();
				
				tvcd.setValue("1");
				tvc.setData(tvcd);
				tableViewCells.set(pos, tvc);
				clearRestOfRadioButtons(type, pos);
				saveData(); // Save the data immediately!
				initTableViewCells(); // Re-read the data
				lv.invalidateViews(); // Empty the list of views!
			}
			break;
		case R.id.list_item_next_button_next_button:
		case R.id.list_item_previous_next_button_next_button:
			{
				// Saving must come before the index moves, because initTableViewCells replaces
				// answers with the next question's list.
				if (!locked)
				{
					saveData();
				}
				
				// On the last question the save still happens, but the page stays.
				if (questionIndex < questions.size() - 1)
				{
					questionIndex++;
					initTableViewCells();
					lv.invalidateViews();
				}
			}
			break;
		case R.id.list_item_previous_finish_button_previous_button:
		case R.id.list_item_previous_next_button_previous_button:
			{
				if (!locked)
				{
					saveData();
				}
				
				// On the first question nothing moves.
				if (questionIndex > 0)
				{
					questionIndex--;
					initTableViewCells();
					lv.invalidateViews();
				}
			}
			break;
		default:
			break;
		}
	}

	private void finish(int result, Intent i)
	{
		Log.d(CLASS_NAME, "Calling finish!");
		setResult(result, i);
		finish();
	}

	private void showPopup(String title, String text, String button1Title, String button2Title, String button3Title, int requestCode)
	{
		Intent i = new Intent(context, PopupActivity.class);
		i.putExtra("title", title);
		i.putExtra("text", text);
		i.putExtra("button1Text", button1Title);
		i.putExtra("button2Text", button2Title);
		i.putExtra("button3Text", button3Title);
		startActivityForResult(i, requestCode);
	}
	
	/**
	 * Walks outward from position in both directions and stops at the first cell of another type,
	 * so the run of same-type cells around the tap acts as one group. Example: types radio, radio,
	 * radio, text, radio with a tap at 1 clear 0 and 2, stop at 3, and leave 4 as it was.
	 */
	private void clearRestOfRadioButtons(String type, int position)
	{
		Debug.Log(CLASS_NAME, "clearRestOfRadioButtons: type=" + type + ", position=" + position);
		
		for (int i = position - 1; i >= 0; i--)
		{
			Debug.Log(CLASS_NAME, "clearRestOfRadioButtons: i=" + i);
			if (clearRadioButton(type, i) == false)
			{
				break;
			}
		}
		for (int i = position + 1; i < answers.size(); i++)
		{
			Debug.Log(CLASS_NAME, "clearRestOfRadioButtons: i=" + i);
			if (clearRadioButton(type, i) == false)
			{
				break;
			}
		}
	}
	
	/**
	 * Returns false without changing anything when cell i has another type, which ends the walk in
	 * that direction.
	 */
	private boolean clearRadioButton(String type, int i)
	{
		TableViewCell tvc = tableViewCells.get(i);
		TableViewCellData tvcd = (TableViewCellData)tvc.getData();
		
		Debug.Log(CLASS_NAME, "clearRadioButton: data type=" + tvcd.getType() + ", type=" + type + ", position=" + i);
		
		if (tvcd.getType().equalsIgnoreCase(type))
		{
			Debug.Log(CLASS_NAME, "clearRadioButton: clear");
			tvcd.setValue("0");
			tvc.setData(tvcd);
			tableViewCells.set(i, tvc);
			return true;
		}
		return false;
	}
	
	/**
	 * Copies cell values into answers, stamps composite ids, writes the question, then updates the
	 * event rating or the evaluation.
	 */
	private void saveData()
	{
		Question q = questions.get(questionIndex);
		Integer numberOfProblemsSinceLastIrrigation = 0;
		
		for (int i = 0; i < tableViewCells.size(); i++)
		{
			Debug.Log(CLASS_NAME, "saveData(): i=" + i + ", answers.size()=" + answers.size());
			// The footer sits at index answers.size() unless a showfieldsbelow break left fewer
			// cells; in that case the button-type check below keeps it out.
			if (i < answers.size())
			{
				TableViewCell tvc = tableViewCells.get(i);
				TableViewCellData tvcd = (TableViewCellData)tvc.getData();
				String type = tvcd.getType();
				
				if (!type.equalsIgnoreCase("button") && !type.equalsIgnoreCase("nextbutton") && !type.equalsIgnoreCase("previousnextbutton") && !type.equalsIgnoreCase("previousfinishbutton"))
				{
					// Runs before tvcd.getValue() is read, so the value copied is whatever the
					// cell has put into its data.
					tvc.setValue();
					Debug.Log(CLASS_NAME, "saveData: i=" + i + ", type=" + tvcd.getType() + ", text=" + tvcd.getText() + ", value=" + tvcd.getValue());
					
					Answer a = answers.get(i);
					a.setValue(tvcd.getValue());
					answers.set(i, a);
					
					Debug.Log(CLASS_NAME, "saveData: data.getValue()=" + tvcd.getValue() + ", a.getValue()=" + a.getValue());
				}
			}
		}

		// Ids are rebuilt from parentCompositeId on every save, so ids that an earlier copy
		// pointed at the previous event do not carry over.
		q.createCompositeId(parentCompositeId);
		String compositeId = q.getCompositeId();
		
		for (Answer answer : answers)
		{
			answer.createCompositeId(compositeId);
		}
		
		q.setAnswers(answers);

		qm.writeQuestion(q);
		questions.set(questionIndex, q);

		// The rating is rebuilt from every question's answers, not only this one; its problem
		// count is read, then replaced with -2 on this event.
		if (type == eventType)
		{
			EventRating rating = new EventRating(questions, 0, 0, 0, 0, 0, 0, 0, 0, "" ,0);
			rating.setValuesFromAnswers();
			
			numberOfProblemsSinceLastIrrigation = rating.getNumberOfProblemsSinceLastIrrigation(); 
			
			rating.setNumberOfProblemsSinceLastIrrigation(-2);
			event.setRating(rating);
			em.writeEvent(event);
			
			// The copy happens only when an earlier event exists and the current question holds
			// the problems-since-last-irrigation answer.
			if (previousEvent != null)
			{
				Answer answerProblems = q.findAnswerWithText("didyouencounteranyproblemssincelastirrigation");
				
				if (answerProblems != null)
				{
					// Copy the answers to the previous event as well
					q.createCompositeId(previousEvent.getCompositeId());
					compositeId = q.getCompositeId();
					
					for (Answer answer : answers)
					{
						answer.createCompositeId(compositeId);
					}
					
					q.setAnswers(answers);
					
					qm.writeQuestion(q);
					EventRating previousRating = previousEvent.getRating();
					// The count taken from this event's answers moves onto the previous event,
					// which is also marked with problemsCopied = 1.
					previousRating.setNumberOfProblemsSinceLastIrrigation(numberOfProblemsSinceLastIrrigation);
					previousRating.setProblemsCopied(1);
					previousEvent.setRating(previousRating);
					em.writeEvent(previousEvent);
				}
			}
		}
		else
		{
			// Bowel type writes back the evaluation loaded in onCreate; nothing in this class
			// changes it.
			bm.writeEvaluation(evaluation);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A null data, as on a cancel, becomes 0.
		Integer value = data != null ? data.getIntExtra("selection", 0) : 0;
				
		if (requestCode == this.multiChoiceRequestCode)
		{
			switch (resultCode)
			{
			// Updates the cell and answer in memory only; they reach storage at the next saveData.
			case Activity.RESULT_OK:
				{
					String str = value.toString();
					TableViewCell tvc = tableViewCells.get(selectedPosition);
					TableViewCellData tvcd = (TableViewCellData)tvc.getData();
					tvcd.setValue(str);
					tvc.setData(tvcd);
					tableViewCells.set(selectedPosition, tvc);
					
					Answer a = answers.get(selectedPosition);
					a.setValue(str);
					answers.set(selectedPosition, a);
				}
				break;
			case Activity.RESULT_CANCELED:
				{				
				}
				break;
			default:
				{
					Log.e(CLASS_NAME, "onActivityResult: Undefined resultCode=" + resultCode);
				}
				break;
			}
		}
		else if (requestCode == this.UpdatePersonalInformationRequestCode)
		{
			switch (resultCode)
			{
			case Activity.RESULT_OK:
				{
					// Any OK result closes this screen. Value 1 then opens settings, value 3 turns
					// the personal-information reminder off, and other values, such as 2, only
					// close.
					unconditional_finish = true;
					finish();
					if (value == 1)
					{
						Log.i(CLASS_NAME, "onActivityResult: Should present the settings now!");
						
						Intent intent = new Intent(context, SettingsActivity.class);
						intent.putExtra("parentTitle", tm.getString(R.string.mainmenu));
						intent.putExtra("title", tm.getString(R.string.settings));
						startActivity(intent);						
					}
					else
					{
						Log.i(CLASS_NAME, "onActivityResult: Should quit now!");
						if (value == 3)
						{
							Log.i(CLASS_NAME, "onActivityResult: Never show again!");
							dm.writeSysParam(DataManager.SysParamKey.reminderFillPersonalInformation, false);
						}						
					}
				}
				break;
			case Activity.RESULT_CANCELED:
				{				
				}
				break;
			default:
				{
					Log.e(CLASS_NAME, "onActivityResult, UpdatePersonalInformationRequestCode: Undefined resultCode=" + resultCode);
				}
				break;
			}
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rate_event, menu);
		return true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves on every pause when unlocked, including the pause caused by opening the
		// multichoice picker.
		if (!locked)
		{
			saveData();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    int id = item.getItemId();
	    switch (id)
	    {
	    case android.R.id.home:
	    	finish(Activity.RESULT_OK, new Intent());
	    	return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

	private class MyListAdapter extends ArrayAdapter<String>
    {
		public MyListAdapter(Context context, int layout)
		{
			super(context, layout);
		}

		public int getCount()
		{
			// Includes the footer cell.
			return tableViewCells.size();
		}

		public View getView(int position, View view, ViewGroup parent)
		{						
			TableViewCell tvc = tableViewCells.get(position);
			// Each cell names its own layout, so a fresh view is inflated on every call and the
			// recycled one is not used.
			View viewItem = getLayoutInflater().inflate(tvc.getResourceId(), parent, false);
										
			tvc.init(viewItem, position, getCount());
			
			return viewItem;
		}
    }

	private void initTableViewCells()
	{
		// answers is replaced with the current question's list on each rebuild, so index-based
		// access elsewhere follows the question on screen.
		tableViewCells.clear();
		Question q = questions.get(questionIndex);
		answers = q.getAnswers();
		
		for (Answer answer : answers)
		{
			TableViewCellData data = new TableViewCellData(answer.getType(), answer.getText(), answer.getHint(), answer.getValue(), answer.getExtra(), answer.getThumbnailImage(), answer.getThumbnailText(), context, RateEventActivity.this, tm);
			ArrayList<Answer> options = answer.getOptions();
			ArrayList<Setting> dataOptions = new ArrayList<Setting>();

			for (Answer option : options)
			{
				dataOptions.add(new Setting(option.getType(), option.getText(), option.getHint(), option.getValue()));
			}
			// Only multichoice cells receive their options.
			if (answer.getType().equals("multichoice"))
			{
				data.setOptions(dataOptions);
			}
			TableViewCell tvc = TableViewCell.create(data);
			
			// A null from create means that answer gets no cell.
			if (tvc != null)
			{
				tvc.setEnabled(!locked);
				tableViewCells.add(tvc);
			}
			
			// Hide the remaining fields until this one is selected
			if (answer.getExtra().toString().contains("showfieldsbelow") && !answer.getValue().equalsIgnoreCase("1"))
			{
				Debug.Log(CLASS_NAME, "initTableViewCells: showfieldsbelow => break");
				// Example: answers A (showfieldsbelow, value 0), B and C give a cell for A only
				// plus the footer; once A's value is 1, all three show.
				break;
			}
		}

		String type = "";
		String value = "";
		
		if (browsing == false)
		{
			type = "button";
			value = tm.getString(finishButtonId);
		}
		else
		{
			// With a single question, index 0 is also the last, so previousfinishbutton wins over
			// nextbutton.
			if (questionIndex == questions.size() - 1)
			{
				type = "previousfinishbutton";
			}
			else if (questionIndex == 0)
			{
				type = "nextbutton";
			}
			else
			{
				type = "previousnextbutton";
			}
		}
		
		TableViewCellData data = new TableViewCellData(type, value, "", "", null, "", "", context, RateEventActivity.this, tm);
		TableViewCell tvc = TableViewCell.create(data);
		tableViewCells.add(tvc);
	}

	/**
	 * Only options of type radio are sent, renumbered from zero: options radio, text, radio become
	 * option0 and option1 with count 2. The answer's current value, parsed with fallback 0, goes
	 * out as the preselected index.
	 */
	private void handleMultiChoiceClick(Answer answer)
	{
		Intent intent = new Intent(getBaseContext(), MultiChoiceActivity.class);
		ArrayList<Answer> options = answer.getOptions();
		String selectionStr = answer.getValue(); 
		int selection = Convert.StringToInt(selectionStr, 0);
		int count = 0;
		
		if (options != null)
		{
			int on = 0;
				
			for (int i = 0; i < options.size(); i++)
			{
				Answer option = options.get(i);
					
				if (option.getType().equalsIgnoreCase("radio"))
				{
					intent.putExtra("option" + on, option.getText());
					on++;
				}
			}
			count = on;
		}

		intent.putExtra("title", tm.getString(answer.getText()));
		intent.putExtra("count", count);
		intent.putExtra("selection", selection);
		startActivityForResult(intent, multiChoiceRequestCode);
	}
}
