/*
 * Turns the answers to a set of questions about an irrigation into numeric fields and a comment.
 * Values come either from the full constructor or from setValuesFromAnswers. That method resets
 * the answer-derived fields to their no-answer defaults and then scans the stored questions. Each
 * question is recognised by the text of marker answers it contains, and two helpers read the
 * Bristol type and the bowel-opening count from the answers with value 1. The Display getters fold
 * the No and no-answer codes to 0.
 */
package com.calrevia.smart.events;

import com.calrevia.smart.Debug;
import com.calrevia.smart.questions.Answer;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.util.Convert;

import java.util.ArrayList;

public class EventRating {

    private final String CLASS_NAME = this.getClass().getName();

    /**
     * setValuesFromAnswers iterates this list, so it must not be null when that method runs; the
     * full constructor stores whatever list it is given.
     */
    private ArrayList<Question> questions = new ArrayList<>();

    // Satisfaction rating
    // If there is no answer for satisfactionRating the value will be 0
    private Integer satisfactionRating = 0;

    // Complete rating
    // If there is no answer for completeRating the value will be 0
    private Integer completeRating = 0;

    // Number of problems during irrigation
    // If there is no answer for numberOfProblemsDuringIrrigation the value will be -2;
    //    -1 -> answer No was selected
    //    otherwise -> answer Yes was selected, number of checked boxes and chosen options
    private Integer numberOfProblemsDuringIrrigation = -2;

    // Number of problems since last irrigation
    // If there is no answer for numberOfProblemsSinceLastIrrigation the value will be -2;
    //    -1 -> answer No was selected
    //    otherwise -> answer Yes was selected, number of checked boxes and chosen options
    private Integer numberOfProblemsSinceLastIrrigation = -2;

    // Number of comments
    // Number is [0-]
    // If there is no answer for numberOfComments the value will be 0;
    private Integer numberOfComments = 0;

    // Bristol index
    // If there is no answer for bristolIndex the value will be 0
    private Integer bristolIndex = 0;

    // Number of bowel opening
    // Number is [3,2,1,0,-1,-2]
    // If there is no answer for bowelOpenings the value will be -2;
    //    -1 -> answer No was selected
    private Integer bowelOpenings = -2;

    // Bristol index of latest bowel opening
    // If there is no answer for bristolIndexOfBowelOpening the value will be 0
    private Integer bristolIndexOfBowelOpening = 0;

    // Comment
    // String
    // If there is no answer for comment the value will be empty
    private String comment = "";

    // Problems copied
    private Integer problemsCopied = 0;

    public static final int ratingNotFound = -1;
    public static final int maxValue = 10;

    public static final int maxSatisfactionRatingDemo = 5;
    public static final int maxCompleteRatingDemo = 5;

    /**
     * Keeps the empty question list from the field, so setValuesFromAnswers on a new instance just
     * yields the defaults.
     */
    public EventRating() {
        satisfactionRating = 0;
        completeRating = 0;
        numberOfProblemsDuringIrrigation = -2;
        numberOfProblemsSinceLastIrrigation = -2;
        numberOfComments = 0;
        bristolIndex = 0;
        bowelOpenings = -2;
        bristolIndexOfBowelOpening = 0;
        comment = "";
        problemsCopied = 0;
    }//EventRating

    /**
     * The defaults set first are all overwritten below, so each field ends up exactly as passed,
     * nulls included.
     */
    public EventRating(final ArrayList<Question> questions,
                       final Integer satisfactionRating,
                       final Integer completeRating,
                       final Integer numberOfProblemsDuringIrrigation,
                       final Integer numberOfProblemsSinceLastIrrigation,
                       final Integer numberOfComments,
                       final Integer bristolIndex,
                       final Integer bowelOpenings,
                       final Integer bristolIndexOfBowelOpening,
                       final String comment,
                       final Integer problemsCopied) {
        this.satisfactionRating = 0;
        this.completeRating = 0;
        this.numberOfProblemsDuringIrrigation = -2;
        this.numberOfProblemsSinceLastIrrigation = -2;
        this.numberOfComments = 0;
        this.bristolIndex = 0;
        this.bowelOpenings = -2;
        this.bristolIndexOfBowelOpening = 0;
        this.comment = "";
        this.problemsCopied = 0;

        this.questions = questions;

        this.satisfactionRating = satisfactionRating;
        this.completeRating = completeRating;

        this.numberOfProblemsDuringIrrigation = numberOfProblemsDuringIrrigation;
        this.numberOfProblemsSinceLastIrrigation = numberOfProblemsSinceLastIrrigation;
        this.numberOfComments = numberOfComments;

        this.bristolIndex = bristolIndex;
        this.bowelOpenings = bowelOpenings;
        this.bristolIndexOfBowelOpening = bristolIndexOfBowelOpening;
        this.comment = comment;

        this.problemsCopied = problemsCopied;
    }//EventRating

