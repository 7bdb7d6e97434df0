/*
 * Edits the single local user profile: name, memo, device nickname and profile image. On creation
 * the form is filled from any stored user, which switches the page into update mode; otherwise it
 * stays in insert mode and shows the share settings block. The picture comes from a gallery pick
 * or from a get-content pick followed by a system crop into a file, and `onActivityResult` and
 * `saveImage` share `mFile` and `_profileImgPath` to tell which source produced it. The OK button
 * copies the form into a `UserDao`, inserts or updates it through `UserModel`, and finishes with
 * `RESULT_OK` only on success.
 */
package net.calretor.share.battery.view;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.calretor.framework.util.StringUtil;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.UserDao;
import net.calretor.share.battery.model.UserModel;
import net.calretor.share.battery.view.preference.ShareSettingActivity;

public class UserEditActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Request codes for the three activity results; they must stay distinct because
     * `onActivityResult` branches on them alone.
     */
    private static int REQUEST_GALLEY = 1;
    private static int REQUEST_GALLEY_CROP = 2;
    private static int REQUEST_CROP_RESULT = 3;
    Button btnOk = null;
    Button btnCancel = null;
    BootstrapButton btnRemoveImg = null;
    Button btnShareSetting = null;

    EditText txtUserName = null;

    UserDao _currentUser = null;
    ImageView imgProfile;
    EditText etDeviceNickname;
    EditText etComment;

    CheckBox cbBacklight = null;
    CheckBox cbWifi = null;
    CheckBox cb3g = null;
    CheckBox cbBt = null;
    CheckBox cbGps = null;
    CheckBox cbFreeMemory = null;
    CheckBox cbAppNameList = null;

    /**
     * Starts as insert and becomes update only when `loadUser` finds a stored user; both `onClick`
     * and the share-block visibility read it.
     */
    int page_mode = UserDao.PAGE_MODE_INSERT;
    /**
     * Holds the crop output file during the crop flow only; `showGallery` sets it to null before
     * each new pick so `saveImage` can tell a cropped result from a plain pick.
     */
    File mFile = null;
    /**
     * Path of an image chosen on this screen; null means the user has not picked a new one, so
     * `formToDao` leaves the stored image as it is.
     */
    String _profileImgPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.user_edit);
        setTitle(R.string.user_edit_title);
        loadView();
    }

    private void loadView() {
        btnOk = (Button) findViewById(R.id.btnOk);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnRemoveImg = (BootstrapButton) findViewById(R.id.btnRemoveImg);
        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        etComment = (EditText) findViewById(R.id.etComment);
        etDeviceNickname = (EditText) findViewById(R.id.etDeviceNickname);

        btnShareSetting = (Button) findViewById(R.id.btnShare);
        btnShareSetting.setOnClickListener(this);
        //profile
        btnRemoveImg.setOnClickListener(this);
        imgProfile.setOnClickListener(this);
        imgProfile.setImageResource(R.drawable.default_user_icon);

        //txtUserName
        txtUserName = (EditText) findViewById(R.id.txtUserName);
        //an existing user switches the page to update mode
        _currentUser = loadUser();
        // `loadUser` yields null both when no user is stored and when the query threw, so either
        // case leaves the page in insert mode.
        if (_currentUser != null) {
            page_mode = UserDao.PAGE_MODE_UPDATE;

            txtUserName.setText(_currentUser.getUserName());
            etComment.setText(_currentUser.getMemo());
            etDeviceNickname.setText(_currentUser.getModelNickName());
            setProfileImageFromPath(_currentUser.getProfileImage());
        }

        //share settings are only shown when a new user is entered
        if (page_mode == UserDao.PAGE_MODE_INSERT) findViewById(R.id.llShareConfig).setVisibility(View.VISIBLE);
    }

    /**
     * Assigns the field as well as returning it; if `selectUser` throws, the exception is only
     * printed and the field's earlier value (null on the first call) is returned.
     */
    private UserDao loadUser() {
        UserModel model = new UserModel(this.getApplicationContext());

        try {
            _currentUser = model.selectUser(new UserDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _currentUser;
    }

    /**
     * An empty or null path shows the default icon; otherwise the file is decoded, and a file that
     * cannot be decoded gives a null bitmap, which leaves the view empty.
     */
    private void setProfileImageFromPath(String path) {
        try {
            if (StringUtil.isEmpty(path)) {
                imgProfile.setImageResource(R.drawable.default_user_icon);

            } else {
                Bitmap bmp = BitmapFactory.decodeFile(path);
                imgProfile.setImageBitmap(bmp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view identity, so each button must be the same instance that was stored in
        // `loadView`.
        if (view == btnOk) {
            //butOK
            UserDao dao = null;
            // In update mode `formToDao` writes into `_currentUser` itself rather than into a
            // copy.
            if (page_mode == UserDao.PAGE_MODE_INSERT) {
                dao = formToDao();
            } else {
                dao = formToDao(_currentUser);
            }


            // A null dao means name validation failed; nothing is saved and the screen stays open.
            if (dao != null) {
                UserModel modelUser = new UserModel(this.getApplicationContext());
                try {
                    if (page_mode == UserDao.PAGE_MODE_INSERT) {
                        // The duplicate-name check runs only for new users; an update never calls
                        // it.
                        if (modelUser.isDuplicationUser(dao)) {
                            DialogUtil.showAlert(view.getContext(), R.string.user_name
                                , R.string.duplication_user_name);
                            return;
                        }

                        // A false return shows a server error and returns early, so the screen
                        // stays open and no result is set.
                        if (modelUser.insertUser(dao)) {
                        } else {
                            DialogUtil.showAlert(view.getContext(), R.string.info, R.string.server_error);
                            return;
                        } //end if

                    } else {
                        if (modelUser.updateUser(dao)) {
                        } else {
                            DialogUtil.showAlert(view.getContext(), R.string.info, R.string.server_error);
                            return;
                        } //end if
                    } //end if

                    DialogUtil.showToast(view.getContext(), getString(R.string.info_entry_user), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                } catch (NetworkErrorException e) {
                    DialogUtil.showAlert(this, R.string.network_connect_error_title,
                        R.string.network_connect_error);
                    return;
                } catch (Exception e) {
                    DialogUtil.showAlert(this, R.string.network_connect_error_title,
                        R.string.network_connect_error);
                    return;
                } //end try

                // Reached only after a successful insert or update, so the caller sees `RESULT_OK`
                // only when the user was stored.
                setResult(RESULT_OK);
                finish();
            } //end if
        } else if (view == btnCancel) {
            //butCancel
            finish();
        } else if (view == btnRemoveImg) {
            //Delete profile image
            if (_currentUser != null) {
                _currentUser.setProfileImage("");
            }
            // an image picked on this screen is dropped too
            _profileImgPath = null;
            setProfileImageFromPath("");
        } else if (view == imgProfile) {
            //Pick profile image
            showGallery();
        } else if (view == btnShareSetting) {
            Intent nextActivity = new Intent(this, ShareSettingActivity.class);
            startActivity(nextActivity);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A result with a code other than `RESULT_OK`, such as a cancelled pick, matches no
            // branch and is ignored; `super` is still called at the end.
            if (resultCode == RESULT_OK && requestCode == REQUEST_GALLEY) {
                saveImage(data);

            } else if (resultCode == RESULT_OK && requestCode == REQUEST_CROP_RESULT) {
                saveImage(data);

            } else if (resultCode == RESULT_OK && requestCode == REQUEST_GALLEY_CROP) {
                // Builds the crop target directory, for example `<public Downloads>/<package
                // name>`, and creates it when missing; if creation fails a toast is shown and no
                // crop starts.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                String folder = getPackageName();
                path = new File(path, folder).getPath();
                mFile = new File(path + "/");

                if (!mFile.exists()) {
                    if (!mFile.mkdirs()) {
                        DialogUtil.showToast(getApplicationContext(), "not create folder.");
                        return;
                    }
                }

                // The crop always writes to the same `profile.png`, so each new crop replaces the
                // previous one.
                mFile = new File(path + "/" + "profile.png");

                Uri uri = data.getData();
                // Asks the system crop activity for a 200×200 square (aspect 1:1) PNG written to
                // `mFile`; its result returns as `REQUEST_CROP_RESULT` and goes to `saveImage`.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setData(uri);
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("output", Uri.fromFile(mFile));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

                startActivityForResult(intent, REQUEST_CROP_RESULT);
            } //end if
        } catch (Exception e) {
            // Any failure while handling a result, such as no crop activity to start, ends in this
            // toast instead of an exception.
            DialogUtil.showToast(this, "not crop.");
        } //end try

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks the bitmap source by state: the crop file when `mFile` is set, the intent's "data"
     * extra when there is no URI, otherwise the content URI. It records the path that `formToDao`
     * later stores.
     */
    private void saveImage(Intent data) {
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            Uri uri = data.getData();

            // `mFile` is non-null only after the crop flow, so this branch reads the freshly
            // written crop file.
            if (mFile != null) {
                _profileImgPath = mFile.getPath();
                is = new FileInputStream(mFile);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } else if (uri == null) {

                Bundle bundle = data.getExtras();
                bitmap = (Bitmap) bundle.getParcelable("data");

                _profileImgPath = mFile.getPath();
            } else {
                // The stored path comes from the MediaStore DATA column, while the bitmap shown is
                // read through the content resolver from the same URI.
                _profileImgPath = convertUriToPath(uri);

                is = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } //end if
            imgProfile.setImageBitmap(bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } //end try
    }

    /**
     * Queries only the MediaStore DATA column for the URI and returns the first row's value; the
     * cursor is closed in `finally` even when reading fails.
     */
    private String convertUriToPath(Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        final String[] columns = { MediaStore.Images.Media.DATA };

        final Cursor cursor = contentResolver.query(uri, columns, null, null, null);
        final String path;
        try {
            cursor.moveToFirst();
            path = cursor.getString(0);
        } finally {
            cursor.close();
        }

        return path;
    }

    private void showGallery() {
        DialogUtil.showSelectDialog(this, R.array.show_gallery_type, R.string.cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared first so a plain pick does not make `saveImage` read an earlier crop
                    // file.
                    mFile = null;

                    try {
                        // `which` is the index in `R.array.show_gallery_type`: index 0 picks an
                        // image directly, and any other index uses get-content followed by
                        // cropping.
                        if (which == 0) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            UserEditActivity.this.startActivityForResult(intent, REQUEST_GALLEY);
                        } else {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            UserEditActivity.this.startActivityForResult(intent, REQUEST_GALLEY_CROP);
                        } //end if
                    } catch (ActivityNotFoundException e) {
                        DialogUtil.showToast(UserEditActivity.this, "not gallery app.");
                    } catch (Exception e) {
                        DialogUtil.showToast(UserEditActivity.this, "not gallery app.");
                    } //end try
                } //end funcion
            } //end OnClickListener
        );
    } //end method

    /**
     * Validates and copies the form into the given dao. A blank name, for example "   ", which
     * trims to length 0, fades the field in over 250 ms, focuses it and returns null.
     */
    private UserDao formToDao(UserDao userDao) {
        String userName = txtUserName.getText().toString().trim().toString();
        if (userName.length() == 0) {
            AlphaAnimation alpha = new AlphaAnimation(0, 1);
            alpha.setDuration(250);
            txtUserName.startAnimation(alpha);
            txtUserName.requestFocus();
            return null;
        }
        userDao.setUserName(userName);
        userDao.setMemo(etComment.getText().toString().trim().toString());
        userDao.setModelNickname(etDeviceNickname.getText().toString().trim().toString());
        // Only an image picked on this screen replaces the dao's path; otherwise the existing
        // value stays, including the "" set by the remove button.
        if (_profileImgPath != null) userDao.setProfileImage(_profileImgPath);
        return userDao;
    }

    /**
     * For a new user the id is set to the same trimmed name before the shared validation runs.
     */
    private UserDao formToDao() {
        UserDao dao = new UserDao();
        dao.setUserId(txtUserName.getText().toString().trim().toString());
        return formToDao(dao);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each checkbox stores its checked state under its own preference key; the app-name-list
        // box writes one value to three keys.
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = pre.edit();
        if (compoundButton == cb3g) {
            edit.putBoolean(getString(R.string.ids_share_log_item_3g), isChecked);
        } else if (compoundButton == cbBacklight) {
            edit.putBoolean(getString(R.string.ids_share_log_item_backlight), isChecked);
        } else if (compoundButton == cbBt) {
            edit.putBoolean(getString(R.string.ids_share_log_item_bt), isChecked);
        } else if (compoundButton == cbFreeMemory) {
            edit.putBoolean(getString(R.string.ids_share_log_item_free_memory), isChecked);
        } else if (compoundButton == cbGps) {
            edit.putBoolean(getString(R.string.ids_share_log_item_gps), isChecked);
        } else if (compoundButton == cbAppNameList) {
            edit.putBoolean(getString(R.string.ids_share_log_item_stand_app_num), isChecked);
            edit.putBoolean(getString(R.string.ids_share_log_item_use_app), isChecked);
            edit.putBoolean(getString(R.string.ids_share_log_item_stand_service_num), isChecked);
        } else if (compoundButton == cbWifi) {
            edit.putBoolean(getString(R.string.ids_share_log_item_wifi), isChecked);
        }
        // `commit` writes the preferences synchronously before the listener returns.
        edit.commit();
    }
}
