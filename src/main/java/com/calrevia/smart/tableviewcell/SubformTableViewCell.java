/*
 * Binds a row to an ExpandableListView that shows a nested form, and keeps an expanded flag that a
 * group click flips and that expandGroup applies to a given group. init must run before setAdapter
 * or expandGroup, because both use the list view that init looks up. The cell holds no value of
 * its own, so refresh and setValue do nothing and isValid is always true.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.calrevia.smart.MultiChoiceActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class SubformTableViewCell extends TableViewCell {

    private final String CLASS_NAME = this.getClass().getName();

    private ExpandableListView listView = null;
    /**
     * Starts true. Each group click flips it, and expandGroup reads it to choose between expanding
     * and collapsing.
     */
    private boolean isExpanded = true;

    public SubformTableViewCell(TranslationManager tm, Object object) {
        super(tm, object);
        resourceId = R.layout.list_item_subform;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        isUsed = true;
        listView = ((ExpandableListView) view
                .findViewById(R.id.list_item_subform_listview));
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                toggleIsExpanded();
                // Returning false lets the ExpandableListView still do its own group click
                // handling after the flag is flipped.
                return false;
            }
        });
        if (position >= 0 && position < size) {
            refresh();
        } else {
            Log.e(CLASS_NAME, "init: position=" + position);
        }
    }

    public void setAdapter(MultiChoiceActivity.CustomExpandableListAdapter adapter) {
        // Only the first non-null adapter is installed. Later calls leave the existing adapter in
        // place, so binding the cell again does not replace the list contents.
        if (adapter != null && listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
    }

    public void toggleIsExpanded() {
        isExpanded = !isExpanded;
    }

    public void expandGroup(int groupPosition) {
        if (isExpanded)
            listView.expandGroup(groupPosition);
        else
            listView.collapseGroup(groupPosition);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setValue() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
