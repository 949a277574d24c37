/*
 * Shows an about screen with a banner ad and three tappable texts, each opening a credits dialog
 * for music, libraries or translations whose text is read from an HTML string resource. onCreate
 * applies the theme saved under "theme" in shared preferences before inflating the layout, then
 * sets up the toolbar and the three click listeners. Each open method builds, shows and then
 * restyles its dialog, keeping it in a field. onStop dismisses whichever of those fields has been
 * set, so the dialogs do not outlive the visible activity.
 */
package pl.quavelio.gentlealarmclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AboutActivity extends AppCompatActivity {

    private AlertDialog librariesInfoDialog;
    private AlertDialog musicInfoDialog;
    private AlertDialog translationsDialog;
    private AdView mAdView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set theme
        SharedPreferences sharedPref = getSharedPreferences("pl.quavelio.gentlealarmclock", Context.MODE_PRIVATE);
        // Theme index 0, which is also the default when nothing is saved, picks the standard
        // theme, 1 the dark one and 2 the bright one; any other value, for example 3 or -1, falls
        // through to the navy theme.
        int chosenTheme = sharedPref.getInt("theme", 0);
        if (chosenTheme == 0) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (chosenTheme == 1) {
            setTheme(R.style.DarkAppTheme_NoActionBar);
        } else if (chosenTheme == 2) {
            setTheme(R.style.BrightAppTheme_NoActionBar);
        } else {
            setTheme(R.style.NavyAppTheme_NoActionBar);
        }
        // setTheme has to run before setContentView, otherwise the layout is inflated with the
        // manifest theme instead of the saved one.
        setContentView(R.layout.activity_about);

        // Banner ad
        mAdView2 = (AdView) findViewById(R.id.ad_view2);
        // A new request is built and loading starts every time the activity is created; the view
        // is looked up by the ad_view2 id in activity_about.
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mAdView2.loadAd(adRequest2);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar must be installed with setSupportActionBar first: with the NoActionBar
        // themes chosen above there is no other action bar for getSupportActionBar to return.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //to hide app name and icon
        getSupportActionBar().setTitle(null);

        //get a reference to views
        TextView music = (TextView) findViewById(R.id.musicText);
        TextView libraries = (TextView) findViewById(R.id.librariesText);
        TextView translations = (TextView) findViewById(R.id.translationsText);

        //set listener
        music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMusicInfoDialog();
            }
        });

        //set listener
        libraries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLibrariesInfoDialog();
            }
        });


        //set listener
        translations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTranslationsDialog();
            }
        });

    }

    //                               ***MUSIC CREDITS DIALOG***
    public void openMusicInfoDialog() {
        // Builds a cancelable dialog whose message is the music credits string parsed as HTML, so
        // formatting and anchors in the resource are rendered rather than shown as tags.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.music_credits_title));
        builder.setCancelable(true);


        builder.setMessage(Html.fromHtml(getString(R.string.music_credits)))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Uses dismiss, while the other two dialogs use cancel; cancel also fires
                        // a cancel listener, but none is set on these dialogs.
                        dialogInterface.dismiss();
                    }
                });

        //show dialog
        musicInfoDialog = builder.create();
        // The dialog must be shown before its message view is looked up, because an AlertDialog
        // only builds its content when it is first shown.
        musicInfoDialog.show();

        //make message small and clickable
        TextView messageText = (TextView) musicInfoDialog.findViewById(android.R.id.message);
        // The dimension is read as whole pixels, so the unit passed must be COMPLEX_UNIT_PX; a
        // unit such as SP would scale the value a second time.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textViewSmallSize));
        // LinkMovementMethod makes the HTML anchors react to taps; without it they would be drawn
        // as links but would do nothing.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }


    //                               ***LIBRARIES CREDITS DIALOG***
    public void openLibrariesInfoDialog() {
        // Follows the same build, show, then restyle order as the music dialog. The field is
        // overwritten on every tap, so onStop only dismisses the latest instance.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.libraries_credits_title));

        //set message
        alertDialogBuilder.setMessage(Html.fromHtml(getString(R.string.library_credits_detail)))
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                    }
                });

        // create alert dialog
        librariesInfoDialog = alertDialogBuilder.create();

        // show the dialog
        librariesInfoDialog.show();

        //make message small and clickable
        TextView messageText = (TextView) librariesInfoDialog.findViewById(android.R.id.message);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textViewSmallSize));
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

    }


    //                               ***TRANSLATIONS CREDITS DIALOG***
    public void openTranslationsDialog() {
        // Same sequence again for the translations text. The message text is also made smaller and
        // its links made clickable only after show().
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.translations));

        //set message
        alertDialogBuilder.setMessage(Html.fromHtml(getString(R.string.translations_dialog_text)))
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                    }
                });

        // create alert dialog
        translationsDialog = alertDialogBuilder.create();

        // show the dialog
        translationsDialog.show();

        //make message small and clickable
        TextView messageText = (TextView) translationsDialog.findViewById(android.R.id.message);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textViewSmallSize));
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    //check if alert dialog is opened (dismiss if yes to prevent windows leak), and dismiss
    @Override
    protected void onStop() {

        // Each field stays null until its dialog has been opened once. After that it keeps the
        // last instance, and dismissing a dialog that is already closed has no effect.
        if (librariesInfoDialog != null) {
            librariesInfoDialog.dismiss();
        }
        if (musicInfoDialog != null) {
            musicInfoDialog.dismiss();
        }
        if (translationsDialog != null) {
            translationsDialog.dismiss();
        }
        // The dialogs are dismissed before the superclass call, so no dialog window is still
        // attached when the activity stops.
        super.onStop();
    }
}
