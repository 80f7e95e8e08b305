package com.calrevia.smart.bowel;

/**
 * One question of a bowel evaluation with its answer text, shown by a BowelDetailTableViewCell.
 */
public class BowelDetail
{
	private String question = "";
	private String answer = "";

	public BowelDetail( String question, String answer )
	{
		this.question = question;
		this.answer = answer;
	}

	public String getQuestion()
	{
		return( question );
	}

	public String getAnswer()
	{
		return( answer );
	}
}
