/*
 * Shows a list of options built from intent extras, where each entry is either a plain option or a
 * titled subform with its own options, and returns the one chosen as a single number.
 * initButtonList reads the extras into cells, MyListAdapter draws them, and each subform row gets
 * a CustomExpandableListAdapter over its options. All options share one numbering, which
 * initButtonList, CalculateGroup, CalculateItem and handleListClick each walk in the same order to
 * convert between that number and the pair selectedGroup and selectedItem. Cell clicks arrive
 * through onClick, which updates the pair and re-marks every radio. The confirm button sets
 * RESULT_OK, and onStop sends selection and position back.
 */
package com.calrevia.smart;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.tableviewcell.SubformTableViewCell;
import com.calrevia.smart.tableviewcell.TableViewCell;
import com.calrevia.smart.tableviewcell.TableViewCellData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiChoiceActivity extends SmartActivity implements OnClickListener 
{
	/**
	 * Base context from onCreate, handed to TranslationManager and to every TableViewCellData
	 * built here.
	 */
	private Context						context				= null;
    private TranslationManager			tm                  = null;
	private ListView					lv					= null;
	/**
	 * One cell per entry, in extras order: a radio for a plain option, a header for a subform,
	 * whose options are kept in subformoptions instead.
	 */
	private ArrayList<TableViewCell>	tableViewCells		= new ArrayList<TableViewCell>();
	
	/**
	 * Number of entries from the "count" extra until initButtonList adds one, after which loops
	 * run to count - 1. The saved value is the incremented one, so a restore keeps the same
	 * offset.
	 */
	private int 						count 				= 0;
	/**
	 * Entry index of the subform holding the chosen option, or -1 when the choice is a plain
	 * option.
	 */
	private int 						selectedGroup 		= 0;
	/**
	 * 1-based index of the chosen option within its subform; for a plain option handleListClick
	 * reads it as the entry index plus one.
	 */
	private int 						selectedItem   		= 0;
	/**
	 * Stays RESULT_CANCELED unless the confirm button is pressed.
	 */
	private int 						result				= RESULT_CANCELED;
	/**
	 * Taken from the intent and handed back unchanged.
	 */
	private int 						position			= 0;
	/**
	 * Chosen option in the shared numbering; 0 matches no option, since the numbering starts at 1.
	 */
	private int 						selection			= 0;
	
    /**
     * Option cells of each subform, keyed "subform" plus the entry index; plain entries have no
     * key.
     */
    private HashMap<String, List<TableViewCell>> subformoptions = new HashMap<String, List<TableViewCell>>();
    
    /**
     * Turns a flat selection number back into a subform index, walking the same numbering as
     * initButtonList. With one subform of two options, the header is 1 and the options are 2 and
     * 3, so selection 3 gives group 0. A plain option gives -1. Returns 0 when nothing matches.
     */
    private int CalculateGroup(int selection)
    {
    	int itemIdx = 0;
    	
    	// Counting of the ListView Groups and plain options
    	for (int cx1 = 0; cx1 < count - 1; cx1++)
    	{
    		itemIdx++;
    		// A plain entry takes a single number; a subform's header takes one and each of its
    		// options the next ones.
    		if (!subformoptions.containsKey("subform" + cx1)) {
    			if (selection == itemIdx) {
    				return -1;
    			}
    			continue;
    		}
    		// Counting of the ListView Items
    		for (int cx2 = 1; cx2 < subformoptions.get("subform" + cx1).size() + 1; cx2++) {
    			itemIdx++;
    			if (selection == itemIdx) {
    				return cx1;
    			}
    		}
    	}
    	// Selection 0, a subform header's own number and any number past the last option all end
    	// here.
    	return 0;
    }
    
    /**
     * Same walk as CalculateGroup, but returns the 1-based option index within the subform, or
     * the 1-based entry index of a plain option. Selection 3 in that example gives 2.
     */
    private int CalculateItem(int selection)
    {
    	int itemIdx = 0;

    	// Counting of the ListView Groups and plain options
    	for (int cx1 = 0; cx1 < count - 1; cx1++)
    	{
    		itemIdx++;
    		if (!subformoptions.containsKey("subform" + cx1)) {
    			if (selection == itemIdx) {
    				return cx1 + 1;
    			}
    			continue;
    		}
    		// Counting of the ListView Items
    		for (int cx2 = 1; cx2 < subformoptions.get("subform" + cx1).size() + 1; cx2++) {
    			itemIdx++;
    			if (selection == itemIdx) {
    				return cx2;
    			}
    		}
    	}
    	return 0;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_choice);

		this.context = getBaseContext();
		this.tm = TranslationManager.getInstance(context);

		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_blue)));

		Bundle extras = getIntent().getExtras();
		String title = extras.getString("title", tm.getString(R.string.undefined));

		// count and selection must be read before initButtonList, which builds the cells from
		// count and marks the radio matching selection.
		count = extras.getInt("count");
		selection = extras.getInt("selection");
		position = extras.getInt("position");

		setTitle(title);
		setTitleColor(getResources().getColor(R.color.white));
		this.initButtonList(extras);

		lv = (ListView)findViewById(R.id.multichoice_listView);
		// The adapter reads tableViewCells, which initButtonList has already filled.
		lv.setAdapter(new MyListAdapter(this, 0));

		Button button = (Button)findViewById(R.id.multichoice_btnConfirm);
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				result = RESULT_OK;
				// onStop is called directly so the RESULT_OK intent is set before finish() returns
				// the result to the caller.
				onStop();
				finish();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		// count here already includes the one added by initButtonList.
		savedInstanceState.putInt("count", count);
		savedInstanceState.putInt("selection", selection);
		savedInstanceState.putInt("position", position);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		count = savedInstanceState.getInt("count");
		// Get old value of selection
		selection = savedInstanceState.getInt("selection");
		// onCreate has rebuilt the cells from the intent by now, so the saved number is turned
		// back into group and item, and handleListClick re-marks the radios to match.
		selectedItem = CalculateItem(selection);
		selectedGroup = CalculateGroup(selection);
		position = savedInstanceState.getInt("position");
		handleListClick();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		
        // Send back result
        Intent intent = new Intent();
        // Runs on each stop, including the direct call from the confirm button.
        intent.putExtra("selection", selection);
        intent.putExtra("position", position);
        setResult(result, intent);		
	}
	
	private void initButtonList(Bundle extras) 
	{
		String title;
		String text;
		int selected;
		
		// Bumped at the top of each entry, so inside the loop numberOfTableViewCells - 1 is this
		// entry's number and numberOfTableViewCells the next option's. With entries [plain,
		// subform of two], the plain option is 1, the header 2 and its options 3 and 4.
		int numberOfTableViewCells = 1;

		for (int i=0; i<count; i++)
		{
	    	// Single item
	    	title = extras.getString("option" + i);
	    	numberOfTableViewCells++;
	    	TableViewCellData data;
	    	if (title == null)
	    	{
	    		selected = 0;
	    		text = extras.getString("subform" + i);
	       		// The header's value stays "0"; only its options can match selection.
	       		data = new TableViewCellData("subform", text, "", "0", null, "", "", context, this, tm);
				List<TableViewCell> tvcellMultiChoice = new ArrayList<TableViewCell>();

	       		int idx = 0;
	        	// Reads the options from index 0 upward and stops at the first missing one, so a
	        	// gap ends the subform early.
	        	while(true)
	            {
    				String subtitle = extras.getString("subform" + i + "_option" + idx);
	            	if (null != subtitle)
	            	{
	    	    		if (selection == numberOfTableViewCells)
	    	    		{
	    	    			selected = 1;
	    	    			selectedItem = idx + 1;
	    	    			selectedGroup = i;
	    	    		}
	    	    		else
	    	    			selected = 0;
	        			TableViewCellData optionData = new TableViewCellData("radio", subtitle, "", "" + selected, null, "", "", context, this, tm);
	            		TableViewCell tableViewCell = TableViewCell.create(optionData);
	            		tvcellMultiChoice.add(tableViewCell);
	            		numberOfTableViewCells++;
	            	}
	            	else
	            	{
	            		// over and out
	            		break;
	            	}
		            idx++;
	            }
	        	subformoptions.put("subform" + i, tvcellMultiChoice);
	    	}
	    	else
	    	{
	    		if (selection == numberOfTableViewCells - 1)
	    		{
	    			selected = 1;
	    			selectedItem = numberOfTableViewCells;
	    			selectedGroup = -1;
	    		}
	    		else
	    			selected = 0;
	    		data = new TableViewCellData("radio", title, "", "" + selected, null, "", "", context, this, tm);
	    	}
	    	TableViewCell cell = TableViewCell.create(data);
	    	if (cell != null) tableViewCells.add(cell);
		}
	    count = count + 1;
	}
		
	@Override
	public void onClick(String viewName, View view, int id, int position, int groupId) 
	{
		// Only radio clicks change the choice; id is taken as 0-based and groupId as the subform's
		// entry index or -1, as handleListClick compares them.
		if (viewName.equalsIgnoreCase("radio"))
		{
			selectedItem = id + 1;
			selectedGroup = groupId;
			
			handleListClick();
			// Redraws the rows so they show the new radio values.
			lv.invalidateViews();
		}
	}
	
	private void handleListClick()
	{
		// Walks the same numbering as initButtonList, clears every radio and marks only the one
		// matching selectedGroup and selectedItem, rewriting selection to its number. With entries
		// [plain, subform of two], group 1 and item 2 give selection 4.
		int selectedTmp = 0;
		for (int i = 0; i < count - 1; i++) 
		{
			TableViewCell tableViewCell = tableViewCells.get(i);
			TableViewCellData data = (TableViewCellData) tableViewCell.getData();
			selectedTmp++;
			if (data.getType().equalsIgnoreCase("radio"))
			{
				if (selectedGroup == -1 && selectedItem - 1 == i)
				{
					data.setValue("1");
					selection = selectedTmp;
				}
				else
				{
					data.setValue("0");
				}
				tableViewCell.setData(data);
				tableViewCells.set(i, tableViewCell);
			}
			else
				if (data.getType().equalsIgnoreCase("subform"))
	    		{
					List<TableViewCell> subformOptions = subformoptions.get("subform" + i);
					for (int si = 0; si < subformOptions.size(); si++)
					{
						tableViewCell = subformOptions.get(si);
						data = (TableViewCellData) tableViewCell.getData();
						if (data.getType().equalsIgnoreCase("radio"))
						{
							if (selectedGroup == i && selectedItem - 1 == si)
							{
								data.setValue("1");
								// The option's number is one past selectedTmp, because selectedTmp
								// is bumped only after this check.
								selection = selectedTmp + 1;
							}
							else
							{
								data.setValue("0");
							}
							tableViewCell.setData(data);
							subformOptions.set(si, tableViewCell);
							selectedTmp++;
						}
					}
	    		}
		}
	}
	
	/**
	 * Presents one subform as a single group: the group is the header cell at entry id and the
	 * children are its option cells.
	 */
	public class CustomExpandableListAdapter extends BaseExpandableListAdapter 
	{
		private int id;
	    
		public CustomExpandableListAdapter(Context context, int id) { this.id = id; }
		
		@Override public int getGroupCount() { return 1; }
		@Override public int getChildrenCount(int groupPosition) { return subformoptions.get("subform" + id).size(); }
		@Override public Object getGroup(int groupPosition) { return tableViewCells.get(id); }
		@Override public Object getChild(int groupPosition, int childPosition) { return subformoptions.get("subform" + id).get(childPosition).getData(); }
		@Override public long getGroupId(int groupPosition) { return id; }
		@Override public long getChildId(int groupPosition, int childPosition) { return childPosition; }
		@Override public boolean hasStableIds() { return true; }
		@Override public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
	
		@Override 
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) 
		{
		    // A view is inflated only when none is passed for reuse, and is initialised for this
		    // child either way.
		    TableViewCell cell = subformoptions.get("subform" + id).get(childPosition); 
		    if (view == null) 
		    {
		        view = MultiChoiceActivity.this.getLayoutInflater().inflate(cell.getResourceId(), parent, false);
		    }
		    cell.init(view, childPosition, this.getChildrenCount(childPosition), id);
	
		    return view;
		}
		    
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) 
		{
			TableViewCell cell = tableViewCells.get(id);

		    if (view == null) 
		    {
		        view = getLayoutInflater().inflate(R.layout.list_item_subform_title, null);
		    }
		    
			TextView title = (TextView) view.findViewById(R.id.list_item_subform_text);
			TableViewCellData data = (TableViewCellData) cell.getData();
			// The header text passes through tm.getString before it is shown.
			title.setText(tm.getString(data.getText()));
		    
		    return view;
		}
	}
	
	/**
	 * Backs the list with tableViewCells; the ArrayAdapter's own string list stays empty and
	 * resource 0 goes unused, since getView inflates each cell's own layout.
	 */
	private class MyListAdapter extends ArrayAdapter<String> 
	{
		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() { return tableViewCells.size(); }

		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			View itemView = null;
			
			TableViewCell cell = tableViewCells.get(position);
			// A new view is inflated on every call, so a subform row also gets a new expandable
			// adapter each time.
			itemView = MultiChoiceActivity.this.getLayoutInflater().inflate(cell.getResourceId(), parent, false);	            							
			cell.init(itemView, position, this.getCount());
			
			if (cell.getClass().equals(SubformTableViewCell.class)) 
			{
	            SubformTableViewCell subformTableViewCell = (SubformTableViewCell)cell;
	            subformTableViewCell.setAdapter(new CustomExpandableListAdapter(itemView.getContext(), position));
	            // Expands the one group so the subform's options show without a tap.
	            subformTableViewCell.expandGroup(0);
	        }
			
			return itemView;
		}
	}
}
