/*
 * Connects the native game to the device contacts. getAllContactEmails reads every contact, then
 * queries each contact's email rows. showContactPicker opens the system email picker and keeps the
 * native callback until contactsComplete gets the activity result. That result always goes back
 * through handleCallback, with a null email on cancel or on any error reading the picked row.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class Contacts
{
    /**
     * The native callback for the open picker; 0 when none is pending.
     */
    long _Callback;
    BaseActivity _Activity;

    public Contacts(BaseActivity activity)
    {
        this._Activity = activity;
    }

    public ArrayList<String> getAllContactEmails()
    {
        ArrayList<String> emails = new ArrayList<>();

        ContentResolver cr = this._Activity.getContentResolver();
        Cursor contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
            null, null, null, null);
        if (contactCursor.getCount() > 0)
        {
            while(contactCursor.moveToNext())
            {
                String contactId = contactCursor.getString(contactCursor.getColumnIndex(
                    ContactsContract.Contacts._ID));
                String[] selectionArgs = new String[]{contactId};
                // One extra query per contact selects that contact's email rows by CONTACT_ID;
                // each address is added, and rows with no address are skipped.
                Cursor emailCursor = cr.query( ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ?",
                    selectionArgs, null);
                while(emailCursor.moveToNext())
                {
                    String email = emailCursor.getString(emailCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Email.ADDRESS));
                    if(email != null)
                        emails.add(email);
                }
                emailCursor.close();
            }
        }
        contactCursor.close();

        return emails;
    }

    /**
     * Hands Game.contactPickerComplete to the activity's executeCallback rather than calling it
     * directly.
     */
    protected void handleCallback(final long callback, final String email)
    {
        this._Activity.executeCallback(new Runnable() {
            public void run()
            {
                Game.contactPickerComplete(callback, email);
            }
        });
    }

    public void showContactPicker(long callback)
    {
        this._Callback = callback;
        Intent contactPickerIntent = new Intent(
            Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        // The picker result returns to the activity with request code 1004.
        this._Activity.startActivityForResult(contactPickerIntent, 1004);
    }

    public void contactsComplete(int requestCode, int resultCode, Intent intent)
    {
        // The stored callback is read and zeroed first, so a second result cannot reach the same
        // callback.
        long callback = this._Callback;
        this._Callback = 0;
        if(resultCode != Activity.RESULT_OK)
        {
            handleCallback(callback, null);
        }
        else
        {
            Cursor cursor = null;
            String email = null;
            try
            {
                Uri result = intent.getData();
                cursor = _Activity.getContentResolver()
                    .query(result, null, null, null, null);
                if (cursor.moveToFirst())
                {
                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                    email = cursor.getString(column);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Placed in finally so the callback fires even when the query or column read
                // throws, carrying the email read so far, else null.
                if (cursor != null)
                    cursor.close();
                handleCallback(callback, email);
            }
        }
    }
}
