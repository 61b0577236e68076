/*
 * Sets up the game's view and helpers in onCreate and then handles the launch intent. Anything
 * bound for the game is wrapped in a task and queued on the view instead of being called directly:
 * links, notification tags, keys and back presses. Permission requests are tracked by request code
 * in a map until their answer arrives. Activity results are routed by request code to the helper
 * that started them. Pause and resume reach the view, the game and the music in mirrored order,
 * and the music player's state is carried across recreation through the saved Bundle.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import io.torverel.commons.android.MM_IvoryNotificationsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity the native game calls back into: it owns the game view and the platform helpers,
 * routes activity results and permission answers to them, and forwards lifecycle, keys and launch
 * intents to the game.
 */
public class BaseActivity extends Activity
{
    /**
     * Callback for grantPermission: exactly one of its two methods runs per request, either at
     * once when the permission is already held or when the system's answer arrives.
     */
    public interface PermissionHandler
    {
        void permissionGranded();
        void permissionDenied(String permission);
    }

    /**
     * Created in onCreate and used by executeCallback, so handleIntent must not run before it is
     * set.
     */
    protected BaseView _View;
    protected InAppPurchase _InAppPurchase;
    protected Contacts _Contacts;
    protected PhotoPicker _PhotoPicker;
    protected Sharing _Sharing;
    protected MusicPlayer _MusicPlayer;
    protected VideoPlayer _VideoPlayer;
    protected WebViewManager _WebViewManager;
    protected GooglePlay _GooglePlay;

    /**
     * Handlers waiting for a system answer, keyed by the request code they were sent with; each
     * entry is removed when its answer is handled.
     */
    private final Map<Integer, PermissionHandler> _PermissionHandlers = new HashMap<>();
    /**
     * The last request code handed out; the first real request gets 1, and each later one the next
     * number.
     */
    private int _PermissionRequestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Game.setActivity(this);

        // The view goes in before any intent is handled, since queued game callbacks need it.
        this._View = new BaseView(this);
        setContentView(this._View);

        this._InAppPurchase = new InAppPurchase(this);
        this._InAppPurchase.connect();
        this._Contacts = new Contacts(this);
        this._PhotoPicker = new PhotoPicker(this);
        this._Sharing = new Sharing(this);
        // The saved Bundle lets the music player bring back the tracks it wrote in
        // onSaveInstanceState, so playing tracks resume at their times after recreation.
        this._MusicPlayer = new MusicPlayer(this, savedInstanceState);
        this._VideoPlayer = new VideoPlayer(this);
        this._WebViewManager = new WebViewManager(this);
        this._GooglePlay = new GooglePlay(this);

        // Runs last, once every field exists, so a launch link or notification tag finds the view
        // ready to queue it.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the latest one, not the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A "deeplink" extra from a tapped push notification is opened at once; a "tag" extra comes
     * from a tapped local notification, data from a link; both reach the game with its next frame.
     */
    private void handleIntent(final Intent intent)
    {
        if (intent == null)
            return;

        MM_IvoryNotificationsHelper.handleIvoryNotificationDeeplink(this, intent);
        if (intent.hasExtra("tag"))
        {
            final long tag = intent.getLongExtra("tag", 0);
            // The tag is read here on the main thread and only the final value is captured, so the
            // game receives e.g. 42 even if the intent changes later.
            executeCallback(() -> Game.onLocalNotification(tag));
        }

        final Uri data = intent.getData();
        if (data != null)
        {
            final String[] pathSegments = data.getPathSegments().toArray(new String[0]);
            executeCallback(() -> Game.onUrl(intent.getAction(), intent.getDataString(), pathSegments));
        }
    }

    /**
     * Runs the task on the GL thread before the game's next update.
     */
    public void executeCallback(Runnable runnable)
    {
        this._View.queueRunnable(runnable);
    }

    public void grantPermission(String permission, PermissionHandler handler)
    {
        // When the permission is already held the handler is called synchronously and no request
        // code is used up.
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
        {
            handler.permissionGranded();
            return;
        }

        // Pre-increment gives each pending request its own code, starting at 1.
        int requestCode = ++this._PermissionRequestCode;
        this._PermissionHandlers.put(requestCode, handler);
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Removing the entry means each handler is answered once; an unknown or repeated code
        // finds nothing and is ignored.
        PermissionHandler handler = this._PermissionHandlers.remove(requestCode);
        if (handler == null)
            return;

        // An empty grantResults array, which the platform sends when the request is interrupted,
        // counts as a denial; the denied permission is then null if permissions is empty too.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            handler.permissionGranded();
        else
            handler.permissionDenied(permissions.length > 0 ? permissions[0] : null);
    }

    /**
     * The id of the raw or drawable resource named by a file name; "intro.srt" names raw/intro.
     */
    public int getResourceId(String fileName)
    {
        // lastIndexOf strips only the final extension: "archive.tar.gz" gives "archive.tar", and a
        // name without a dot is used whole.
        int dot = fileName.lastIndexOf('.');
        String name = dot < 0 ? fileName : fileName.substring(0, dot);

        // getIdentifier returns 0 when nothing matches, so raw wins over drawable and 0 comes back
        // if neither exists.
        int id = getResources().getIdentifier(name, "raw", getPackageName());
        if (id == 0)
            id = getResources().getIdentifier(name, "drawable", getPackageName());
        return id;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code are dropped once the superclass has seen them. A
        // 9001 result goes to the Games helper, which retries sign-in.
        switch (requestCode)
        {
            case 1002:
                this._Sharing.sharingComplete(requestCode, resultCode, data);
                break;
            case 1003:
                this._PhotoPicker.photoPickerComplete(requestCode, resultCode, data);
                break;
            case 1004:
                this._Contacts.contactsComplete(requestCode, resultCode, data);
                break;
            case 9001:
                this._GooglePlay.activityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The game is suspended and the view paused before the music, and onResume runs the same
        // steps in reverse order.
        this._View.suspendGame();
        this._View.onPause();
        this._MusicPlayer.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this._View.onResume();
        this._View.resumeGame();
        this._MusicPlayer.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The music player adds its own state to the same Bundle that onCreate later passes back
        // to its constructor.
        this._MusicPlayer.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        // Helpers release their players and connections before the superclass finishes destroying
        // the activity.
        this._View.onDestroy();
        this._MusicPlayer.onDestroy();
        this._InAppPurchase.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Only a game event is queued; the superclass is not called, so the game decides what back
        // does.
        this._View.queueEvent(Game::onBackPressed);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event)
    {
        // The game event is queued first and the superclass still gets the key, so system handling
        // of the key goes on as usual.
        this._View.queueEvent(() -> Game.keyDown(keyCode));
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event)
    {
        // Because the key-up is queued before the superclass turns a back key into onBackPressed,
        // the game sees keyDown, then keyUp, then onBackPressed.
        this._View.queueEvent(() -> Game.keyUp(keyCode));
        return super.onKeyUp(keyCode, event);
    }
}
