/*
 * Tests what happens when the app starts from the launcher and the user presses one of the buttons
 * on the terms dialog shown over the sticker library. Both tests go through pressTerms, which
 * launches through the AppDriver rule, finds the dialog fragment by its tag and clicks the chosen
 * button. Agreeing is checked through the empty-library layout, the title, the stored agreement
 * and the fragment being gone. Declining is checked through the library finishing and no activity
 * remaining current.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher opens the sticker library behind the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppDriver mDriver = new AppDriver();

    /**
     * which is a DialogInterface button constant. The cast means the terms fragment must hold an
     * AlertDialog, or getButton cannot be reached.
     */
    private Activity pressTerms(int which) {
        Activity library = mDriver.launch();
        assertTrue(library instanceof StickerSelectorActivity);
        DialogFragment terms = (DialogFragment) library.getFragmentManager()
                .findFragmentByTag("TermsAndConditionsConfirm");
        ((AlertDialog) terms.getDialog()).getButton(which).performClick();
        mDriver.idle();
        return library;
    }

    @Test
    public void agreeingOpensTheEmptyLibrary() {
        Activity library = pressTerms(DialogInterface.BUTTON_POSITIVE);
        mDriver.answerPermissionRequests(true);

        assertEquals(library, mDriver.current());
        assertTrue(library.findViewById(R.id.no_stickers_layout_port).isShown());
        assertEquals(library.getString(R.string.sticker_library_title), library.getActionBar().getTitle());
        assertTrue(StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(library));
        assertEquals(null, library.getFragmentManager().findFragmentByTag("TermsAndConditionsConfirm"));
    }

    @Test
    public void noThanksClosesTheLibrary() {
        Activity library = pressTerms(DialogInterface.BUTTON_NEGATIVE);
        mDriver.followStarts();

        assertTrue(library.isFinishing());
        assertEquals(null, mDriver.current());
    }
}
