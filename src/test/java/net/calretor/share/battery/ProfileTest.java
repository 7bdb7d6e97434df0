/*
 * Drives the profile editor, the share settings and the passcode screen with the real models,
 * checking the stored user and what the server returns afterwards. clickSettingWithConsent opens a
 * setting, accepts consent and returns the intent that the settings screen then starts.
 * galleryPhoto and pickPlain put a photo in the media store and answer the editor's pick request
 * with it. Activity results, including the gallery and crop replies, are delivered by hand through
 * receiveResult. Names that must be new on the server carry the random suffix n.
 */
package net.calretor.share.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.calretor.framework.util.ImageUtil;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.UserDao;
import net.calretor.share.battery.model.BatteryModel;
import net.calretor.share.battery.model.PostUser;
import net.calretor.share.battery.model.RequestUser;
import net.calretor.share.battery.model.UserModel;
import net.calretor.share.battery.view.PasscodeActivity;
import net.calretor.share.battery.view.UserEditActivity;
import net.calretor.share.battery.view.offline.BatteryActivity;
import net.calretor.share.battery.view.preference.SettingActivity;
import net.calretor.share.battery.view.preference.ShareSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The profile, the sharing choices and the passcode, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private BatteryApplication app;
    private final String n = UUID.randomUUID().toString().substring(0, 8);
    /**
     * galleryPhoto sets this file, and pickPlain and the crop step read it, so galleryPhoto has to
     * run first.
     */
    private File photo;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // see Idle
        app = (BatteryApplication) RuntimeEnvironment.getApplication();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks a setting, accepts the consent dialog and returns the screen it then opens. */
    private Intent clickSettingWithConsent(int key) throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Clicking a preference requires the screen that holds it.
        settings.findPreference(app.getString(key)).performClick(settings.getPreferenceScreen());
        assertEquals(app.getString(R.string.consent_summary), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The next screen starts only after the background work that follows consent.
        Idle.until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        return shadowOf(settings).getNextStartedActivity();
    }

    private UserDao serverUser(String name) throws Exception {
        UserDao probe = new UserDao();
        probe.setUserName(name);
        // The server is asked for the user that carries this name.
        return new UserModel(app).requestUserName(probe);
    }

    @Test
    public void editProfileFromSettingsUpdatesTheConsentedUser() throws Exception {
        Intent next = clickSettingWithConsent(R.string.ids_user_setting);
        UserDao created = new UserModel(app).selectUser(new UserDao());
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, next).setup().get();
        assertEquals(created.getUserId(), text(edit, R.id.txtUserName));
        assertEquals(View.GONE, edit.findViewById(R.id.llShareConfig).getVisibility());

        ((TextView) edit.findViewById(R.id.txtUserName)).setText(" Eve" + n + " ");
        ((TextView) edit.findViewById(R.id.etComment)).setText("hi");
        ((TextView) edit.findViewById(R.id.etDeviceNickname)).setText("phone");
        edit.findViewById(R.id.btnOk).performClick();

        assertEquals(app.getString(R.string.info_entry_user), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        UserDao stored = new UserModel(app).selectUser(new UserDao());
        assertEquals(created.getUserId(), stored.getUserId());
        assertEquals("Eve" + n, stored.getUserName());
        assertEquals("phone", stored.getModelNickName());
        assertEquals(created.getUserId(), serverUser("Eve" + n).getUserId());
    }

    @Test
    public void insertModeRefusesEmptyNameAndANameOnTheServerThenInserts() throws Exception {
        UserDao other = new UserDao();
        other.setUserId("x" + n);
        other.setUserName("Taken" + n);
        assertTrue(new PostUser(app).post(other));

        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        TextView name = edit.findViewById(R.id.txtUserName);
        assertEquals("", name.getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.llShareConfig).getVisibility());
        name.setText("   "); // empty: the name field is flashed and focused, nothing else
        edit.findViewById(R.id.btnOk).performClick();
        assertTrue(name.hasFocus());
        assertNotNull(name.getAnimation());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        name.setText("Taken" + n);
        edit.findViewById(R.id.btnOk).performClick();
        assertEquals(app.getString(R.string.duplication_user_name), shadowOf(latestDialog()).getMessage().toString());
        assertFalse(edit.isFinishing());
        assertTrue(new UserModel(app).isEmpty());

        name.setText("Free" + n);
        edit.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Free" + n, new UserModel(app).selectUser(new UserDao()).getUserId());
        assertEquals("Free" + n, serverUser("Free" + n).getUserId());
    }

    /** A photo in the gallery (Robolectric's media store); its file is written directly. */
    private Uri galleryPhoto() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The media store row gives a DATA path, and the icon bytes are then written to that path
        // as the photo.
        Uri media = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = app.getContentResolver().query(media, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
                InputStream in = app.getResources().openRawResource(R.drawable.default_user_icon)) {
            row.moveToFirst();
            photo = new File(row.getString(0));
            // The path's folders may not exist yet, and Files.copy needs them.
            photo.getParentFile().mkdirs();
            Files.copy(in, photo.toPath());
        }
        return media;
    }

    /** Taps the image, picks "pick a photo" and answers as the gallery does. */
    private void pickPlain(UserEditActivity edit, Uri media) throws Exception {
        edit.findViewById(R.id.imgProfile).performClick();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.show_gallery_type)),
                Arrays.asList(shadowOf(latestDialog()).getItems()));
        // Item 0 is the plain pick; item 1, used later, is pick and crop.
        shadowOf(latestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The resolver has no bytes for the media uri until the photo file is registered as its
        // stream.
        shadowOf(edit.getContentResolver()).registerInputStream(media, new FileInputStream(photo));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media));
        ImageView image = edit.findViewById(R.id.imgProfile);
        // A picture that no longer comes from the default resource shows that the picked image
        // replaced it.
        assertNotEquals(R.drawable.default_user_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the saved picture as the drawn screen does
    public void profileImageIsPickedOrCroppedPostedAndRemoved() throws Exception {
        UserDao me = new UserDao();
        me.setUserId("i" + n);
        me.setUserName("Ivy" + n);
        assertTrue(new UserModel(app).insertUser(me));
        String served = "http://app.example/attach/user/i" + n + "/attach_user_icon/profile.png";
        Uri media = galleryPhoto();
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        pickPlain(edit, media);

        // pick and crop: the cropper writes a 200x200 png to the file the app names
        edit.findViewById(R.id.imgProfile).performClick();
        shadowOf(latestDialog()).clickOnItem(1);
        Intent content = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        shadowOf(edit).receiveResult(content, Activity.RESULT_OK, new Intent().setData(media));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(200, crop.getIntExtra("outputX", 0));
        assertEquals("PNG", crop.getStringExtra("outputFormat"));
        File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        // This copy plays the part of the cropper writing its output. Files.copy throws if the
        // target already exists.
        Files.copy(photo.toPath(), cropped.toPath());
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());

        edit.findViewById(R.id.btnOk).performClick();
        assertEquals(cropped.getPath(), new UserModel(app).selectUser(new UserDao()).getProfileImage());
        // resizeFromUrl returns a bitmap only when a picture can be read from the served address.
        assertNotNull(ImageUtil.resizeFromUrl(served, 1, false));

        // opened again, the editor shows the saved picture; a new pick, then removed: the profile is saved without an image
        edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        ImageView saved = edit.findViewById(R.id.imgProfile);
        assertNotEquals(R.drawable.default_user_icon, shadowOf(saved.getDrawable()).getCreatedFromResId());
        // The width check shows that the shown picture is the decoded saved file.
        assertEquals(24, ((BitmapDrawable) saved.getDrawable()).getBitmap().getWidth());
        pickPlain(edit, media);
        edit.findViewById(R.id.btnRemoveImg).performClick();
        ImageView image = edit.findViewById(R.id.imgProfile);
        assertEquals(R.drawable.default_user_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        edit.findViewById(R.id.btnOk).performClick();
        assertEquals("", new UserModel(app).selectUser(new UserDao()).getProfileImage());
        assertNull(ImageUtil.resizeFromUrl(served, 1, false));
    }

    @Test
    public void shareChoicesFromTheProfileDecideThePostedColumns() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, BatteryActivity.class);
        // The activity manager gets a running task topped by BatteryActivity, as in OnlineTest.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        // The level rises on each pass, and the loop stops at the first change that stores a row.
        for (int level = 10; new BatteryModel(app).getLogCount() == 0; level++) // a logged row
            new BatteryController(app).changeBatteryInfo(
                    new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        edit.findViewById(R.id.btnShare).performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        PreferenceActivity share = Robolectric.buildActivity(ShareSettingActivity.class, next).setup().get();

        share.findPreference(app.getString(R.string.ids_share_log_item_all)).performClick(share.getPreferenceScreen());
        PreferenceGroup boxes = (PreferenceGroup) share.getPreferenceScreen().getPreference(0);
        assertEquals(10, boxes.getPreferenceCount());
        for (int i = 1; i < boxes.getPreferenceCount(); i++)
            assertTrue(((CheckBoxPreference) boxes.getPreference(i)).isChecked());
        assertTrue(postedColumns().containsAll(List.of(BatteryInfoDao.COL_FREE_MEMORY, BatteryInfoDao.COL_USE_GPS)));

        share.findPreference(app.getString(R.string.ids_share_log_item_gps)).performClick(share.getPreferenceScreen());
        assertTrue(postedColumns().contains(BatteryInfoDao.COL_FREE_MEMORY));
        assertFalse(postedColumns().contains(BatteryInfoDao.COL_USE_GPS));
    }

    private List<String> postedColumns() {
        BatteryInfoDao row = (BatteryInfoDao) new BatteryModel(app).selectAllOrder().get(0);
        // The names of the post pairs for the first stored row are split on the pairs' separator
        // string into a list of column names.
        return Arrays.asList(row.getNameValueMultiPair(app, row, new UserDao(), 0).getName().split("092opirwel303987"));
    }

    @Test
    public void passcodeIsFetchedOnceAfterConsentAndShown() throws Exception {
        Intent next = clickSettingWithConsent(R.string.ids_passcode_setting);
        assertEquals(PasscodeActivity.class.getName(), next.getComponent().getClassName());
        String passcode = PreferenceManager.getDefaultSharedPreferences(app).getString("passcode", "");
        String userId = new UserModel(app).selectUser(new UserDao()).getUserId();
        // The server returns the same passcode for the stored user id as the one kept in the
        // preferences.
        assertEquals(passcode, new RequestUser(app).getPassCode(userId));

        PasscodeActivity screen = Robolectric.buildActivity(PasscodeActivity.class, next).setup().get();
        assertEquals(passcode, text(screen, R.id.lblPasscode));
        assertEquals(app.getString(R.string.passcode_config_summary), text(screen, R.id.lblText));

        // kept: shown again without the network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the network gone, a fresh settings screen still starts the passcode screen
        // directly.
        PreferenceActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findPreference(app.getString(R.string.ids_passcode_setting)).performClick(settings.getPreferenceScreen());
        assertEquals(PasscodeActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
