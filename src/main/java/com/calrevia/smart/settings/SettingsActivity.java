/*
 * Shows each visible setting as a cell and routes edits. A tap opens the sub-screen for the
 * setting's type, passing its current value, min, max and input extras. onActivityResult turns the
 * returned extras into a key and value for storeSetting, while switches call onCheckedChange from
 * their cell. selectedPos records which setting a sub-screen was opened for, so results apply to
 * settings.get(selectedPos). Every store rebuilds both lists from SettingsManager and redraws the
 * ListView.
 */
package com.calrevia.smart.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.AnalyticsManager;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.EditOneItemActivity;
import com.calrevia.smart.EditTextActivity;
import com.calrevia.smart.MultiChoiceActivity;
import com.calrevia.smart.MyActionBar;
import com.calrevia.smart.OnCheckedChangeListener;
import com.calrevia.smart.PickDateAndTimeActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.tableviewcell.TableViewCell;
import com.calrevia.smart.tableviewcell.TableViewCellData;
import com.calrevia.smart.util.Convert;
import com.calrevia.smart.util.JSON;

import java.util.ArrayList;

/**
 * Lists the settings of SettingsManager, one cell per setting whose condition is met. Tapping a
 * row edits it in the sub-screen of its kind; switches edit in their cell. Each new value is
 * stored through SettingsManager.
 */
public class SettingsActivity extends SmartActivity implements OnCheckedChangeListener {
	/**
	 * Request codes that decide how onActivityResult turns the returned extras into a stored
	 * value.
	 */
	private final int multiChoiceRequestCode = 0;
	private final int editTextRequestCode = 1;
	private final int dateTimeRequestCode = 2;
	private final int editOneItemRequestCode = 3;
	private final int pinCodeRequestCode = 4;

	private Context context = null;
	private TranslationManager tm = null;
	private SettingsManager sm = null;
	private ListView lv = null;
	/**
	 * Position of the setting a sub-screen was opened for; set before each startActivityForResult.
	 */
	private int selectedPos = 0;

	// Parallel lists: the cell at a position shows the setting at that position
	private ArrayList<Setting> settings = new ArrayList<Setting>();
	private ArrayList<TableViewCell> tableViewCells = new ArrayList<TableViewCell>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		context = getBaseContext();
		tm = TranslationManager.getInstance(context);
		sm = SettingsManager.getInstance(context);

		Bundle extras = getIntent().getExtras();
		MyActionBar.init(this, extras.getString("parentTitle"), extras.getString("title"));

		TextView parentTitleTextView = (TextView) findViewById(R.id.actionbar_parent_title);
		parentTitleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initTableViewCells();

