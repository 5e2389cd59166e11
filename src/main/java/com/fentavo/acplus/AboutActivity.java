/*
 * Shows the about screen. It applies the current theme, fills the version label from the build's
 * version name, and wires three buttons to the shared Utils actions for favoriting, sharing and
 * sending feedback. It also finds a Google+ +1 button in onCreate but initializes it in onResume,
 * so its state is refreshed each time the screen returns to the foreground. The home arrow and the
 * back key both simply finish the activity.
 */
package com.fentavo.acplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;

public class AboutActivity extends Activity
{
    /**
     * Request code given to the +1 button; its result arrives in onActivityResult, which only logs
     * an OK result and does nothing on other results.
     */
    private static final int REQUEST_CODE_PLUS_ONE = 1000;

    private PlusOneButton mPlusOneButton;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Theme should be set before super.onCreate().
        super.setTheme( ThemeUtils.getCurrentThemeFactory( this )
                .getActivityTheme()
                .getThemeResId() );

        super.onCreate( savedInstanceState );

        setContentView( R.layout.app_about );

        getActionBar().setDisplayHomeAsUpEnabled( true );
        // The up arrow is shown without the app icon; tapping it arrives as android.R.id.home in
        // onOptionsItemSelected.
        getActionBar().setDisplayShowHomeEnabled( false );

        // Set Build Info
        TextView text = (TextView) findViewById( R.id.app_version );
        // The label is the localized prefix followed directly by the version name, with no
        // separator added here.
        String version = getString( R.string.app_build_version )
                + Utils.getVersionName( this );
        text.setText( version );

        // Set listeners
        Button button = (Button) findViewById( R.id.favorite_app );
        button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Utils.favoriteApp( AboutActivity.this );
            }
        } );

        button = (Button) findViewById( R.id.share_app );
        button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Utils.shareApp( AboutActivity.this );
            }
        } );

        button = (Button) findViewById( R.id.send_feedback );
        button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Utils.sendFeedback( AboutActivity.this );
            }
        } );

        // Find the Google+ "+1" button.
        mPlusOneButton = (PlusOneButton) findViewById( R.id.plus_one_button );

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if ( item.getItemId() == android.R.id.home )
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed()
    {
        // Finishes directly rather than using the default back handling, so back and the up arrow
        // behave the same.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( resultCode == Activity.RESULT_OK )
        {
            Log.v( "Get plus one status OK." );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refresh the state of the +1 button.
        mPlusOneButton.initialize( "https://market.android.com/details?id=com.fentavo.acplus", REQUEST_CODE_PLUS_ONE );
    }
}
