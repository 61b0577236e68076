/*
 * Robolectric tests of local and push notifications and of the support mail. An alarm broadcast
 * posts a local notification whose tap relaunches the game with its tag. Push payloads are posted
 * through MM_IvoryNotificationsHelper, which parses them and opens a tapped deeplink. The support
 * mail, sent from a background task, is caught as the chooser it starts, and its addresses,
 * subject, body and attached metadata file are checked.
 */
package com.dravilix.game;

import static com.dravilix.game.TestGame.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.dravilix.engine.EngineCalls;
import com.dravilix.sudoku.R;
import com.dravilix.sudoku.Sudoku;
import com.dravilix.sudoku.SupportContactHandler;
import com.torverel.ivorysdk.core.Ivory_Java;

import io.torverel.commons.android.MM_IvoryNotificationsHelper;
import io.torverel.commons.android.MM_IvoryNotificationsHelper.MM_IvoryNotificationData;
import io.torverel.commons.android.MM_SupportHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAndSupportTest
{
    /**
     * The address the support mails are expected to go to.
     */
    private static final String SUPPORT = "support@puzzle-app.example";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent tapOf(Notification notification)
    {
        // A notification's tap may hold several intents; the last one is taken as what the
        // launched activity receives.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void anAlarmPostsANotificationWhoseTapRelaunchesTheGameWithItsTag()
    {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class)
            .putExtra("message", "Your daily puzzle is ready").putExtra("title", "Sudoku").putExtra("tag", 42L)
            .putExtra("packageName", app.getPackageName()).putExtra("className", Sudoku.class.getName()));
        // Idling the main looper lets the receiver post the notification.
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your daily puzzle is ready", shadowOf(posted).getContentText());
        assertEquals("AlarmNotificationChannel", posted.getChannelId());
        assertEquals(R.mipmap.ic_launcher, posted.getSmallIcon().getResId());

        // Launching with the tap's intent brings tag 42 to the game through the activity's intent
        // handling.
        Sudoku relaunched = TestGame.start(tapOf(posted)).get();
        frame(relaunched);
        assertEquals("onLocalNotification(42)", EngineCalls.last("onLocalNotification").toString());
    }

    private static String payload(String deeplink)
    {
        // The "info" field is a string holding escaped JSON, with the notification's title, body
        // and click action and a data object with the deeplink.
        return "{\"info\":\"{\\\"notification\\\":{\\\"title\\\":\\\"Daily\\\",\\\"body\\\":\\\"New puzzle\\\","
            + "\\\"click_action\\\":\\\"OPEN\\\"},\\\"data\\\":{\\\"deeplink\\\":\\\"" + deeplink + "\\\"}}\"}";
    }

    private void show(String deeplink, int id)
    {
        // The notification id lets each test post several notifications and fetch them one by one.
        MM_IvoryNotificationsHelper.showIvoryNotificationMessage(app, payload(deeplink), R.mipmap.ic_launcher,
            Color.BLUE, new Intent(app, Sudoku.class), id);
    }

    @Test
    public void aPushNotificationIsPostedWithItsClickActionAndDeeplink()
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        show("sudoku://daily/1", 1);

        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Daily", shadowOf(posted).getContentTitle());
        // Push notifications use a channel named from the package, not the alarm channel.
        assertEquals(app.getPackageName() + ".notification.channel.general", posted.getChannelId());
        assertEquals("OPEN", tapOf(posted).getStringExtra("click_action"));
        assertEquals("sudoku://daily/1", tapOf(posted).getStringExtra("deeplink"));
    }

    @Test
    public void eachNotificationTapsThroughToItsOwnDeeplink()
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        show("sudoku://daily/1", 1);
        show("sudoku://daily/2", 2);

        // Each id keeps its own tap intent, so the second notification doesn't overwrite the first
        // one's deeplink.
        assertEquals("sudoku://daily/1", tapOf(shadowOf(notifications).getNotification(1)).getStringExtra("deeplink"));
        assertEquals("sudoku://daily/2", tapOf(shadowOf(notifications).getNotification(2)).getStringExtra("deeplink"));
    }

    @Test
    public void withoutTheNotificationPermissionNothingIsPosted()
    {
        // Without the POST_NOTIFICATIONS grant the helper posts nothing.
        show("sudoku://daily/1", 1);

        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void payloadsLackingPartsGiveWhatTheyHold()
    {
        // A payload with only a title gives null for the other three fields; cut-off JSON or a
        // payload without the "info" wrapper gives null.
        assertEquals(new MM_IvoryNotificationData("Hi", null, null, null),
            MM_IvoryNotificationsHelper.parseIvoryNotificationData("{\"info\":\"{\\\"notification\\\":{\\\"title\\\":\\\"Hi\\\"}}\"}"));
        assertNull(MM_IvoryNotificationsHelper.parseIvoryNotificationData("{\"info\":"));
        assertNull(MM_IvoryNotificationsHelper.parseIvoryNotificationData("{\"notification\":{\"title\":\"Hi\"}}"));
    }

    @Test
    public void aTappedPushNotificationOpensItsDeeplinkOnceAndAnIgnoredSchemeNever()
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        show("sudoku://daily/1", 1);
        ActivityController<Sudoku> game = TestGame.start(tapOf(shadowOf(notifications).getNotification(1)));
        Sudoku sudoku = game.get();
        // Launching from the tap opens the deeplink as an ACTION_VIEW intent.
        Intent opened = shadowOf(sudoku).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("sudoku://daily/1"), opened.getData());

        // Delivering the same intent again opens nothing, and a deeplink with a scheme the helper
        // ignores is never opened.
        game.newIntent(sudoku.getIntent());
        game.newIntent(new Intent().putExtra("deeplink", "trumpet://offer"));
        assertNull(shadowOf(sudoku).getNextStartedActivity());
    }

    /** The mail the support helper opens, once its background work has posted the chooser. */
    private static Intent nextMail(Context context) throws InterruptedException
    {
        // Polls up to 100 times with 20 ms sleeps, about two seconds, because the mail is built in
        // the background and posted to the main looper.
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (chooser != null)
                return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Thread.sleep(20);
        }
        throw new AssertionError("No mail was opened");
    }

    private static String read(Context context, Uri uri) throws Exception
    {
        // The attachment is read through the content resolver, as a mail app would read it.
        try (InputStream in = context.getContentResolver().openInputStream(uri))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theSupportEventMailsSupportWithTheMetadataAttachedEveryTime() throws Exception
    {
        Sudoku sudoku = TestGame.launch();
        Ivory_Java.Instance.Events.Emit("App_ContactSupport");

        Intent mail = nextMail(sudoku);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{SUPPORT}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sudoku Support Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.7.0.RC-GP-Free(35)\nIAP: No\n"));
        List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The single attachment is the metadata file served under the MM_FileProvider authority,
        // the package name plus ".mm_fileprovider".
        assertEquals(List.of(Uri.parse("content://com.banananadco.sudoku.mm_fileprovider/files/Metadata.txt")), attachments);
        assertTrue(read(sudoku, attachments.get(0)).contains("Maple Media ID: " + Ivory_Java.Instance.UserProfile.GetUserId()));

        // After a restore finds a purchase, the next mail's body names the product instead of
        // "No".
        PlayStore.addPurchase("com.sudoku.removeads");
        sudoku._InAppPurchase.restorePurchases(1);
        shadowOf(Looper.getMainLooper()).idle();
        Ivory_Java.Instance.Events.Emit("App_ContactSupport");
        assertTrue(nextMail(sudoku).getStringExtra(Intent.EXTRA_TEXT).contains("IAP: com.sudoku.removeads\n"));
    }

    @Test
    public void onlyTheLiveGameMailsSupportOnceTheGameIsLaunchedAgain() throws Exception
    {
        TestGame.start().pause().stop().destroy();
        // The first game is destroyed before a second one is built; one emitted event must yield
        // exactly one mail.
        Sudoku sudoku = Robolectric.buildActivity(Sudoku.class).setup().get();
        Ivory_Java.Instance.Events.Emit("App_ContactSupport");

        nextMail(sudoku);
        // Waiting and idling again confirms that no second mail comes from the destroyed game.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signedInBundleSubscribersMailPrioritySupport() throws Exception
    {
        // With both bundle flags true the mail goes to the priority address with the priority
        // subject.
        MM_SupportHelper.contactSupport(app, SUPPORT, new MM_SupportHelper.MM_SupportMetadata("Sudoku", null, null, null),
            new MM_SupportHelper.MM_SupportAppBundlesMetadata(true, true));

        Intent mail = nextMail(app);
        assertArrayEquals(new String[]{"prioritysupport@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sudoku Priority Support Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theOlderSupportPathMailsTheDeviceAndPurchaseDetails()
    {
        Sudoku sudoku = TestGame.launch();
        SupportContactHandler.contactSupport(sudoku, sudoku._InAppPurchase);

        // This path starts its chooser synchronously, so no polling is needed.
        Intent mail = shadowOf(sudoku).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{SUPPORT}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.7.0.RC-GP-Free(35)\nAds disabled: NO"));
    }
}
