package com.syranex.wispy.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt manufacturer lookup database copied from assets. onCreate and onUpgrade do
 * nothing, so the schema and rows come only from the asset file.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static String TAG = "DataBaseHelper"; // Tag just for the LogCat window
    /**
     * Static, and reset by every constructor. The path is only valid once a helper has been
     * constructed.
     */
    private static String DATABASE_PATH = ""; // The Android's default system path of your application database.
    private static final String DATABASE_NAME = "manufacturers";
    private static final String DATABASE_TABLE_MANUFACTURERS = "company";
    private static final int DATABASE_VERSION = 1;
    public static final int COLUMN_MAC = 0;
    public static final int COLUMN_COMPANY = 1;
    public static String KEY_MAC = "mac";
    public static String KEY_COMPANY = "manufacturer";

    private SQLiteDatabase mDataBase;
    private final Context mContext;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    @SuppressLint("SdCardPath")
    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // On API 17 and later the data directory comes from ApplicationInfo. Older versions fall
        // back to a fixed path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            DATABASE_PATH = context.getApplicationInfo().dataDir + "/databases/";
        else
            DATABASE_PATH = "/data/data/" + context.getPackageName() + "/databases/";

        mContext = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException {
        boolean mDataBaseExist = checkDataBase();
        if(!mDataBaseExist) {
            // Opening through the helper creates the databases directory and an empty file, so
            // FileOutputStream can write there. Closing releases it before it is overwritten.
            this.getReadableDatabase();
            this.close();
            try {
                copyDataBase();
                Log.i(TAG, "createDatabase database created");
            } catch (IOException mIOException) {
                // The IOException becomes an Error, so callers catching IOException never see a
                // failed copy.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
        File dbFile = new File(DATABASE_PATH + DATABASE_NAME);
        return dbFile.exists();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder,
     * from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDataBase() throws IOException {
        InputStream mInput = mContext.getAssets().open(DATABASE_NAME);
        String outFileName = DATABASE_PATH + DATABASE_NAME;
        OutputStream mOutput = new FileOutputStream(outFileName);
        byte[] mBuffer = new byte[1024];
        int mLength;
        // read returns -1 at end of stream. The loop also stops on a zero-length read.
        while ((mLength = mInput.read(mBuffer))>0){
            Log.i(TAG, "copyDatabase length: " + mLength);
            mOutput.write(mBuffer, 0, mLength);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    public boolean openDataBase() throws SQLException {
        //Open the database
        String mPath = DATABASE_PATH + DATABASE_NAME;
        // If the file is missing, an empty database is created without the company table.
        mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);

        return mDataBase != null;
    }

    @Override
    public synchronized void close() {
        // Closes the handle from openDataBase, then super closes the one managed by
        // SQLiteOpenHelper.
        if(mDataBase != null)
            mDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Needs openDataBase first. As a side effect it replaces KEY_MAC and KEY_COMPANY with the real
     * names of columns 0 and 1, which later lookups then use.
     */
    public long getRecordsCount(){
        Cursor mCursor = mDataBase.query(DATABASE_TABLE_MANUFACTURERS, null, null, null, null, null, null);
        KEY_MAC = mCursor.getColumnName(COLUMN_MAC);
        KEY_COMPANY = mCursor.getColumnName(COLUMN_COMPANY);
        Log.i(TAG, "Column1:" + KEY_MAC + "#");
        Log.i(TAG, "Column2:" + KEY_COMPANY + "#");

        long count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    /**
     * Exact match on the mac column, so _mac must use the stored format. A null argument is looked
     * up as the text "null". Returns "n/a" when no row matches.
     */
    public String getCompanyForMac(String _mac) throws SQLException {
        Cursor cursor = mDataBase.query(DATABASE_TABLE_MANUFACTURERS, null, KEY_MAC + "=?", new String[]{String.valueOf(_mac)}, null, null, null);
        // With duplicate MAC rows, only the first row is used.
        if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
            Log.i(TAG, "mac: " + cursor.getString(COLUMN_MAC) + " company: " + cursor.getString(COLUMN_COMPANY));
            String company = cursor.getString(COLUMN_COMPANY);
            cursor.close();
            return company;
        }
        cursor.close();
        return "n/a";
    }
}
