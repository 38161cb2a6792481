package com.norleren.ringtones.animalsringtones;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;

/**
 * Lets the user pick a contact and gives that contact the ringtone whose media URI this activity
 * was started with.
 */
public class ChooseContactActivity extends Activity {

    private static final int PICK_CONTACT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ContentValues values = new ContentValues(1);
            values.put(Contacts.CUSTOM_RINGTONE, getIntent().getDataString());
            getContentResolver().update(data.getData(), values, null, null);
        }
        finish();
    }
}
