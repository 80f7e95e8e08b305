package com.calrevia.smart.graphs;

import android.content.Context;
import android.util.Log;

import com.shinobicontrols.charts.SimpleDataAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GraphLine model stores the title and other aspects of a graph line.
 * A GraphLine is built from an entry in the GraphLines.json file.
 */


public class GraphLine {
    /** This is a 'static enum class' containing all the possible types of graph lines */
    public enum GraphLineType {
        GraphLineTypeLine,
        GraphLineTypeBar,
        GraphLineTypeDot
    }

    /** The type of graph line */
    public GraphLineType type;
    /** The title of the graph line */
    public String title;
    /** Whether this graph line is currently active in the graph */
    public boolean active;
    /** The color of the graph line */
    public String color;
    /** The filename of the 'checked' image for the checkbox associated with this line */
    public String selectedCheckBoxImage;
    /** The filename of the 'unchecked' image for the checkbox associated with this line */
    public String unselectedCheckBoxImage;
    /** The id of the 'checked' image used for the checkbox associated with this line */
    public int selectedCheckBoxImageResourceId;
    /** The id of the 'unchecked' image used for the checkbox associated with this line */
    public int unselectedCheckBoxImageResourceId;
    /** The data points associated with this line */
    public SimpleDataAdapter<?, ?> dataPoints;

    /** Main constructor for a GraphLine */
    public GraphLine(JSONObject object) {

        // stringFromJson returns null for a missing key. Any value other than "bar" or "dot",
        // compared case-insensitively, gives a line.
        String typeString = this.stringFromJson(object, "type");
        if("bar".equalsIgnoreCase(typeString))
            this.type = GraphLineType.GraphLineTypeBar;
        else if("dot".equalsIgnoreCase(typeString))
            this.type = GraphLineType.GraphLineTypeDot;
        else
            this.type = GraphLineType.GraphLineTypeLine;

        this.title = this.stringFromJson(object, "text");
        this.color = this.stringFromJson(object, "color");

        this.selectedCheckBoxImage = this.stringFromJson(object, "selected_image");
        this.unselectedCheckBoxImage = this.stringFromJson(object, "unselected_iamge");
    }

    /** Empty constructor */
    public GraphLine() {

    }

    /** Helpful method to find the checkbox image resource ids for this line */
    public void setDrawableResourceIdWithContext(Context context) {

        // The extension is stripped at the first '.', for example "box.on.png" gives "box",
        // because getIdentifier expects resource names without an extension.
        String unselectedImageString = this.unselectedCheckBoxImage.substring(0, this.unselectedCheckBoxImage.indexOf("."));
        String selectedImageString = this.selectedCheckBoxImage.substring(0, this.selectedCheckBoxImage.indexOf("."));
        // getIdentifier returns 0 when no drawable has that name, and that 0 is kept in the field.
        this.unselectedCheckBoxImageResourceId = context.getResources().getIdentifier(unselectedImageString, "drawable", context.getPackageName());
        this.selectedCheckBoxImageResourceId = context.getResources().getIdentifier(selectedImageString, "drawable", context.getPackageName());

        if (this.unselectedCheckBoxImageResourceId > 0 && this.selectedCheckBoxImageResourceId > 0)
            Log.d("GraphLine", "Did set image resources");
        else
            Log.e("GraphLine", "Failed to set image resources!");
    }

    /**
     * Returns null instead of throwing when the key is missing or not convertible to a string. The
     * exception is logged as a warning.
     */
    private String stringFromJson(JSONObject object, String key) {

        try {
            return object.getString(key);
        } catch (JSONException e) {
            Log.w("GraphLine", e);
            return null;
        }
    }
}
