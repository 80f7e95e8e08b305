/*
 * Read-only snapshot of an evaluation's date, question counts and score. It keeps a
 * SettingsManager so that getShowScore can decide from the user's diagnosis setting whether the
 * score should be displayed.
 */
package com.calrevia.smart.bowel;

import com.calrevia.smart.settings.SettingsManager;

public class BowelSummary
{
    private Integer id = 0;
    private Long date = 0L;
    private Integer nbdQuestionsCompleted = 0;
    private Integer irrigationQuestionsCompleted = 0;
    private Integer score = 0;
    private SettingsManager sm = null;
    
    public BowelSummary( Integer id, 
	    		Long    date, 
	    		Integer nbdQuestionsCompleted, 
	    		Integer irrigationQuestionsCompleted, 
	    		Integer score,
	    		SettingsManager sm )
	{
	    this.id     = id;
	    this.date   = date;
	    this.nbdQuestionsCompleted = nbdQuestionsCompleted;
	    this.irrigationQuestionsCompleted = irrigationQuestionsCompleted;
	    this.score = score;
	    this.sm = sm;
	}
	
	public Integer getId()
	{
		return( id );
	}
	
	public Long getDate()
	{
		return( date );
	}
	
	public Integer getNbdQuestionsCompleted()
	{
		return( nbdQuestionsCompleted );
	}
	
	public Integer getIrrigationQuestionsCompleted()
	{
		return( irrigationQuestionsCompleted );
	}
	
	public Integer getScore()
	{
		return( score );
	}

	public SettingsManager getSettingsManager()
	{
		return( sm );
	}

	/**
	 * Returns true only for the exact value "diagnosis_ms" or any value beginning with
	 * "diagnosis_sci". A null setting value would throw NullPointerException.
	 */
	public boolean getShowScore()
	{
		String diagnosis = sm.getSettingValueText( "diagnosis" );
	    // the score is only shown for MS or SCI diagnoses
	    if( diagnosis.equals( "diagnosis_ms" ) ||
	        diagnosis.startsWith( "diagnosis_sci" ) )
	    {
	        return( true );
	    }
	    return( false );
	}
}
