/*
 * Holds one bowel evaluation: a timestamp, counts of completed questions in two question sets, a
 * summed score, a description and a first-evaluation flag. Each constructor sets compositeId once
 * from the string form of the date, and later setDate calls leave compositeId unchanged.
 * BowelManager builds instances from stored rows through the full constructor and turns them back
 * into column values through the getters. The score is either loaded through the constructor or
 * rebuilt by calculateScore, and getScore returns whichever happened last.
 */
package com.calrevia.smart.bowel;

import com.calrevia.smart.Debug;
import com.calrevia.smart.questions.Answer;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.util.Convert;
import com.calrevia.smart.util.Date;

import java.util.ArrayList;

public class BowelEvaluation
{
	/**
	 * Used only as the tag for debug log output.
	 */
	private final String CLASS_NAME = this.getClass().getName();

	private String compositeId = "";
    private Integer id = 0;
    private Long date = 0L;
    private Integer nbdQuestionsCompleted = 0;
	private Integer irrigationQuestionsCompleted = 0;
	private Integer score = 0;
	private String description = "";
	private Integer isFirst = 0;
    /**
     * A fresh evaluation is stamped with the current time from Date.now, and compositeId is that
     * same value as text; for example, a date of 42 gives "42".
     */
    public BowelEvaluation()
    {
    	date    = Date.now();
    	compositeId = date.toString();
    }

    /**
     * Calls toString on date, so a null date throws NullPointerException here.
     */
    public BowelEvaluation( Integer id, 
    		Long    date, 
    		Integer nbdQuestionsCompleted,
    		Integer irrigationQuestionsCompleted,
    		Integer score,
    		String  descr,
    		Integer isFirst )
    {
        this.id     = id;
        this.date   = date;
        compositeId = date.toString(); 
		this.nbdQuestionsCompleted = nbdQuestionsCompleted;
		this.irrigationQuestionsCompleted = irrigationQuestionsCompleted;
		this.score = score;
		this.description = descr;
		this.isFirst = isFirst;
    }

    public String getCompositeId()
    {
    	return( this.compositeId );
    }
    
    public void setId( Integer id )
    {
    	this.id = id;
    }
    
    public Integer getId()
    {
    	return( this.id );
    }
    
    /**
     * Only the date changes; compositeId keeps the value set at construction.
     */
    public void setDate( Long date )
    {
    	this.date = date;
    }
    
    public Long getDate()
    {
    	return( this.date );
    }
    
    public void setNbdQuestionsCompleted( Integer nbdQuestionsCompleted )
    {
    	this.nbdQuestionsCompleted = nbdQuestionsCompleted;
    }
    
    public Integer getNbdQuestionsCompleted()
    {
    	return( this.nbdQuestionsCompleted );
    }
    
    public void setIrrigationQuestionsCompleted( Integer irrigationQuestionsCompleted )
    {
    	this.irrigationQuestionsCompleted = irrigationQuestionsCompleted;
    }
    
    public Integer getIrrigationQuestionsCompleted()
    {
    	return( this.irrigationQuestionsCompleted );
    }

    /**
     * Resets score to zero, then walks every answer of every question. It adds an answer's score
     * string, parsed with 0 passed as the fallback, only when that string is non-empty and the
     * answer's value is "1", ignoring case. For example, selected answers scored "3" and "" plus
     * an unselected answer scored "5" give 3. The total is stored in the field as well as
     * returned.
     */
    public Integer calculateScore( ArrayList<Question> questions )
    {
    	score = Integer.valueOf(0);
    	Debug.Log( CLASS_NAME, "calculateScore: questions.size=" + questions.size() );
		for( Question question : questions )
        {
    		Debug.Log( CLASS_NAME, "calculateScore: question=" + question.getText() );
			for( Answer answer : question.getAnswers() )
            {
				String tmpScoreStr = answer.getScore();
				Debug.Log( CLASS_NAME, "calculateScore: answer, text=" + answer.getText() + ", value=" + answer.getValue() + ", score=" + tmpScoreStr );
                // A null score string would throw NullPointerException here, since isEmpty is
                // called on it directly.
                if( !tmpScoreStr.isEmpty() )
                {
					if( answer.getValue().equalsIgnoreCase( "1" ) )
                    {
                    	Integer tmpScore = Convert.StringToInt( tmpScoreStr, 0 );
                        score += tmpScore;
                        Debug.Log( CLASS_NAME, "calculateScore: tmpScore=" + tmpScore + ", score=" + score );
                    }
                }
            }
        }
		Debug.Log( CLASS_NAME, "calculateScore: score=" + score );
		return( score );
    }
    
    public Integer getScore()
    {
    	return( score );
    }
    
    public void setDescription( String descr )
    {
    	description = descr;
    }
    
    public String getDescription()
    {
    	return( description );
    }
    
    public void setIsFirst( Integer isFirst )
    {
    	this.isFirst = isFirst;
    }
    
    public Integer getIsFirst()
    {
    	return( isFirst );
    }
}
