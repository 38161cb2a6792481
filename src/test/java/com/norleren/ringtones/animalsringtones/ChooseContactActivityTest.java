/*
 * Runs ChooseContactActivity with a media URI as its data and checks that it opens the contacts
 * picker at once with ACTION_PICK on the contacts URI. The test then feeds the picker's result
 * back through the activity's shadow. An OK result must produce exactly one update, on the picked
 * contact, that sets CUSTOM_RINGTONE to the media URI's string. A cancelled result must write
 * nothing. Either way the activity finishes.
 */
package com.norleren.ringtones.animalsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/** The test plays the contacts picker's part by delivering its result. */
@RunWith(RobolectricTestRunner.class)
public class ChooseContactActivityTest {

    /**
     * The data URI the activity is started with; its string form is the value expected in
     * CUSTOM_RINGTONE.
     */
    private static final Uri RINGTONE = ContentUris.withAppendedId(
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 3);

    /**
     * The shadow records every update made through the resolver, so the tests can check its URI
     * and values.
     */
    private final ShadowContentResolver resolver = shadowOf(
            RuntimeEnvironment.getApplication().getContentResolver());

    /**
     * Builds the activity, checks the picker intent it started, delivers the given result and
     * checks that the activity finishes. Returns the activity for any further checks.
     */
    private Activity pick(int resultCode, Intent result) {
        Intent edit = new Intent(Intent.ACTION_EDIT, RINGTONE,
                RuntimeEnvironment.getApplication(), ChooseContactActivity.class)
                .putExtra("ringtoneName", "bat");
        Activity activity = Robolectric.buildActivity(ChooseContactActivity.class, edit).setup()
                .get();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(Contacts.CONTENT_URI, picker.getData());
        // Hands the result to onActivityResult as the answer to the picker request that was just
        // found.
        shadow.receiveResult(picker, resultCode, result);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void pickedContactGetsTheRingtone() {
        // The contact URI that a picker would return; the update must target exactly this URI.
        Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, 42);
        pick(Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(1, resolver.getUpdateStatements().size());
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(contact, update.getUri());
        assertEquals(RINGTONE.toString(),
                update.getContentValues().getAsString(Contacts.CUSTOM_RINGTONE));
    }

    @Test
    public void cancelledPickWritesNothing() {
        // The result intent is null, and the test still passes because the activity reads the
        // result's data only on RESULT_OK.
        pick(Activity.RESULT_CANCELED, null);
        assertTrue(resolver.getUpdateStatements().isEmpty());
    }
}
