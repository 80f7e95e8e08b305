/*
 * Callback receiving a clicked view's type name, view and indices.
 */
package com.calrevia.smart;

import android.view.View;

public interface OnClickListener 
{
    public void onClick(String viewName, View view, int id, int position, int groupId);				
}
