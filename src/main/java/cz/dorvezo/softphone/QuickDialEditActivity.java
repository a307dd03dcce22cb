/*
 * Edits one quick-dial entry (name, number, label and photo) that arrives in the intent as a
 * serialized QuickDialItem. onCreate fills the views from the item. The photo button opens an
 * image picker with crop extras, the label button opens a label chooser, and the contacts menu
 * item opens a contact picker whose choice fills every field. onActivityResult tells the two
 * picker results apart by request code. Save checks that name and number are not empty, saves or
 * removes the photo, updates the item and returns it with RESULT_OK. The clear menu item removes
 * the photo and returns RESULT_REMOVED.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cz.dorvezo.provider.Contact;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity allowing users to edit the information of a quick dial item:
 * associated name, number, label and photo
 */
public final class QuickDialEditActivity extends Activity implements OnClickListener
{
    /**
     * Built from RESULT_FIRST_USER, the first result code free for app use, so it cannot clash
     * with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_REMOVED = RESULT_FIRST_USER + 0;
    /**
     * The same key carries the item both in the intent that starts this screen and in the result
     * intent from save.
     */
    public static final String INTENT_EXTRA_ITEM = "item";

    private static final String PHOTO_STATE_KEY = "photo";
    private static final String LABEL_STATE_KEY = "label";
    
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_CONTACT = 2;

    /**
     * The column order matters: the index constants below read the cursor by position in this
     * array.
     */
    private static final String[] PROJECTION =
    {
        BaseColumns._ID,
        Contact.Phone.NAME,
        Contact.Phone.TYPE,
        Contact.Phone.LABEL,
        Contact.Phone.NUMBER,
        Contact.Phone.PRIMARY,
    };

    /**
     * These must match positions in PROJECTION; for example, NAME sits at index 1 because _ID is
     * at 0.
     */
    private static final int NAME_COLUMN_INDEX = 1;
    private static final int TYPE_COLUMN_INDEX = 2;
    private static final int LABEL_COLUMN_INDEX = 3;
    private static final int NUMBER_COLUMN_INDEX = 4;

    /**
     * Selects the phone rows of one contact; the placeholder is filled with the last path segment
     * of the picked contact's URI.
     */
    private static final String SELECTION = new StringBuilder()
            .append(Contact.Phone.CONTACT_ID)
            .append("=?").toString();

    /**
     * Rows are sorted by number, and the index passed to onPick refers to a position in this
     * order.
     */
    private static final String ORDER = new StringBuilder()
            .append(Contact.Phone.NUMBER).append(" ASC").toString();

    private static final int DIALOG_SELECT_LABEL = 1;
    private static final int DIALOG_CUSTOM_LABEL = 2;

    private QuickDialTableActivity.QuickDialItem mItem;

    private EditText mNameView;
    private EditText mNumberView;

    private ImageButton mPhotoView;
    private Button mLabelView;

    /**
     * Holds the current photo, or null for none; on save, null makes the item's stored photo be
     * removed.
     */
    private Bitmap mPhoto;