		lv = (ListView) findViewById(R.id.settings_listView);
		lv.setAdapter(new MyListAdapter(this, 0));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editSetting(position);
			}
		});

		AnalyticsManager.getInstance(context).Track(AnalyticsManager.View.Settings, AnalyticsManager.Action.Open);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChange(int position, boolean value) {
		Setting setting = settings.get(position);
		String newValue = value ? "1" : "0";
		// The switch also reports the stored state while its row is bound
		if (newValue.equals(setting.getValue())) {
			return;
		}
		// Turning the pin code switch on goes through EditPinCodeActivity first; turning it off
		// stores "0" directly.
		if (value && setting.getText().equals(SettingsManager.SettingKey.pincode.toString())) {
			// The pin code is turned on once a pin code has been set
			selectedPos = position;
			startActivityForResult(new Intent(context, EditPinCodeActivity.class), pinCodeRequestCode);
		} else {
			storeSetting(setting.getText(), newValue);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results, and positions beyond the rebuilt list, store nothing.
		if (resultCode == RESULT_OK && data != null && selectedPos < settings.size()) {
			Setting setting = settings.get(selectedPos);
			String key = setting.getText();
			switch (requestCode) {
			case multiChoiceRequestCode:
				// The 1-based selection of MultiChoiceActivity counts the options as getOption does
				Setting option = Setting.getOption(setting.getOptions(), null, data.getIntExtra("selection", 0) - 1);
				// The selected option is stored under the key "setting-option" with value "1".
				storeSetting(key + "-" + option.getText(), "1");
				break;
			case editTextRequestCode:
				storeSetting(key, data.getStringExtra("text"));
				break;
			case dateTimeRequestCode:
				// Stores the picked time as decimal text.
				storeSetting(key, Long.toString(data.getLongExtra("time", 0)));
				break;
			case editOneItemRequestCode:
				storeSetting(key, data.getStringExtra("value"));
				break;
			case pinCodeRequestCode:
				// An empty PIN saved by EditPinCodeActivity means no PIN
				storeSetting(key, DataManager.getInstance(context).readSysParam(DataManager.SysParamKey.pinCodeValue).isEmpty() ? "0" : "1");
				break;
			}
		}
		// Also undoes a switch that was turned on without a result
		refreshListView();
	}

	private void editSetting(int position) {
		selectedPos = position;
		Setting setting = settings.get(position);
		String type = setting.getType();
		// Input kind, bounds and current value come from the setting's extra JSON and its value,
		// and are handed to the sub-screens below as ints.
		String input = JSON.getStringFromJsonObject(setting.getExtra(), Setting.INPUT_TAG);
		int min = Convert.StringToInt(JSON.getStringFromJsonObject(setting.getExtra(), Setting.MIN_TAG), 0);
		int max = Convert.StringToInt(JSON.getStringFromJsonObject(setting.getExtra(), Setting.MAX_TAG), 0);
		int value = Convert.StringToInt(setting.getValue(), 0);
		Intent intent;
		int requestCode;

		if (type.equalsIgnoreCase(TableViewCell.MultiChoice)) {
			intent = new Intent(context, MultiChoiceActivity.class);
			ArrayList<Setting> options = setting.getOptions();
			for (int i = 0; i < options.size(); i++) {
				Setting option = options.get(i);
				// An option with its own options is sent as a subform with numbered sub-options;
				// option 2 with two sub-options adds subform2, subform2_option0 and
				// subform2_option1.
				if (option.getOptions().size() > 0) {
					intent.putExtra("subform" + i, option.getText());
					for (int j = 0; j < option.getOptions().size(); j++) {
						intent.putExtra("subform" + i + "_option" + j, option.getOptions().get(j).getText());
					}
				} else {
					intent.putExtra("option" + i, option.getText());
				}
			}
			intent.putExtra("count", options.size());
			// The stored option index counts from 0, the selection from 1
			intent.putExtra("selection", value + 1);
			requestCode = multiChoiceRequestCode;
		} else if (type.equalsIgnoreCase(TableViewCell.EditText)) {
			intent = new Intent(context, EditTextActivity.class);
			intent.putExtra("text", setting.getValue());
			intent.putExtra("hint", setting.getHint());
			intent.putExtra("inputStr", input);
			intent.putExtra("min", min);
			intent.putExtra("max", max);
			requestCode = editTextRequestCode;
		} else if (type.equalsIgnoreCase(TableViewCell.DateTime)) {
			intent = new Intent(context, PickDateAndTimeActivity.class);
			// The stored value is parsed as an int and widened to the long that
			// PickDateAndTimeActivity receives.
			intent.putExtra("time", (long) value);
			intent.putExtra("show", input);
			requestCode = dateTimeRequestCode;
		} else if (type.equalsIgnoreCase(TableViewCell.Stepper)) {
			intent = new Intent(context, EditOneItemActivity.class);
			intent.putExtra("text", tm.getString(setting.getText()));
			intent.putExtra("hint", setting.getHint());
			intent.putExtra("value", value);
			intent.putExtra("min", min);
			intent.putExtra("max", max);
			requestCode = editOneItemRequestCode;
		} else {
			return;
		}
		intent.putExtra("title", tm.getString(setting.getText()));
		// position goes along too, but onActivityResult relies on selectedPos.
		intent.putExtra("position", position);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * A key "setting-option" with value "1" selects that option, as the settings table stores it.
	 */
	private void storeSetting(String key, String value) {
		// A null from putSetting writes nothing; the list is refreshed either way.
		Setting setting = sm.putSetting(key, value);
		if (setting != null) {
			sm.writeSetting(setting);
		}
		refreshListView();
	}

	private void refreshListView() {
		// Rebuilt, since a changed value can meet or break other settings' conditions
		initTableViewCells();
		// Skips the redraw when the list view has not been set yet.
		if (lv != null) {
			lv.invalidateViews();
		}
	}

	private void initTableViewCells() {
		settings.clear();
		tableViewCells.clear();
		for (Setting setting : sm.getSettings()) {
			// "hidden" settings (settingsVersion) have no cell and no row
			if (!sm.isConditionMet(setting) || setting.getType().equalsIgnoreCase("hidden")) {
				continue;
			}
			// The activity is passed as the OnCheckedChangeListener, so switch cells report their
			// position to onCheckedChange.
			TableViewCellData data = new TableViewCellData(setting.getType(), setting.getText(), setting.getHint(), setting.getValue(), setting.getExtra(), "", "", context, this, tm);
			data.setOptions(setting.getOptions());
			TableViewCell tvc = TableViewCell.create(data);
			// Types TableViewCell cannot create get no row, so settings and tableViewCells keep
			// the same length and positions.
			if (tvc != null) {
				// Steppers are edited in EditOneItemActivity
				tvc.setEnabled(!setting.getType().equalsIgnoreCase(TableViewCell.Stepper));
				settings.add(setting);
				tableViewCells.add(tvc);
			}
		}
	}

	private class MyListAdapter extends ArrayAdapter<String> {
		public MyListAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			// Counts the cells rather than the adapter's own empty list, so the list shows what
			// initTableViewCells last built.
			return tableViewCells.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TableViewCell tvc = tableViewCells.get(position);
			// Inflates a fresh view for each row and ignores convertView, since different setting
			// types use different layouts.
			View view = getLayoutInflater().inflate(tvc.getResourceId(), parent, false);
			tvc.init(view, position, getCount());
			return view;
		}
	}
}