    public ArrayList<Question> getQuestions() {
        return this.questions;
    }//getQuestions

    public Integer getSatisfactionRating() {
        return this.satisfactionRating;
    }//getSatisfactionRating

    public Integer getCompleteRating() {
        return this.completeRating;
    }//getCompleteRating

    public Integer getNumberOfProblemsDuringIrrigation() {
        return this.numberOfProblemsDuringIrrigation;
    }//getNumberOfProblemsDuringIrrigation

    /**
     * Only positive counts pass through: -2 (no answer), -1 (No) and 0 (Yes with nothing counted)
     * all show as 0. A null field would throw when unboxed.
     */
    public Integer getNumberOfProblemsDuringIrrigationDisplay() {
        int nbrOfProblems = this.numberOfProblemsDuringIrrigation;
        if (nbrOfProblems > 0) {
            return nbrOfProblems;
        } else { // -1, -2
            return 0;
        }//if
    }//getNumberOfProblemsDuringIrrigationDisplay

    /**
     * Package-private, so only code in this package can set this count directly.
     */
    void setNumberOfProblemsSinceLastIrrigation(Integer numberOfProblemsSinceLastIrrigation) {
        this.numberOfProblemsSinceLastIrrigation = numberOfProblemsSinceLastIrrigation;
    }//setNumberOfProblemSinceLastIrrigation

    public Integer getNumberOfProblemsSinceLastIrrigation() {
        return this.numberOfProblemsSinceLastIrrigation;
    }//getNumberOfProblemSinceLastIrrigation

    /**
     * Same folding as the during-irrigation display value.
     */
    public Integer getNumberOfProblemsSinceLastIrrigationDisplay() {
        int nbrOfProblems = this.numberOfProblemsSinceLastIrrigation;
        if (nbrOfProblems > 0) {
            return nbrOfProblems;
        } else { // -1, -2
            return 0;
        }//if
    }//getNumberOfProblemsSinceLastIrrigationDisplay

    public void setNumberOfComments(final Integer numberOfComments) {
        this.numberOfComments = numberOfComments;
    }//setNumberOfComments

    public Integer getNumberOfComments() {
        return this.numberOfComments;
    }//getNumberOfComments

    public Integer getBristolIndex() {
        return this.bristolIndex;
    }//getBristolIndex

    public Integer getBowelOpenings() {
        return this.bowelOpenings;
    }//getBowelOpenings

    public Integer getBristolIndexOfBowelOpenings() {
        return this.bristolIndexOfBowelOpening;
    }//getBristolIndexOfBowelOpenings

    public void setComment(final String comment) {
        this.comment = comment;
    }//setComment

    public String getComment() {
        return this.comment;
    }//getComment

    public void setProblemsCopied(final Integer problemsCopied) {
        this.problemsCopied = problemsCopied;
    }//setProblemsCopied

    public Integer getProblemsCopied() {
        return this.problemsCopied;
    }//getProblemsCopied

    @Override
    public String toString() {
        return toString(", ");
    }//toString

    public String toString(final String separator) {
        return "satisfactionRating=" + satisfactionRating + separator +
                "completeRating=" + completeRating + separator +
                "numberOfProblemsDuringIrrigation=" + numberOfProblemsDuringIrrigation + separator +
                "numberOfProblemsSinceLastIrrigation=" + numberOfProblemsSinceLastIrrigation + separator +
                "numberOfComments=" + numberOfComments + separator +
                "bristolIndex=" + bristolIndex + separator +
                "bowelOpenings=" + bowelOpenings + separator +
                "bristolIndexBowelOpenings=" + bristolIndexOfBowelOpening + separator +
                "comment=" + comment;
    }//toString

