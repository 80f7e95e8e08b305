/*
 * Holds a question's text, composite id and extra string together with its Answer list, and
 * provides lookups and counts over those answers. The constructors copy each given answer, while
 * setAnswers and getAnswers pass the list itself. Here answer text is always compared in parsed
 * form from Answer.getText, and the find and count methods ignore case. The not-empty counts treat
 * progress answers as never answered and a rating of "0" as unanswered.
 */
package com.calrevia.smart.questions;

import com.calrevia.smart.util.Convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Question {

    private String  compositeId = "";
    private String  text        = "";
    private String extra        = "";
    private ArrayList<Answer> answers   = new ArrayList<>();

    public Question() {}

    /**
     * Each answer goes through the Answer copy constructor, so value changes on the copy do not
     * reach the source, though each answer's extra JSON is still shared.
     */
    public Question( Question aQuestion ) {
        compositeId = aQuestion.compositeId;
        text        = aQuestion.text;
        extra       = aQuestion.extra;
        for (int i = 0; i < aQuestion.answers.size(); i++) {
            answers.add( new Answer(aQuestion.answers.get(i)) );
        }
    }

    public Question( String aQuestionId, String aQuestionText, String aExtra, ArrayList<Answer> aAnswers ) {
        compositeId = aQuestionId;
        text        = aQuestionText;
        extra       = aExtra;
        for (int i = 0; i < aAnswers.size(); i++) {
            answers.add( new Answer(aAnswers.get(i)) );
        }
    }

    // composite key: "<prefix>_<text>"
    public void createCompositeId( String aPrefix ) {
        // Uses this question's text: prefix "survey" with text "Mood" gives "survey_Mood", the id
        // whose last piece getAnswersMap falls back on.
        compositeId = String.format( Locale.US, "%s_%s", aPrefix, text );
    }

    public String getCompositeId() {
        return compositeId;
    }

    public String getText() {
        return text;
    }

    public String getExtra() { return extra; }

    /**
     * Matches with case-sensitive equals on the parsed text and stops at the first match. Only the
     * value is copied, and false means no answer had that text.
     */
    public boolean setAnswerValue( Answer aAnswer ) {
        boolean found = false;
        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);
            if (aAnswer.getText().equals(answer.getText())) {
                answer.setValue(aAnswer.getValue());
                answers.set( i, answer );
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Keeps the caller's list without copying, unlike the constructors.
     */
    public void setAnswers( ArrayList<Answer> aAnswers ) {
        answers = aAnswers;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public HashMap<String,Answer> getAnswersMap() {
        HashMap<String,Answer> answersMap = new HashMap<>();
        for (Answer a : answers) {
            // Keys are parsed texts, so of two answers with equal text only the later stays in the
            // map. An empty-text answer is keyed by the part of the question id after its last
            // underscore, for example "Mood" for "survey_Mood". All empty-text answers share that
            // key, so only the last of them survives.
            if( !a.getText().isEmpty() ) {
                answersMap.put(a.getText(), a);
            }
            else {
                String[] tokens = compositeId.split("_");
                answersMap.put(tokens[tokens.length-1], a);
            }
        }
        return answersMap;
    }

    /**
     * Like the other find methods, this returns the first answer that matches ignoring case, or
     * null when none does.
     */
    public Answer findAnswerWithText( String aAnswerText ) {
        Answer answer = null;
        for (Answer a: answers) {
            if (a.getText().equalsIgnoreCase(aAnswerText)) {
                answer = a;
                break;
            }
        }
        return answer;
    }

    public Answer findAnswerWithType( String aAnswerType ) {
        Answer answer = null;
        for (Answer a: answers) {
            if (a.getType().equalsIgnoreCase(aAnswerType)) {
                answer = a;
                break;
            }
        }
        return answer;
    }

    public Answer findAnswerWithValue( String aAnswerValue ) {
        Answer answer = null;
        for (Answer a: answers) {
            if (a.getValue().equalsIgnoreCase(aAnswerValue)) {
                answer = a;
                break;
            }
        }
        return answer;
    }

    /**
     * Returns the first non-progress answer whose value, converted by Convert.StringToInt with
     * aAnswerValue as the fallback, differs from aAnswerValue, or null if there is none. Any
     * difference counts, so a value below aAnswerValue also qualifies.
     */
    public Answer findAnswerWithValueGreaterThan( int aAnswerValue ) {
        Answer answer = null;
        for (Answer a: answers) {
            if (a.getType().equalsIgnoreCase( "progress" )) continue;
            int intValue = Convert.StringToInt(a.getValue(), aAnswerValue);
            if (intValue != aAnswerValue) {
                answer = a;
                break;
            }
        }
        return answer;
    }

    /**
     * Progress answers are not excluded here, unlike in the not-empty counts.
     */
    public int getNbrOfAnswersWithValue( String aAnswerType, String aAnswerValue ) {
        int nbrOfAnswers = 0;
        for (Answer a: answers) {
            if (a.getType().equalsIgnoreCase(aAnswerType) && a.getValue().equalsIgnoreCase(aAnswerValue))
                nbrOfAnswers++;
        }
        return nbrOfAnswers;
    }

    /**
     * Answers with an empty value are skipped before conversion. aDefaultValue is the second argument
     * passed to Convert.StringToInt.
     */
    public int getNbrOfAnswersWithValueGreaterThan( String aAnswerType, int aAnswerValue, int aDefaultValue ) {
        int nbrOfAnswers = 0;
        for (Answer a: answers) {
            // Equal values are not counted; a converted value must be strictly greater than
            // aAnswerValue.
            if (!a.getType().equalsIgnoreCase(aAnswerType)) continue;
            if (!a.getValue().isEmpty()) {
                int intValue = Convert.StringToInt(a.getValue(), aDefaultValue);
                if (intValue > aAnswerValue) {
                    nbrOfAnswers++;
                }
            }
        }
        return nbrOfAnswers;
    }

    /**
     * aAnswerText is compared with each answer's parsed text. A rating answer counts only if its
     * value is not empty and not "0". Progress answers never count.
     */
    public int getNbrOfAnswersWithNotEmptyValue( String aAnswerText ) {
        int nbrOfAnswers = 0;
        for (Answer a: answers) {
            // Answers that are neither rating nor progress count with any non-empty value,
            // including "0".
            if (a.getType().equalsIgnoreCase("rating")) {
                if (a.getText().equalsIgnoreCase(aAnswerText) && !a.getValue().isEmpty() && !a.getValue().equals("0"))
                    nbrOfAnswers++;
            }
            else if (a.getType().equalsIgnoreCase("progress"))
                continue;
            else if (a.getText().equalsIgnoreCase(aAnswerText) && !a.getValue().isEmpty())
                nbrOfAnswers++;
        }
        return nbrOfAnswers;
    }

    /**
     * Applies the same rules without the text filter. Ratings "0" and "4", progress "50" and a
     * text answer "0" give 2, counting the "4" rating and the "0" text answer.
     */
    public int getNbrOfAnswersWithNotEmptyValue() {
        int nbrOfAnswers = 0;
        for (Answer a: answers) {
            if (a.getType().equalsIgnoreCase("rating")) {
                if (!a.getValue().isEmpty() && !a.getValue().equals("0"))
                    nbrOfAnswers++;
            }
            else if (a.getType().equalsIgnoreCase("progress"))
                continue;
            else if (!a.getValue().isEmpty())
                nbrOfAnswers++;
        }
        return nbrOfAnswers;
    }

    @Override
    public String toString() {
        String questionStr = "question: id=" + compositeId + ", text=" + text;
        for (Answer a: answers) {
            questionStr += ", " + a.toString();
        }
        return questionStr;
    }

}
