package com.calrevia.smart.bowel;

import com.calrevia.smart.settings.SettingsManager;

public class BowelSummary
{
    private Integer id = 0;
    private Long date = 0L;
    private Integer nbdQuestionsCompleted = 0;
    private Integer irrgationQuestionsCompleted = 0;
    private Integer score = 0;
    private SettingsManager sm = null;
    
    public BowelSummary( Integer id, 
	    		Long    date, 
	    		Integer nbdQuestionsCompleted, 
	    		Integer irrgationQuestionsCompleted, 
	    		Integer score,
	    		SettingsManager sm )
	{
	    this.id     = id;
	    this.date   = date;
	    this.nbdQuestionsCompleted = nbdQuestionsCompleted;
	    this.irrgationQuestionsCompleted = irrgationQuestionsCompleted;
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
	
	public Integer getIrrgationQuestionsCompleted()
	{
		return( irrgationQuestionsCompleted );
	}
	
	public Integer getScore()
	{
		return( score );
	}

	public SettingsManager getSettingsManager()
	{
		return( sm );
	}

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