    /**
     * problemsCopied is not reset here, unlike the other fields, so it keeps its last value.
     */
    public void setValuesFromAnswers() {
        satisfactionRating = 0;
        completeRating = 0;
        numberOfProblemsDuringIrrigation = -2;
        numberOfProblemsSinceLastIrrigation = -2;
        numberOfComments = 0;
        bristolIndex = 0;
        bowelOpenings = -2;
        bristolIndexOfBowelOpening = 0;
        comment = "";

        // Questions are checked in order and a later match overwrites an earlier one, except
        // numberOfComments, which adds up over all questions.
        for (Question question : questions) {
            ArrayList<Answer> answers = question.getAnswers();

            Debug.Log(CLASS_NAME, "setValuesFromAnswers: question=" + question.getText());

            // Answers are found by their text, and the value string is converted with 0 as the
            // second argument to Convert.StringToInt.
            Answer answerSatisfactionRating = question.findAnswerWithText("satisfactionrating");
            if (answerSatisfactionRating != null) {
                satisfactionRating = Convert.StringToInt(answerSatisfactionRating.getValue(), 0);
                Debug.Log(CLASS_NAME, "setValuesFromAnswers: satisfactionRating=" + satisfactionRating);
            }//if
            Answer answerCompleteRating = question.findAnswerWithText("completeemptyingrating");
            if (answerCompleteRating != null) {
                completeRating = Convert.StringToInt(answerCompleteRating.getValue(), 0);
                Debug.Log(CLASS_NAME, "setValuesFromAnswers: completeRating=" + completeRating);
            }//if
            // A Yes with value "1" is checked before No. A Yes still gives 0 when no problem is
            // counted, which differs from -1 for No and from -2 when neither has value "1".
            if (question.findAnswerWithText("didyouencounteranyproblemsduringthisirrigation") != null) {
                Answer answer = question.findAnswerWithText("yes");
                if (answer != null && answer.getValue().equalsIgnoreCase("1")) {
                    // The count is the checkbox answers with value "1" plus the multichoice count
                    // returned by the helper.
                    int nbrOfAnswersFromCheckbox = question.getNbrOfAnswersWithValue("checkbox", "1");
                    int nbrOfAnswersFromMultiChoice = question.getNbrOfAnswersWithValueGreaterThan("multichoice", 0, 0);
                    numberOfProblemsDuringIrrigation = nbrOfAnswersFromCheckbox + nbrOfAnswersFromMultiChoice;
                } else if ((answer = question.findAnswerWithText("no")) != null && answer.getValue().equalsIgnoreCase("1")) {
                    numberOfProblemsDuringIrrigation = -1;
                }//if
                Debug.Log(CLASS_NAME, "setValuesFromAnswers: numberOfProblemsDuringIrrigation=" + numberOfProblemsDuringIrrigation);
            }//if
            if (question.findAnswerWithText("pleasemarktherelevantshapeofthefaecesduringtheirrigation") != null) {
                // Without the between-irrigations marker, the shape question belongs to this
                // irrigation and fills bristolIndex. With it, the Bristol type and the count
                // belong to the latest bowel opening.
                if (question.findAnswerWithText("haveyouopenedyourbowelbetweenirrigations") == null) {
                    bristolIndex = getBristolIndex(answers);
                    Debug.Log(CLASS_NAME, "setValuesFromAnswers: bristolIndex=" + bristolIndex);
                } else {
                    // A Yes with value "1" reads both the count and the Bristol type from the same
                    // answer list; No gives -1; otherwise the -2 and 0 defaults stay.
                    Answer answer = question.findAnswerWithText("yes");
                    if (answer != null && answer.getValue().equalsIgnoreCase("1")) {
                        bowelOpenings = getNbrOfBowelOpenings(answers);
                        bristolIndexOfBowelOpening = getBristolIndex(answers);
                        Debug.Log(CLASS_NAME, "setValuesFromAnswers: bowelOpenings=" + bowelOpenings);
                        Debug.Log(CLASS_NAME, "setValuesFromAnswers: bristolIndexOfBowelOpening=" + bristolIndexOfBowelOpening);
                    } else if ((answer = question.findAnswerWithText("no")) != null && answer.getValue().equalsIgnoreCase("1")) {
                        bowelOpenings = -1;
                    }//if
                }//if
            }//if
            // Same rules as the during-irrigation block, stored in
            // numberOfProblemsSinceLastIrrigation.
            if (question.findAnswerWithText("didyouencounteranyproblemssincelastirrigation") != null) {
                Answer answer = question.findAnswerWithText("yes");
                if (answer != null && answer.getValue().equalsIgnoreCase("1")) {
                    int nbrOfAnswersFromCheckbox = question.getNbrOfAnswersWithValue("checkbox", "1");
                    int nbrOfAnswersFromMultiChoice = question.getNbrOfAnswersWithValueGreaterThan("multichoice", 0, 0);
                    numberOfProblemsSinceLastIrrigation = nbrOfAnswersFromCheckbox + nbrOfAnswersFromMultiChoice;
                } else if ((answer = question.findAnswerWithText("no")) != null && answer.getValue().equalsIgnoreCase("1")) {
                    numberOfProblemsSinceLastIrrigation = -1;
                }//if
                Debug.Log(CLASS_NAME, "setValuesFromAnswers: numberOfProblemsSinceLastIrrigation=" + numberOfProblemsSinceLastIrrigation);
            }//if
            // The comment answer's value is stored as is; a later question with this marker
            // replaces it.
            if (question.findAnswerWithText("doyouhaveanycommenttoaddaboutthisirrigation") != null) {
                Answer answer = question.findAnswerWithText("comment");
                if (answer != null) {
                    comment = answer.getValue();
                    Debug.Log(CLASS_NAME, "setValuesFromAnswers: comment=" + comment);
                }//if
            }//if
            // Counts the comment answers with a non-empty value in every question, whether or not
            // the comment marker above is present.
            int nbrOfAnswers = question.getNbrOfAnswersWithNotEmptyValue("comment");
            numberOfComments = (numberOfComments + nbrOfAnswers);
            Debug.Log(CLASS_NAME, "setValuesFromAnswers: numberOfComments=" + numberOfComments);
        }//for
    }//setValuesFromAnswers