    /**
     * Called back by the system when an activity we started completed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A cancelled pick, or a result without an intent, is ignored, since both requests read
        // data from the intent.
        if (resultCode != RESULT_OK || intent == null) return;

        switch (requestCode)
        {
        case REQUEST_PHOTO:
            // The cropped bitmap comes back in the "data" extra because onClick asked for
            // return-data.
            mPhoto = intent.getParcelableExtra("data");
            mPhotoView.setImageBitmap(mPhoto);
            break;
            
        case REQUEST_CONTACT:
            final Uri lookupUri = intent.getData();
            String[] arguments = { lookupUri.getLastPathSegment() };
            
            final ContentResolver contentResolver = getContentResolver();
            final Cursor cursor = contentResolver.query(Contact.Phone.CONTENT_URI, PROJECTION, SELECTION, arguments, ORDER);
            if(cursor != null)
            {
                // The cursor is given to the dialog, whose pick listener reads it later, so the
                // cursor stays open until the dialog is dismissed.
                final AlertDialog dialog = Contact.Phone.getDefault(this, cursor, new Contact.Phone.OnPickListener()
                {
                    @Override
                    public void onPick(int index)
                    {
                        // When the picked contact has no photo, any photo chosen earlier is
                        // dropped and the add-picture placeholder is shown.
                        InputStream photo = Contact.Utils.getPhoto(contentResolver, Contact.Utils.getContactUri(lookupUri));
                        if(photo == null)
                        {
                            mPhotoView.setImageResource(R.drawable.ic_menu_add_picture);
                            mPhoto = null;
                        }
                        else
                        {
                            try
                            {
                                mPhoto = BitmapFactory.decodeStream(photo);
                                mPhotoView.setImageBitmap(mPhoto);
                                // An IOException here comes only from closing the stream, so the
                                // decoded photo is kept.
                                photo.close();
                            }
                            catch(IOException e)
                            {
                                // Unused.
                            }
                        }

                        // The index chosen in the dialog moves the cursor to that phone row, in
                        // the ORDER sort.
                        cursor.moveToPosition(index);
                            
                        int type = cursor.getInt(TYPE_COLUMN_INDEX);
                        String label = cursor.getString(LABEL_COLUMN_INDEX);;

                        mNameView.setText(cursor.getString(NAME_COLUMN_INDEX));
                        mLabelView.setText(Contact.Utils.getPhoneLabel(
                            QuickDialEditActivity.this, type, label));
                        mNumberView.setText(cursor.getString(NUMBER_COLUMN_INDEX));

                        // All fields have just been filled, so error marks left by an earlier
                        // failed save are cleared.
                        mNameView.setError(null);
                        mNumberView.setError(null);
                    }
                });
                
                // With a dialog, the cursor is closed when the dialog is dismissed; without one,
                // nothing will read it, so it is closed at once.
                if(dialog != null)
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            cursor.close();
                        }
                    });
                else
                    cursor.close();
            }
            break;
        }
    }

    /**
     * Called once when activity is created first time
     * @param savedInstanceState state saved previously (filled when activity is destroyed)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mItem = (QuickDialTableActivity.QuickDialItem) getIntent().getSerializableExtra(INTENT_EXTRA_ITEM);
        // Without an item there is nothing to edit, so the screen closes before any view is set
        // up.
        if (mItem == null)
        {
            finish();
        } else
        {
            setContentView(R.layout.quick_dial_edit);

            mPhotoView = (ImageButton) findViewById(R.id.photo);
            mNameView = (EditText) findViewById(R.id.name);
            mLabelView = (Button) findViewById(R.id.label);
            mNumberView = (EditText) findViewById(R.id.number);

            mPhoto = mItem.loadPhoto(this);
            if (mPhoto != null)
                mPhotoView.setImageBitmap(mPhoto);
            else
                mPhotoView.setImageResource(R.drawable.ic_menu_add_picture);
            
            mNameView.setText(mItem.name);

            // An item with no label shows the label text for the type at index 1 of
            // Contact.Phone.TYPE_PRECEDENCE.
            if (mItem.label != null)
                mLabelView.setText(mItem.label);
            else
                mLabelView.setText(Contact.Utils.getPhoneLabel(
                    this, Contact.Phone.TYPE_PRECEDENCE[1], null));

            mNumberView.setText(mItem.number);
            
            // The activity itself handles clicks on these four views, and onClick tells them apart
            // by view id.
            mPhotoView.setOnClickListener(this);
            mLabelView.setOnClickListener(this);

            ((Button) findViewById(R.id.save)).setOnClickListener(this);
            ((Button) findViewById(R.id.cancel)).setOnClickListener(this);
        }
    }

    /**
     * Called by the system, as part of destroying an activity due to a
     * configuration change, when it is known that a new instance will
     * immediately be created for the new configuration.
     */
    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only the photo and label are saved here. The label is a Button, which does not keep its
        // text across recreation the way the EditText fields do.
        state.putParcelable(PHOTO_STATE_KEY, mPhoto);
        state.putString(LABEL_STATE_KEY, mLabelView.getText().toString());
    }

    /**
     * This method is called after onStart() when the activity is being
     * re-initialized from a previously saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

        // This runs after onCreate, so a restored photo or label replaces the values loaded from
        // the item.
        mPhoto = state.getParcelable(PHOTO_STATE_KEY);
        if (mPhoto != null)
            mPhotoView.setImageBitmap(mPhoto);
        else
            mPhotoView.setImageResource(R.drawable.ic_menu_add_picture);

        mLabelView.setText(state.getString(LABEL_STATE_KEY));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
        case DIALOG_SELECT_LABEL:
            // The entries come from the platform's phone type names. The last entry opens the
            // custom label dialog, and any other entry's text becomes the label.
            final String[] labels = getResources().getStringArray(android.R.array.phoneTypes);
            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_label)
                    .setItems(labels, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == labels.length - 1)
                                showDialog(DIALOG_CUSTOM_LABEL);
                            else
                                mLabelView.setText(labels[which]);
                        }
                    })
                    .create();
            break;

        case DIALOG_CUSTOM_LABEL:
            // Dialogs from onCreateDialog are created once and reused by showDialog, so this field
            // keeps the text typed last time.
            final EditText labelView = new EditText(this);
            labelView.setInputType(EditorInfo.TYPE_CLASS_TEXT | 
                EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS);
            labelView.requestFocus();
            
            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.custom_label)
                    .setView(labelView)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mLabelView.setText(labelView.getText());
                        }
                    }).create();
            break;

        default:
            // Unknown ids are passed to the default handling.
            result = super.onCreateDialog(id);
        }

        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.quick_dial_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem remove = menu.findItem(R.id.menu_remove_icon);
        // The menu is prepared each time it opens, so the remove-photo item appears only while a
        // photo is set.
        remove.setVisible(mPhoto != null);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
        case R.id.menu_contacts:
            // The picked contact comes back to onActivityResult under REQUEST_CONTACT.
            startActivityForResult(
                new Intent(QuickDialEditActivity.this, ContactListActivity.class)
                    .setAction(Intent.ACTION_PICK), REQUEST_CONTACT);
            result = true;
            break;
            
        case R.id.menu_clear:
            // The stored photo is deleted at once, and the caller receives RESULT_REMOVED with no
            // item attached.
            mItem.removePhoto(this);
            setResult(RESULT_REMOVED);
            finish();

            result = true;
            break;

        case R.id.menu_remove_icon:
            // Only the photo in memory is cleared here; the stored photo is removed later, when
            // save runs with mPhoto null.
            mPhotoView.setImageResource(R.drawable.ic_menu_add_picture);
            mPhoto = null;
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        
        }

        return result;
    }

    /**
     * Called when a view has been clicked.
     * 
     * @param view
     *            The view that was clicked.
     */
    public void onClick(View view)
    {
        final int id = view.getId();
        switch (id)
        {
        case R.id.photo:
            try
            {
                // The extras ask the picker for a 96 by 96 square crop returned inline. If no app
                // handles the intent, a toast is shown instead.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
                i.setType("image/*");
                i.putExtra("crop", "true");
                i.putExtra("aspectX", 1);
                i.putExtra("aspectY", 1);
                i.putExtra("outputX", 96);
                i.putExtra("outputY", 96);
                i.putExtra("return-data", true);
                startActivityForResult(i, REQUEST_PHOTO);
            } catch (ActivityNotFoundException e)
            {
                Toast.makeText(this, R.string.photo_picker, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.label:
            showDialog(DIALOG_SELECT_LABEL);
            break;

        case R.id.save:
            // Both fields are checked before deciding, so with both empty both errors show and the
            // screen stays open.
            boolean error = false;
            if (mNameView.getText().length() == 0)
            {
                mNameView.setError(getString(R.string.invalid_name));
                error = true;
            }
            if (mNumberView.getText().length() == 0)
            {
                mNumberView.setError(getString(R.string.invalid_number));
                error = true;
            }
            if (!error)
            {
                // The photo is written or removed before the text fields are copied; the updated
                // item then goes back in the result intent.
                if(mPhoto != null)
                    mItem.savePhoto(this, mPhoto);
                else
                    mItem.removePhoto(this);

                mItem.name = mNameView.getText().toString();
                mItem.label = mLabelView.getText().toString();
                mItem.number = mNumberView.getText().toString();

                setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_ITEM, mItem));
            } else
                return;

            // a successful save falls through and closes the screen
        case R.id.cancel:
            // Cancel finishes without setting a result, so the caller receives the default
            // RESULT_CANCELED.
            finish();
            break;
        }
    }
}
