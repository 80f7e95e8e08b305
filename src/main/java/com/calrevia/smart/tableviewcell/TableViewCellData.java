/*
 * Holds everything one table row needs: its type name for TableViewCell.create, a text and a hint
 * that cells pass through the TranslationManager, and the current value as a string. It also holds
 * optional JSON extras and thumbnail fields, the Android context and activity, and a list of
 * options. The constructor fixes every field except value, extra and options. Cells read the
 * fields in refresh and write value back in setValue.
 */
package com.calrevia.smart.tableviewcell;

import android.app.Activity;
import android.content.Context;

import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.settings.Setting;

import java.util.ArrayList;

import org.json.JSONObject;

public class TableViewCellData {

    private String type = "";
    private String text = "";
    private String hint = "";
    private String value = "";
    private JSONObject extra = null;
    private String thumbnailImage = "";
    private String thumbnailText = "";
    private Context context = null;
    private Activity activity = null;
    private TranslationManager tm = null;

    /**
     * Starts as an empty list, so getOptions returns a list rather than null until setOptions
     * replaces it. setOptions stores the given list reference, so later changes made through
     * either reference are shared.
     */
    private ArrayList<Setting> options = new ArrayList<>();

    public TableViewCellData(String type, String text, String hint,
                             String value, JSONObject extra, String thumbnailImage, String thumbnailText, Context context, Activity activity,
                             TranslationManager tm) {
        this.type = type;
        this.text = text;
        this.hint = hint;
        this.value = value;
        this.extra = extra;
        this.thumbnailImage = thumbnailImage;
        this.thumbnailText = thumbnailText;
        this.context = context;
        this.activity = activity;
        this.tm = tm;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    /**
     * The only changeable text field. The switch and textbox cells overwrite it from their
     * widgets, storing "1" or "0", or the typed text.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public String getThumbnailImage() {
        return thumbnailImage;
    }

    public String getThumbnailText() {
        return thumbnailText;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public TranslationManager getTranslationManager() {
        return tm;
    }

    public void setOptions(ArrayList<Setting> options) {
        this.options = options;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public ArrayList<Setting> getOptions() {
        return options;
    }

}