    /**
     * Returns the first decisive answer with value "1" among no, one, two and threeplus. A yes
     * with value "1" only sets 0 and scanning continues, so yes and two both set give 2. With
     * nothing set the result is -2.
     */
    private int getNbrOfBowelOpenings(final ArrayList<Answer> answers) {
        int numberOfBowelOpening = -2;

        for (Answer answer : answers) {
            // Only answers whose value is "1" are considered, and the value and text comparisons
            // ignore case.
            if (answer.getValue().equalsIgnoreCase("1")) {
                String answerText = answer.getText();
                if (answerText.equalsIgnoreCase("yes")) {
                    numberOfBowelOpening = 0;
                } else if (answerText.equalsIgnoreCase("no")) {
                    numberOfBowelOpening = -1;
                    break;
                } else if (answerText.equalsIgnoreCase("one")) {
                    numberOfBowelOpening = 1;
                    break;
                } else if (answerText.equalsIgnoreCase("two")) {
                    numberOfBowelOpening = 2;
                    break;
                } else if (answerText.equalsIgnoreCase("threeplus")) {
                    numberOfBowelOpening = 3;
                    break;
                }//if
            }//if
        }//for

        return numberOfBowelOpening;
    }//getNbrOfBowelOpenings

    /**
     * The last answer with value "1" whose text contains bristoltype decides, and the type is read
     * from its final character only, so bristoltype4 gives 4. With no such answer the result is 0.
     */
    private int getBristolIndex(final ArrayList<Answer> answers) {
        int bristolIndex = 0;

        for (Answer answer : answers) {
            String answerText = answer.getText();
            Debug.Log(CLASS_NAME, "getBristolIndex: answer text=" + answerText);
            if (answerText.contains("bristoltype")) {
                if (answer.getValue().equalsIgnoreCase("1")) {
                    int lastCharIndex = answerText.length() - 1;
                    String valueStr = answerText.substring(lastCharIndex);
                    bristolIndex = Convert.StringToInt(valueStr, 0);
                    Debug.Log(CLASS_NAME, "getBristolIndex: bristolIndex=" + valueStr + ", " + bristolIndex);
                }//if
            }//if
        }//for

        return bristolIndex;

    }//getBristolIndex

}//EventRating
