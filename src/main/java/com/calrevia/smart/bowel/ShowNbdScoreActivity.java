/*
 * Shows the result of an NBD questionnaire. The current score and previous score arrive as intent
 * extras; the screen shows both numbers plus a face comparing them, and a button closes the screen
 * with a result code chosen by the bowel evaluation type setting. All of the work happens in
 * onCreate, and both button paths end through the private finish overload, which sets the result
 * before closing.
 */
package com.calrevia.smart.bowel;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.settings.SettingsManager;

public class ShowNbdScoreActivity extends SmartActivity
{
	private SettingsManager sm = null;
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
	{
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_show_nbd_score );


        // Bundle.getInt returns 0 for a missing key. An intent with no extras at all would make
        // extras null and throw here.
        Bundle extras = getIntent().getExtras();
        Integer previousScore = extras.getInt( "previousScore" );
        Integer currentScore = extras.getInt( "currentScore" );
        getActionBar().hide();
        
        TextView textView = (TextView)findViewById( R.id.activity_show_nbd_score_nbd_score_textView );
        textView.setText( currentScore.toString() );
        
        textView = (TextView)findViewById( R.id.activity_show_nbd_score_previous_score_textView );
        // A previous score of -1 hides the previous-score text entirely.
        if( previousScore == BowelManager.ScoreUnknown )
		{
			textView.setVisibility( View.INVISIBLE );
		}
		else
		{
            textView.setText( previousScore.toString() );
		}
        
        textView = (TextView)findViewById( R.id.activity_show_nbd_score_current_score_textView );
        textView.setText( currentScore.toString() );
        
        ImageView imageView = (ImageView)findViewById( R.id.activity_show_nbd_score_face_imageView );
        // Values below 1 hide the face, which covers both -1 and the 0 returned for a missing
        // extra. A lower score counts as better: previous 10 and current 7 shows the happy face, 7
        // then 10 shows the sad face, and equal scores show the meh face.
        if( previousScore < 1 )
        {
        	// We don't have the data for a previous NBD score.
        	imageView.setVisibility( View.INVISIBLE );
        }
        else
        {
        	if( previousScore > currentScore )
        	{
            	imageView.setImageResource( R.drawable.happy_face );
        	}
        	else if( previousScore < currentScore )
        	{
            	imageView.setImageResource( R.drawable.sad_face );
        	}
        	else
        	{
            	imageView.setImageResource( R.drawable.meh_face );
        	}
        }

        sm = SettingsManager.getInstance( getBaseContext() );
        
        Button button = (Button)findViewById( R.id.activity_show_nbd_score_continue_button );
        // With the full evaluation type, the button keeps its label and returns RESULT_OK so the
        // caller can continue. Otherwise it is relabeled Close and returns RESULT_CANCELED.
        if( sm.useBowelEvaluationTypeFull() )
        {
            button.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    finish( RESULT_OK, new Intent() );
                }
            } );
        }
        else
        {
        	button.setText( R.string.close );
            button.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                	finish( RESULT_CANCELED, new Intent() );
                }
            } );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        getMenuInflater().inflate( R.menu.show_nbd_score, menu );
        
        return( true );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        return( super.onOptionsItemSelected( item ) );
    }

    /**
     * Sets the result before calling finish, so the caller receives the chosen code.
     */
    private void finish( int resultCode, Intent intent )
    {
        setResult( resultCode, intent );
        finish();
    }
}
