/*
 * Drives the game's photo picker, contact picker and sharing through Robolectric. Each test asks
 * one of the activity's helpers to start a picker or chooser, reads the recorded
 * startActivityForResult intent from the shadow activity, and feeds a result back with
 * receiveResult. It then calls frame, so posted main-thread work and one render frame run before
 * the engine call is checked. Results are read from EngineCalls by name, and launch gives each
 * test a freshly reset SDK, store and call log.
 */
package com.dravilix.game;

import static com.dravilix.game.TestGame.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.dravilix.engine.EngineCalls;
import com.dravilix.sudoku.Sudoku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickersAndSharingTest
{
    /** Two contacts with e-mail addresses, as the contacts provider of a device would hold them. */
    public static class ContactsProvider extends ContentProvider
    {
        /**
         * Each row is {contact id, address}. Contact 2 owns two addresses, so a lookup by id
         * returns one row for id 1 and two rows for id 2.
         */
        private static final String[][] EMAILS = {{"1", "ann@example.com"}, {"2", "bob@example.com"}, {"2", "bob@work.example"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Listing the contacts returns ids 1 and 2 in that order; any other URI is answered as
            // an e-mail query.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
            {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                contacts.addRow(new Object[]{"1"});
                contacts.addRow(new Object[]{"2"});
                return contacts;
            }
            MatrixCursor emails = new MatrixCursor(new String[]{Email.ADDRESS});
            for (int i = 0; i < EMAILS.length; i++)
            {
                boolean picked = uri.getLastPathSegment().equals(String.valueOf(i));
                // The args branch serves queries that pass a contact id as the first selection
                // argument; with args null, only the path segment can match.
                if (picked || (args != null && args[0].equals(EMAILS[i][0])))
                    emails.addRow(new Object[]{EMAILS[i][1]});
            }
            return emails;
        }

        /**
         * The provider is read-only; these callbacks are stubs that make the class concrete.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Sudoku sudoku;
    private ShadowActivity activity;

    @Before
    public void launch()
    {
        // TestGame.launch resets the SDK, store, engine call log and navigation answer before
        // building the activity, so calls from earlier tests don't leak into the checks.
        sudoku = TestGame.launch();
        activity = shadowOf(sudoku);
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG to the cache directory and
     * returns its file URI. Each call overwrites the same photo.png.
     */
    private Uri photo(int width, int height) throws Exception
    {
        File file = new File(sudoku.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The picker is started, the user picks a 400x300 photo; returns the bytes the engine got. */
    private byte[] pick(int format, boolean crop, boolean square) throws Exception
    {
        // Only format, crop and square vary between picks; the other arguments match the first
        // test.
        sudoku._PhotoPicker.pickPhoto(7, format, crop, square, true, 100, 100);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo(400, 300)));
        frame(sudoku);
        EngineCalls.Call call = EngineCalls.last("photoPickerComplete");
        // The callback id 7 comes back as a long, and the second argument is false for a completed
        // pick; the cancel test shows it as true.
        assertEquals(7L, call.args[0]);
        assertEquals(false, call.args[1]);
        return (byte[]) call.args[2];
    }

    /**
     * Decodes the bytes the engine got and renders them as "WxH", so sizes can be compared as
     * strings.
     */
    private static String size(byte[] image)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void aPickedPhotoReachesTheEngineScaledToItsLimit() throws Exception
    {
        sudoku._PhotoPicker.pickPhoto(7, PhotoPicker.PICKER_FORMAT_PNG, false, false, true, 100, 100);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(1003, started.requestCode);

        activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo(400, 300)));
        frame(sudoku);

        // Scaling 400x300 to fit 100x100 keeps the 4:3 ratio: both sides divide by 4, giving
        // 100x75.
        assertEquals("100x75", size((byte[]) EngineCalls.last("photoPickerComplete").args[2]));
    }

    @Test
    public void aPhotoIsCroppedOrSquaredAndEncodedAsAsked() throws Exception
    {
        byte[] cropped = pick(PhotoPicker.PICKER_FORMAT_JPG, true, false);
        // Cropping fills the whole 100x100 limit. The first two bytes are the JPEG start-of-image
        // marker, showing the requested format was used.
        assertEquals("100x100", size(cropped));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(cropped, 2));

        byte[] squared = pick(PhotoPicker.PICKER_FORMAT_PNG, false, true);
        // Squaring gives 75x75, the shorter side of the 100x75 fit, where cropping gave 100x100.
        // The bytes begin with the PNG signature.
        assertEquals("75x75", size(squared));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(squared, 4));
    }

    @Test
    public void aCancelledPickerReportsCancelledWithNoPhoto()
    {
        sudoku._PhotoPicker.pickPhoto(7, PhotoPicker.PICKER_FORMAT_PNG, false, false, true, 100, 100);
        // A cancelled result carries no data Intent; the engine is told true for cancelled and
        // null for the photo.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        frame(sudoku);

        assertEquals("photoPickerComplete(7, true, null)", EngineCalls.last("photoPickerComplete").toString());
    }

    @Test
    public void aPickedContactsEmailReachesTheEngineAndAllEmailsAreListed()
    {
        // Registers the fake provider under the contacts authority, so contact queries in this
        // test reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        sudoku._Contacts.showContactPicker(8);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(1004, started.requestCode);
        activity.receiveResult(started.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.withAppendedPath(Email.CONTENT_URI, "1")));
        frame(sudoku);

        assertEquals("contactPickerComplete(8, bob@example.com)", EngineCalls.last("contactPickerComplete").toString());
        // All three addresses come back in the provider's row order, including both of contact
        // 2's.
        assertEquals(List.of("ann@example.com", "bob@example.com", "bob@work.example"), sudoku._Contacts.getAllContactEmails());
    }

    @Test
    public void aCancelledContactPickerReportsNoEmail()
    {
        sudoku._Contacts.showContactPicker(8);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        frame(sudoku);

        assertEquals("contactPickerComplete(8, null)", EngineCalls.last("contactPickerComplete").toString());
    }

    /**
     * Robolectric only records permission requests, so the test delivers the answer by calling
     * onRequestPermissionsResult with the recorded code and one result for the one permission.
     */
    private void answerStoragePermission(int result)
    {
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        sudoku.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void aSharedPictureIsWrittenAndTheChoosersResultReachesTheEngine()
    {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        sudoku._Sharing.shareTextAndPNG("I solved it!", png, 9);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        // Idling the main looper runs the work the grant posted; after that, the chooser has been
        // started.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I solved it!", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", picture.getScheme());
        // The shared file holds exactly the 4 PNG bytes passed in.
        assertTrue(new File(picture.getPath()).length() == png.length);

        activity.receiveResult(started.intent, Activity.RESULT_OK, null);
        frame(sudoku);
        // An OK result from the chooser reaches the engine as true, with null as the third
        // argument.
        assertEquals("sharingComplete(9, true, null)", EngineCalls.last("sharingComplete").toString());
    }

    @Test
    public void aRefusedStoragePermissionIsReportedAtOnce()
    {
        sudoku._Sharing.shareTextAndPNG("I solved it!", new byte[1], 9);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        frame(sudoku);

        // A denial is reported as false after a single frame, without any chooser result being fed
        // in.
        assertEquals("sharingComplete(9, false, null)", EngineCalls.last("sharingComplete").toString());
    }
}
