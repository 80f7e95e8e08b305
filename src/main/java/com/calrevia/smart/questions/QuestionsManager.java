/*
 * Loads question sets from JSON asset files, keeps one static in-memory set, and stores question
 * texts and answer values in two SQLCipher tables through DataManager. Questions parsed from JSON
 * all have an empty composite id, and writeQuestion keys its rows by that id before writing the
 * answers, so ids must be assigned first. readQuestions matches ids by substring and attaches
 * answers that hold only an id and a value. copyAnswerValues then merges such values into full
 * questions by splitting answer ids on underscores. Instance methods other than removeQuestions
 * are synchronized on this instance, while sQuestions and dm are static.
 */
package com.calrevia.smart.questions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.Debug;
import com.calrevia.smart.util.JSON;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsManager {
    private final String CLASS_NAME = this.getClass().getName();

    /**
     * These names serve both as table names and as the JSON keys of the asset file.
     */
    private final String Questions     = "questions";
    private final String Answers       = "answers";

    /**
     * Constant names double as column names via toString; each table has a compositeId column and
     * a value column.
     */
    public enum QuestionKey {
        compositeId, value
    }

    public enum AnswerKey {
        compositeId, value
    }

    /**
     * Static, so every QuestionsManager, including ones made with the public constructor, shares
     * this list.
     */
    private static ArrayList<Question> sQuestions = new ArrayList<>();
    private static QuestionsManager    instance = null;
    private static DataManager         dm;

    private Context context = null;

    public QuestionsManager(Context aContext) {
        context = aContext;
        dm = DataManager.getInstance(aContext);
    }

    /**
     * Creates the instance on the first call; the context passed on later calls is ignored.
     */
    public static synchronized QuestionsManager getInstance(Context aContext) {
        if (instance == null) instance = new QuestionsManager(aContext);
        return instance;
    }

    public synchronized ArrayList<Question> dictionaryFromJsonWithName( Context aContext, String aAssetFilename ) {
        ArrayList<Question> questions = new ArrayList<>();

        // read JSON string from file
        DataManager dm = DataManager.getInstance( aContext );
        String jsonStr = dm.readAllFileLines( aContext, aAssetFilename );
        // A null read is only logged and gives an empty list.
        if (jsonStr == null) {
            Log.e(CLASS_NAME, "dictionaryFrom...: json string == null" );
        }
        else {
            // Any JSONException, such as a question lacking an answers array, ends parsing and
            // returns the questions built so far, so the list may be partial.
            try {
                // get JSON object from json string
                JSONObject jsonObject = new JSONObject( jsonStr );

                JSONArray jsonQuestions = jsonObject.getJSONArray( Questions );
                for (int i = 0; i < jsonQuestions.length(); i++) {
                    JSONObject jsonQuestion        = jsonQuestions.getJSONObject(i);
                    String     questionText        = JSON.getStringFromJsonObject( jsonQuestion, "text" );
                    String     questionExtra       = JSON.getStringFromJsonObject( jsonQuestion, "extra" );
                    JSONArray  jsonAnswers         = jsonQuestion.getJSONArray( Answers );
                    ArrayList<Answer> answers      = new ArrayList<>();
                    for (int j = 0; j < jsonAnswers.length(); j++) {
                        JSONObject jsonAnswer = jsonAnswers.getJSONObject(j);
                        answers.add( new Answer(jsonAnswer) );
                    }
                    // Every parsed question shares this empty id until createCompositeId is called
                    // on it.
                    Question question = new Question("", questionText, questionExtra, answers);
                    questions.add(question);
                }
            }
            catch (JSONException jsone) {
                Log.e(CLASS_NAME, "dictionaryFrom...: Error" );
            }
        }

        return questions;
    }

    public synchronized boolean writeQuestion(Question aQuestion) {
        boolean success = false;
        try {
            SQLiteDatabase db = dm.getDbHelper().getDb();
            String compositeId = aQuestion.getCompositeId();
            String whereClause = QuestionKey.compositeId.toString() + " = ?";
            String[] whereArgs = new String[] { compositeId };
            ContentValues recordVals = new ContentValues();
            recordVals.put(QuestionKey.compositeId.toString(), compositeId);
            // The value column of the questions table holds the question text.
            recordVals.put(QuestionKey.value.toString(), aQuestion.getText());
            // Updates first and inserts only when no row matched. Success reflects the question
            // row alone: the answers are written next even after a failed insert, and their result
            // is not checked.
            if (dm.update(db, Questions, recordVals, whereClause, whereArgs) <= 0) {
                if (dm.insert(db, Questions, recordVals) == -1) {
                    Log.e(CLASS_NAME, "writeQuestion: insert failed");
                } else {
                    success = true;
                }
            }
            else {
                success = true;
            }
            // write answers
            writeAnswers( db, aQuestion.getAnswers() );
        }
        catch (SQLiteException sqle) {
            Log.e(CLASS_NAME, "writeQuestion: SQLiteException");
            sqle.printStackTrace();
        }
        return success;
    }

    public synchronized ArrayList<Question> readQuestions(String aPartialCompositeId) {
        ArrayList<Question> aQuestions = new ArrayList<>();
        try {
            SQLiteDatabase db = dm.getDbHelper().getDb();
            String whereClause = QuestionKey.compositeId.toString() + " LIKE ?";
            // The % on both sides matches the fragment anywhere in the id, and an empty fragment
            // matches every row. An underscore, which composite ids contain, is itself a LIKE
            // wildcard for any single character.
            String[] whereArgs = new String[] { "%" + aPartialCompositeId + "%" };
            Cursor cursor = dm.query( db, Questions, null,
                                      whereClause, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String compositeId = cursor.getString(cursor.getColumnIndex(QuestionKey.compositeId.toString()));
                        String value       = cursor.getString(cursor.getColumnIndex(QuestionKey.value.toString()));
                        // Answers are chosen by this question's full id as a substring, so answers
                        // of "s_Mood2", such as "s_Mood2_Happy", are also returned for "s_Mood".
                        ArrayList<Answer> answers = readAnswers( db, compositeId );
                        // Extra is not stored, so rebuilt questions have an empty one.
                        aQuestions.add( new Question(compositeId, value, "", answers) );
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        catch (SQLiteException sqle) {
            Log.e(CLASS_NAME, "readQuestions: SQLiteException");
            sqle.printStackTrace();
        }
        return aQuestions;
    }

    /**
     * Returns true only if every non-skipped answer was stored. An empty list, or one holding only
     * label and progress answers, also returns true, while a SQLiteException returns false.
     */
    public synchronized boolean writeAnswers(SQLiteDatabase aDb, ArrayList<Answer> aAnswers) {
        boolean success = false;
        try {
            boolean allWritten = true;
            for (Answer a: aAnswers) {
                String type = a.getType();
                if (type.equalsIgnoreCase("label") ||
                    type.equalsIgnoreCase("progress"))
                    continue;
                String compositeId = a.getCompositeId();
                String whereClause = AnswerKey.compositeId.toString() + " = ?";
                String[] whereArgs = new String[] { compositeId };
                ContentValues recordVals = new ContentValues();
                recordVals.put(AnswerKey.compositeId.toString(), compositeId);
                recordVals.put(AnswerKey.value.toString(), a.getValue());
                // Uses the same update-then-insert as writeQuestion, keyed by answer id. Answers
                // sharing an id, such as two with empty ids, end up in one row that holds the last
                // value.
                if (dm.update(aDb, Answers, recordVals, whereClause, whereArgs) <= 0) {
                    if (dm.insert(aDb, Answers, recordVals) == -1) {
                        Log.e(CLASS_NAME, "writeAnswers: insert failed");
                        allWritten = false;
                    }
                }
            }
            success = allWritten;
        }
        catch (SQLiteException sqle) {
            Log.e(CLASS_NAME, "writeAnswers: SQLiteException");
            sqle.printStackTrace();
        }
        return success;
    }

    public synchronized ArrayList<Answer> readAnswers( SQLiteDatabase aDb, String aPartialCompositeId ) {
        ArrayList<Answer> answers = new ArrayList<>();
        try {
            String whereClause = AnswerKey.compositeId.toString() + " LIKE ?";
            String[] whereArgs = new String[] { "%" + aPartialCompositeId + "%" };
            Cursor cursor = dm.query( aDb, Answers, null,
                whereClause, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String compositeId = cursor.getString(cursor.getColumnIndex(AnswerKey.compositeId.toString()));
                        String value       = cursor.getString(cursor.getColumnIndex(AnswerKey.value.toString()));
                        // Type and text come back empty, so these answers carry only an id and a
                        // value.
                        Answer a = new Answer("", "", "", value, "", "", "" );
                        a.setCompositeId(compositeId);
                        answers.add( a );
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        catch (SQLiteException sqle) {
            Log.e(CLASS_NAME, "readAnswers: SQLiteException");
            sqle.printStackTrace();
        }
        return answers;
    }

    public synchronized void putQuestions(ArrayList<Question> aQuestions) {
        // Without this copy, clearing sQuestions when the caller passed it in would also empty the
        // source list, and nothing would be stored.
        aQuestions = new ArrayList<>(aQuestions); // aQuestions may be sQuestions itself
        sQuestions.clear();   // discard old
        for (int i = 0; i < aQuestions.size(); i++) {
            // Each question and its answers are copied, so later value changes on the caller's
            // objects do not alter the stored set.
            sQuestions.add(new Question(aQuestions.get(i))); // add new
        }
    }

    public synchronized ArrayList<Question> getQuestions() {
        // Returns the stored list itself, so changes made through it bypass putQuestions and this
        // lock, and every caller sees them.
        return sQuestions;
    }

    /**
     * Blanks values in place on the given Answer objects, keeps progress values, and returns the
     * same list.
     */
    public synchronized ArrayList<Question> clearAllAnswersExceptProgress(ArrayList<Question> aQuestions) {
        for (int i = 0; i < aQuestions.size(); i++) {
            Question question = aQuestions.get(i);
            ArrayList<Answer> answers = question.getAnswers();
            for (Answer a : answers) {
                if ( !a.getType().equalsIgnoreCase("progress") ) {
                    a.setValue("");
                }
            }
            question.setAnswers(answers);
            aQuestions.set(i, question);
        }
        return aQuestions;
    }

    public synchronized void showQuestions(ArrayList<Question> aQuestions) {
        Debug.Log( CLASS_NAME, "showQuestions: aQuestions.size()=" + aQuestions.size() );
        // only the first question is logged
        int nbrOfQuestions = Math.min(aQuestions.size(), 1);
        for (int i = 0; i < nbrOfQuestions; i++) {
            Question question = aQuestions.get(i);
            ArrayList<Answer> answers = question.getAnswers();
            int nbrOfAnswers = answers.size();
            Debug.Log( CLASS_NAME, "showQuestions: q=" + question.getCompositeId() + ", " + question.getText() + ", nbrOfAnswers=" + nbrOfAnswers  );
            for (Answer a : answers) {
                Debug.Log( CLASS_NAME, "showQuestions: a=" + a.getCompositeId() + ", " + a.getText() + ", " + a.getValue() );
            }
        }
    }

    /**
     * For each source answer, the id is split on underscores: the second-to-last piece names the
     * destination question and the last piece names the answer. With "s_Mood_Happy", the first
     * question whose text is "Mood" gets the value, placed on its first non-label answer whose raw
     * text is "Happy", both compared ignoring case. Ids with one piece are skipped, and a text
     * containing an underscore leaves only its last part to match. Only the first matching
     * question is searched, and the destination list is changed in place and returned.
     */
    public synchronized ArrayList<Question> copyAnswerValues( ArrayList<Question> from, ArrayList<Question> to ) {
        for (Question q : from) {
            ArrayList<Answer> answers = q.getAnswers();
            for (Answer a: answers) {
                String[] tokens = a.getCompositeId().split("_");
                if (tokens.length > 1) {
                    String questionText = tokens[ tokens.length-2 ];
                    String answerText   = tokens[ tokens.length-1 ];

                    // find question with matching question text
                    for (int j = 0; j < to.size(); j++) {
                        Question destQuestion = to.get(j);
                        if (questionText.equalsIgnoreCase(destQuestion.getText())) {
                            // find non-label answer with matching text
                            ArrayList<Answer> destAnswers = destQuestion.getAnswers();
                            for (int k = 0; k < destAnswers.size(); k++) {
                                Answer destAnswer = destAnswers.get(k);
                                // Compares with the raw text, the same text
                                // Answer.createCompositeId puts into ids, so an id ending
                                // "-x2-Often" matches that answer rather than one parsed to
                                // "Often".
                                if (answerText.equalsIgnoreCase(destAnswer.getTextUnparsed())) {
                                    // A label with the same text is passed over, and the search
                                    // continues to later answers.
                                    if ( !destAnswer.getType().equalsIgnoreCase("label") ) {
                                        destAnswer.setValue(a.getValue());
                                        destAnswers.set(k,destAnswer);
                                        break;
                                    }
                                }
                            }

                            // copy modified answers back to modified question
                            destQuestion.setAnswers(destAnswers);
                            to.set(j,destQuestion);
                            break;
                        }
                    }
                }
            }
        }
        return to;
    }

    /**
     * Removes every question whose extra contains matchExtra, restarting the scan after each
     * removal because removing shifts later indexes and shrinks the size read before the loop. An
     * empty matchExtra removes all questions. The caller's list is changed in place and returned,
     * and this method is not synchronized.
     */
    public ArrayList<Question> removeQuestions( ArrayList<Question> questions, String matchExtra ) {
        for (boolean recheck=true; recheck; ) {
            recheck = false;
            int nbrOfQuestions = questions.size();
            for (int i = 0; i < nbrOfQuestions; i++) {
                Question question = questions.get(i);
                String extra = question.getExtra();
                if (extra.contains( matchExtra )) {
                    questions.remove( i );
                    recheck = true;
                    break;
                }
            }
        }
        return questions;
    }
}
