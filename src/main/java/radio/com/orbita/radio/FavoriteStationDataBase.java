/*
 * Keeps radio stations in a single SQLite table and lets callers find or delete them by a
 * normalized name key. Every method opens the database, does one operation and closes it, except
 * getStation, which returns a live cursor. insertStation and checkFavorite derive the key in the
 * same way, so a station saved under "Rock 'N' FM" is found again by that name as "rocknfm".
 * getAllStations rebuilds Radio objects from every row, in whatever order the query returns.
 */
package radio.com.orbita.radio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FavoriteStationDataBase extends SQLiteOpenHelper {
    private static final String TAG = "MainFragment";

    /**
     * Opened as schema version 1; raising that number runs onUpgrade, which discards all rows.
     */
    private static final String DATABASE_NAME = "favorite_station.db";
    private static final String TABLE_NAME = "stations";
    /**
     * Auto-increment row id, read only through getStation.
     */
    private static final String STATION_COLUMN_ID = "_id";
    /**
     * Normalized name; the column has no unique constraint, so saving the same station twice
     * leaves two rows.
     */
    private static final String STATION_COLUMN_KEY = "key";
    private static final String STATION_COLUMN_NAME = "name";
    private static final String STATION_COLUMN_URL = "url";
    private static final String STATION_COLUMN_GENRE = "genre";
    private static final String STATION_COLUMN_ICON = "icon";
    private static final String STATION_COLUMN_COUNTRY = "country";
    /**
     * Stored as 1 for true and 0 for false.
     */
    private static final String STATION_COLUMN_ISFAVORITE = "isfavorite";


    public FavoriteStationDataBase(Context context){
        super(context, DATABASE_NAME , null, 1);
    }

    /**
     * Returns true whatever happens; the row id from insert, which is -1 on failure, is not
     * checked.
     */
    public boolean insertStation(Radio radio){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // key is the station name without whitespace and quotes, lower-cased
        String key = radio.getName().replaceAll("\\s+","").toLowerCase().replaceAll(" ", "").replaceAll("'","");
        contentValues.put(STATION_COLUMN_KEY, key);
        contentValues.put(STATION_COLUMN_NAME, radio.getName());
        contentValues.put(STATION_COLUMN_URL, radio.getUrl());
        contentValues.put(STATION_COLUMN_GENRE, radio.getGenre());
        contentValues.put(STATION_COLUMN_ICON, radio.getIcon());
        contentValues.put(STATION_COLUMN_COUNTRY, radio.getCountry());
        if(radio.isFavorite()){
            contentValues.put(STATION_COLUMN_ISFAVORITE, 1);
        } else {
            contentValues.put(STATION_COLUMN_ISFAVORITE, 0);
        }
        db.insert(TABLE_NAME, null, contentValues);
        db.close();
        return true;
    }

    /**
     * The id is an int joined into the SQL; an unknown id yields an empty cursor, not null.
     */
    public Cursor getStation(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        // The cursor is handed to the caller open, and the database stays open to serve it.
        return db.rawQuery("select * from stations where _id="+id+"", null);
    }

    public int getRowsCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every row, duplicates included.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        return numRows;
    }

    public boolean checkFavorite(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        // The key must equal the normalized name, so "radio" does not hit "myradiofm".
        Cursor cursor = db.query(TABLE_NAME,
                null,
                STATION_COLUMN_KEY + " = ?",
                new String[]{name.replaceAll("\\s+","").toLowerCase().replaceAll(" ", "").replaceAll("'","")},
                null,
                null,
                null);
        // True when one or more rows match.
        int count = cursor.getCount();
        cursor.close();
        db.close();
        if(count > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void deleteStation(String key){
        SQLiteDatabase db = this.getWritableDatabase();
        // With "Rock 'N' FM", replaceFirst drops only the first space, but the later replaceAll("
        // ", "") removes the rest, giving the same "rocknfm" key as insertStation.
        String query = STATION_COLUMN_KEY + " = " + "'" +  key.replaceFirst("\\s+","").toLowerCase().replaceAll(" ", "").replaceAll("'","") + "'";
        // Removes every row with that key, duplicates included; if none match, nothing changes.
        db.delete(TABLE_NAME, query, null);
        db.close();
    }

    public ArrayList<Radio> getAllStations(){
        ArrayList<Radio> tempList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from stations", null);
        // On an empty table the cursor is already after the last row, so the loop is skipped and
        // an empty list comes back.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Radio temp = new Radio();
            // Columns are looked up by name; _id and key are not copied into Radio.
            temp.setName(cursor.getString(cursor.getColumnIndex("name")));
            temp.setGenre(cursor.getString(cursor.getColumnIndex("genre")));
            temp.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            temp.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            temp.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            // Only a stored 1 marks a favorite; any other value gives false.
            if(cursor.getInt(cursor.getColumnIndex("isfavorite"))==1) {
                temp.setFavorite(true);
            } else {
                temp.setFavorite(false);
            }
            tempList.add(temp);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return tempList;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
          // Columns match the names used in insertStation and getAllStations; only _id has a
          // constraint.
          db.execSQL("create table stations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "key TEXT," +
                "name TEXT," +
                "url TEXT," +
                "genre TEXT," +
                "icon TEXT," +
                "country TEXT," +
                "isfavorite INTEGER )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with all saved stations, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS stations");
        onCreate(db);
    }
}
