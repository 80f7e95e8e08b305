/*
 * Defines the base class for table row cells and a factory that picks the concrete cell class from
 * a type string. A cell is built with a TranslationManager and a data object, and each subclass
 * sets its layout resource in its constructor. init then binds the inflated view and marks the
 * cell used, refresh pushes the data into the views, and setValue pulls user input back into the
 * data. The isUsed flag guards refresh and setValue in subclasses, because their view fields stay
 * null until init has run.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;

import com.calrevia.smart.TranslationManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public abstract class TableViewCell {

    /**
     * Type names that create matches case-insensitively. Each one except Undefined maps to a
     * subclass named after it with TableViewCell appended, for example "switch" to
     * SwitchTableViewCell.
     */
    public static final String BowelDetail = "boweldetail";
    public static final String BowelSummary = "bowelsummary";
    public static final String Button = "button";
    public static final String Checkbox = "checkbox";
    public static final String DateTime = "datetime";
    public static final String EditDate = "editdate";
    public static final String EditNumber = "editnumber";
    public static final String EditText = "edittext";
    public static final String Label = "label";
    public static final String EventSummary = "eventsummary";
    public static final String MultiChoice = "multichoice";
    public static final String NextButton = "nextbutton";
    public static final String PreviousFinishButton = "previousfinishbutton";
    public static final String PreviousNextButton = "previousnextbutton";
    public static final String Progress = "progress";
    public static final String Radio = "radio";
    public static final String RadioThumbnail = "radiothumbnail";
    public static final String Rating = "rating";
    public static final String Section = "section";
    public static final String Stepper = "stepper";
    public static final String Subform = "subform";
    public static final String Subforms = "subforms";
    public static final String Switch = "switch";
    public static final String Textbox = "textbox";
    /**
     * Placeholder class name used when no type matches. create logs an error when it sees this
     * value.
     */
    public static final String Undefined = "Undefined";

    /**
     * A fixed string rather than getClass, so the static create method can build the package
     * prefix and log under it.
     */
    private static final String CLASS_NAME = "TableViewCell";

    /**
     * Layout resource for the row. It is -1 until a subclass constructor assigns its own layout.
     */
    protected int resourceId;
    protected Object object = null;
    protected TranslationManager tm;
    /**
     * Set true by subclass init methods. False means the view fields are not bound yet.
     */
    protected boolean isUsed;
    /**
     * Defaults to true. Subclasses that use it apply it to their input widget inside init, so a
     * later setEnabled call only shows after the next init.
     */
    protected boolean enabled;

    public TableViewCell(TranslationManager tm, Object object) {
        this.tm = tm;
        this.object = object;

        resourceId = -1;
        isUsed = false;
        enabled = true;
    }

    /**
     * Reads the type and TranslationManager from the data itself and passes the data on as the
     * cell's object, so the new cell's refresh can cast it back to TableViewCellData.
     */
    public static TableViewCell create(TableViewCellData data) {
        TranslationManager tm = data.getTranslationManager();
        String type = data.getType();
        return create(tm, data, type);
    }

    // Returns null if the subclass for the given type cannot be instantiated
    public static TableViewCell create(TranslationManager tm, Object object, String type) {
        // Builds "com.calrevia.smart.tableviewcell.", which must match the subclasses' package.
        // Locale.US keeps the lowercasing independent of the device locale.
        String str = "com.calrevia.smart." + CLASS_NAME.toLowerCase(Locale.US) + ".";
        String className = null;
        Class classRef = null;
        Object classInstance = null;
        try {
            if (type.equalsIgnoreCase(BowelDetail)) {
                className = str + "BowelDetailTableViewCell";
            } else if (type.equalsIgnoreCase(BowelSummary)) {
                className = str + "BowelSummaryTableViewCell";
            } else if (type.equalsIgnoreCase(Button)) {
                className = str + "ButtonTableViewCell";
            } else if (type.equalsIgnoreCase(Checkbox)) {
                className = str + "CheckboxTableViewCell";
            } else if (type.equalsIgnoreCase(EditDate)) {
                className = str + "EditDateTableViewCell";
            } else if (type.equalsIgnoreCase(EditNumber)) {
                className = str + "EditNumberTableViewCell";
            } else if (type.equalsIgnoreCase(EditText)) {
                className = str + "EditTextTableViewCell";
            } else if (type.equalsIgnoreCase(Label)) {
                className = str + "LabelTableViewCell";
            } else if (type.equalsIgnoreCase(EventSummary)) {
                className = str + "EventSummaryTableViewCell";
            } else if (type.equalsIgnoreCase(MultiChoice)) {
                className = str + "MultiChoiceTableViewCell";
            } else if (type.equalsIgnoreCase(NextButton)) {
                className = str + "NextButtonTableViewCell";
            } else if (type.equalsIgnoreCase(PreviousFinishButton)) {
                className = str + "PreviousFinishButtonTableViewCell";
            } else if (type.equalsIgnoreCase(PreviousNextButton)) {
                className = str + "PreviousNextButtonTableViewCell";
            } else if (type.equalsIgnoreCase(Progress)) {
                className = str + "ProgressTableViewCell";
            } else if (type.equalsIgnoreCase(Radio)) {
                className = str + "RadioTableViewCell";
            } else if (type.equalsIgnoreCase(RadioThumbnail)) {
                className = str + "RadioThumbnailTableViewCell";
            } else if (type.equalsIgnoreCase(Rating)) {
                className = str + "RatingTableViewCell";
            } else if (type.equalsIgnoreCase(Section)) {
                className = str + "SectionTableViewCell";
            } else if (type.equalsIgnoreCase(Stepper)) {
                className = str + "StepperTableViewCell";
            } else if (type.equalsIgnoreCase(Subform)) {
                className = str + "SubformTableViewCell";
            } else if (type.equalsIgnoreCase(Subforms)) {
                className = str + "SubformsTableViewCell";
            } else if (type.equalsIgnoreCase(Switch)) {
                className = str + "SwitchTableViewCell";
            } else if (type.equalsIgnoreCase(Textbox)) {
                className = str + "TextboxTableViewCell";
            } else if (type.equalsIgnoreCase(DateTime)) {
                className = str + "DateTimeTableViewCell";
            } else {
                className = Undefined;
            }
            // An unmatched type is logged here, but the class lookup below still runs with the
            // Undefined name.
            if (className.equalsIgnoreCase(Undefined)) {
                Log.e(CLASS_NAME, "create: Error creating subclass for type" + type);
            }
            classRef = Class.forName(className);
            // Each cell class needs a public constructor taking exactly (TranslationManager,
            // Object). Without it, getConstructor throws NoSuchMethodException and create returns
            // null.
            classInstance = classRef.getConstructor(TranslationManager.class, Object.class).newInstance(tm, object);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // A loaded class that does not extend TableViewCell would throw ClassCastException at this
        // cast, and that exception is not caught.
        return (TableViewCell) classInstance;
    }

    /**
     * Swaps the backing object and redraws at once. Before init, subclasses whose refresh checks
     * isUsed skip the update.
     */
    public void setData(Object object) {
        this.object = object;
        refresh();
    }

    public Object getData() {
        return object;
    }

    public int getResourceId() {
        return resourceId;
    }

    public abstract boolean isValid();

    public boolean isUsed() {
        return isUsed;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Passes -1 as groupPosition for rows that are not inside a group.
     */
    public void init(View view, int position, int size) {
        init(view, position, size, -1);
    }

    public abstract void init(View view, int position, int size, int groupPosition);

    public abstract void refresh();

    public abstract void setValue();
}
