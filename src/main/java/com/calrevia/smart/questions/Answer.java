/*
 * Represents one answer to a question: type, text, hint, value, score, extra JSON data, thumbnail
 * fields and a nested list of option answers, each itself an Answer. An Answer can be built empty,
 * from seven strings, from a JSON object (recursing into its options array), or as a copy of
 * another. Its composite id stays empty until createCompositeId or setCompositeId runs.
 * QuestionsManager stores answer values under that id and splits it on underscores to match values
 * back to questions.
 */
package com.calrevia.smart.questions;

import android.content.Context;
import android.util.Log;

import com.calrevia.smart.util.JSON;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer {
    private final String CLASS_NAME = this.getClass().getName();

    /**
     * These are the keys the JSON constructor reads. "extra" is fetched as a string and then
     * parsed as JSON, and "options" must be an array of answer objects.
     */
    private final String  TYPE_TAG            = "type";
    private final String  TEXT_TAG            = "text";
    private final String  HINT_TAG            = "hint";
    private final String  VALUE_TAG           = "value";
    private final String  SCORE_TAG           = "score";
    private final String  EXTRA_TAG           = "extra";
    private final String  OPTIONS_TAG         = "options";
    private final String  THUMBNAIL_IMAGE_TAG = "thumbnail_image";
    private final String  THUMBNAIL_TEXT_TAG  = "thumbnail_text";

    private String       compositeId     = "";
    private String       type            = "";
    private String       text            = "";
    private String       hint            = "";
    private String       value           = "";
    private String       score           = "";
    private JSONObject   extra           = new JSONObject();
    private ArrayList<Answer>  options         = new ArrayList<>();
    private String       thumbnailImage  = "";
    private String       thumbnailText   = "";
    private Context      context         = null;

    public Answer() {}

    /**
     * Options are copied recursively, so the copy owns its option list and option objects. Extra
     * and context are the same objects as in the source, though, so changing the copy's extra JSON
     * also changes the original's.
     */
    public Answer(Answer aAnswer) {
        compositeId     = aAnswer.compositeId;
        type            = aAnswer.type;
        text            = aAnswer.text;
        hint            = aAnswer.hint;
        value           = aAnswer.value;
        score           = aAnswer.score;
        extra           = aAnswer.extra;
        for (int i = 0; i < aAnswer.options.size(); i++) {
            options.add(new Answer(aAnswer.options.get(i)));
        }
        thumbnailImage  = aAnswer.thumbnailImage;
        thumbnailText   = aAnswer.thumbnailText;
        context         = aAnswer.context;
    }

    /**
     * Leaves extra empty, options empty and context null. QuestionsManager.readAnswers builds
     * answers this way with only the value filled, then sets the id.
     */
    public Answer(String aType, String aText, String aHint, String aValue, String aScore, String aThumbnailImage, String aThumbnailText) {
        compositeId     = "";
        type            = aType;
        text            = aText;
        hint            = aHint;
        value           = aValue;
        score           = aScore;
        thumbnailImage  = aThumbnailImage;
        thumbnailText   = aThumbnailText;
    }

    public Answer(JSONObject aJsonAnswer) {
        type            = JSON.getStringFromJsonObject(aJsonAnswer, TYPE_TAG);
        text            = JSON.getStringFromJsonObject(aJsonAnswer, TEXT_TAG);
        hint            = JSON.getStringFromJsonObject(aJsonAnswer, HINT_TAG);
        value           = JSON.getStringFromJsonObject(aJsonAnswer, VALUE_TAG);
        score           = JSON.getStringFromJsonObject(aJsonAnswer, SCORE_TAG);
        thumbnailImage  = JSON.getStringFromJsonObject(aJsonAnswer, THUMBNAIL_IMAGE_TAG);
        thumbnailText   = JSON.getStringFromJsonObject(aJsonAnswer, THUMBNAIL_TEXT_TAG);

        String extraStr = JSON.getStringFromJsonObject(aJsonAnswer, EXTRA_TAG);
        // A parse failure is ignored, which keeps the empty extra object from the field
        // declaration.
        try {
            extra = new JSONObject(extraStr);
        }
        catch (JSONException e) {
        }

        try {
            // getJSONArray throws JSONException when the key is missing or not an array, and the
            // outer catch ignores it, leaving options empty. An array element that is not an
            // object is logged and skipped, and the remaining elements are still parsed.
            JSONArray optionsJsonArray = aJsonAnswer.getJSONArray(OPTIONS_TAG);
            options = new ArrayList<>();
            for (int i = 0; i < optionsJsonArray.length(); i++) {
                try {
                    JSONObject optionJsonObject = optionsJsonArray.getJSONObject(i);
                    options.add(new Answer(optionJsonObject));
                }
                catch (JSONException jsone) {
                    Log.e( CLASS_NAME, "Failed to get option JSON object" );
                }
            }
        }
        catch (JSONException e) {
        }
    }

    // composite key: "<prefix>_<text>"
    public void createCompositeId( String aPrefix ) {
        // Uses the raw stored text, so prefix "q1" with text "-x2-Often" gives "q1_-x2-Often", not
        // "q1_Often". Locale.US keeps the result independent of the device locale.
        compositeId = String.format( Locale.US, "%s_%s", aPrefix, text );
    }

    public void setCompositeId( String aCompositeId ) {
        compositeId = aCompositeId;
    }

    public String getCompositeId() {
        return compositeId;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        // Drops a leading "-x" and everything through the next hyphen: for "-x2-Often" the
        // remaining text is "2-Often", the hyphen index is 1, and the result is "Often". With no
        // hyphen after "-x", as in "-xab", the stored text is returned whole, and a null text is
        // returned as null.
        if (text != null && !text.isEmpty() ) {
            if (text.startsWith("-x")) {
                String remainingText = text.substring( 2 );
                int hyphenIndex = remainingText.indexOf( "-" );
                if (hyphenIndex > -1) {
                    return remainingText.substring( hyphenIndex + 1 );
                }
            }
        }
        return text;
    }

    public String getTextUnparsed() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public void setValue( String aValue ) {
        value = aValue;
    }

    public String getValue() {
        return value;
    }

    public void setScore( String aScore ) {
        score = aScore;
    }

    public String getScore() {
        return score;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public ArrayList<Answer> getOptions() {
        return options;
    }

    /**
     * aPosition is 1-based and counts only options whose type equals aType, ignoring case. With
     * option types a, b, a and position 2, the third option is returned. A position below 1 or
     * past the last match gives a new empty Answer, never null.
     */
    public Answer getOption(String aType, int aPosition ) {
        int typeCount = 0;
        Answer answer = new Answer();
        for (Answer option : options) {
            if (option.getType().equalsIgnoreCase(aType)) {
                typeCount++;
                if (typeCount == aPosition) {
                    answer = option;
                    break;
                }
            }
        }
        return answer;
    }

    public String getThumbnailImage() {
        return thumbnailImage;
    }

    public String getThumbnailText() {
        return thumbnailText;
    }

    public void setContext(Context aContext) {
        context = aContext;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String toString() {
        String answerStr = "answer: compositeId=" + compositeId + ", type=" + type + ", text=" + text + ", value=" + value + ", score=" + score + ", extra=" + extra;
        for (Answer option : options) {
            answerStr += ", option=" + option.toString();
        }
        return answerStr;
    }
}
