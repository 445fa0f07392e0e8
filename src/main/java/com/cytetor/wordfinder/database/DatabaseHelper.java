/*
 * Opens a read-only SQLite word dictionary copied from the app's assets and runs word searches
 * against it. On construction, checkDatabase copies the bundled file over the local one when it is
 * missing or its stored version is below CURRENT_DATABASE_VERSION. checkWord answers synchronously
 * whether one word is in the selected dictionary. getMapWord turns a letter rack (with ? as
 * blanks) and optional start/end/contain filters into one SQL query per word length. Each query
 * runs in a RequestRunner AsyncTask, which drops words needing too many blanks and pushes the rest
 * in batches into MapWord on the UI thread. The returned map is always empty, so results arrive
 * only through MapWord, and each new search cancels the runners of the previous one.
 */
package com.cytetor.wordfinder.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cytetor.wordfinder.MainActivityFinder;
import com.cytetor.wordfinder.R;
import com.cytetor.wordfinder.model.Word;
import com.cytetor.wordfinder.wordmapper.MapWord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Any install whose file reports a lower version gets a fresh copy of the asset on the next
     * construction.
     */
    public int CURRENT_DATABASE_VERSION = 7;

    private final MainActivityFinder ma;

    /**
     * Only these 26 letters are counted from the rack; any other character, including ? and
     * accented letters, is skipped by getCntLetter and gets no SQL condition.
     */
    public static final String[] ALPHABET = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public static final String DBNAME = "scrabble.db";

    private final Context mContext;
    private SQLiteDatabase mDatabase;


    /**
     * Blank ? tiles beyond this count give no extra allowance, though they still lengthen the rack
     * and so raise the longest length searched.
     */
    public static final int BLANK_CHAR_MAX = 2;

    public MapWord mapWord = new MapWord();


    /**
     * Keeps a reference to the context and the activity, then makes sure
     * the bundled database is copied and up to date.
     */
    public DatabaseHelper(Context context, MainActivityFinder ma) {
        // The file is opened directly in openDatabase and versioned through checkDatabase, so the
        // version number given here and the empty onCreate/onUpgrade play no part in keeping it
        // current.
        super(context, DBNAME, null, 1);
        this.mContext = context;
        this.ma = ma;
        checkDatabase();

    }

    public void checkDatabase() {

        File f = ma.getApplicationContext().getDatabasePath(DBNAME);
        //If the database does not exist or is outdated
        if (!f.exists() || this.getVersion() < CURRENT_DATABASE_VERSION) {

            if (f.exists()) {
                // The open read-only connection is closed before the file underneath it is
                // overwritten.
                this.closeDatabase();
            }

            ma.toastMe("Start copy database");
            if (this.copyDataBase()) {
                ma.toastMe("Copy database success");
            } else {
                ma.toastMe("Copy database error");
            }

        }
    }

    public boolean copyDataBase() {

        // Opening or creating the database first makes sure the databases directory and file
        // exist, so the FileOutputStream below can open the path; the handle is closed at once and
        // its contents are then overwritten from the asset.
        SQLiteDatabase db = mContext.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
        if (db != null) {
            db.close();
        }

        File outFileName = mContext.getDatabasePath(DBNAME);


        try (InputStream input = mContext.getAssets().open(DBNAME);
             //Open the local database file as the output stream
             OutputStream myOutput = new FileOutputStream(outFileName)) {
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each chunk is at most
            // 1024 bytes.
            while ((length = input.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            //Close the output stream
            myOutput.flush();
            myOutput.close();
            // true only after the whole asset was written; an IOException while opening, reading
            // or writing yields false, which checkDatabase reports with a toast.
            return true;
        } catch (IOException e) {
            Log.i("ERROR COPY", "HELP ME");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void checkUpdateDatabase() {
    }

    public int getVersion() {
        // Leaves the connection open for later queries. Returns -1 when the file cannot be opened,
        // which checkDatabase treats as outdated.
        openDatabase();
        int version = -1;
        if (mDatabase == null) {
            return version;
        }

        try {
            version = mDatabase.getVersion();
        } catch (SQLiteException e) {
            ma.toastMe(mContext.getString(R.string.corrupted_database));
        }

        return version;
    }

    public void openDatabase() {
        // An open connection is reused; after closeDatabase the isOpen check fails and a new one
        // is opened. On failure mDatabase stays null, which getVersion, checkWord and the runners
        // each check before querying.
        if (mDatabase != null && mDatabase.isOpen()) {
            return;
        }

        try {
            // NO_LOCALIZED_COLLATORS means SQLite does not need the android_metadata locale table
            // on this read-only connection.
            mDatabase = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DBNAME).getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            ma.toastMe(mContext.getString(R.string.corrupted_database));
            mDatabase = null;
        }
    }

    public void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
        }
    }


    public boolean checkWord(String word, SharedPreferences sharedPref) {

        int lang = -1;
        // The preference defaults to the activity's language plus "_osd7". A value outside the six
        // cases leaves lang at -1, which falls to the default filter " language =1 ". "en" maps to
        // 5, which has no case below, so it gets that same default.
        String smallLang = ma.sharedPref.getString("dictionary", ma.lang + "_osd7");

        switch (smallLang) {
            case "fr":
                lang = 0;
                break;
            case "en":
                lang = 5;
                break;
            case "en_osd7":
                lang = 1;
                break;
            case "en_csw19":
                lang = 4;
                break;
            case "fr_osd7":
                lang = 2;
                break;
            case "fr_osd8":
                lang = 3;
                break;
        }

        String request_lang = " language =1 ";
        switch (lang) {
            case 0:
                request_lang = " (language =0 OR  language =2) ";
                break;
            case 1:
                request_lang = " language =3 ";
                break;
            case 2:
                request_lang = " language =2 ";
                break;
            case 3:
                request_lang = " (language =5 OR  language =2) AND word NOT IN ('NEGRO','NEGROS','SILY','SILYS','CHINETOQUE','CHINETOQUES') ";
                break;
            case 4:
                request_lang = " language =4 ";
                break;
        }

        // The trailing AND joins the language filter to the length and word conditions of the
        // query below.
        request_lang += " AND ";

        if (word == null) {
            return false;
        }
        // The input is upper-cased and trimmed, so " cat " is looked up as CAT with lng 3.
        word = word.toUpperCase().trim();
        if ("".contentEquals(word)) {
            return false;
        }

        openDatabase();
        if (mDatabase == null) {
            return false;
        }

        String request = "SELECT  word, points FROM words where " + request_lang + " lng=? AND word=?";
        // Both values are bound as parameters, so the typed word never becomes part of the SQL
        // text.
        Cursor c = mDatabase.rawQuery(request, new String[]{"" + word.length(), word});

        if (c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }

    }

    /**
     * Shared by all runners and reset by each getMapWord, so only one elapsed-time toast appears
     * per search.
     */
    public static boolean firstResult = false;

    /**
     * Runs the query for one word length in the background. It copies the rows into a temporary
     * table named search_<length>, reads distinct rows, drops words that need more blanks than the
     * rack holds, and posts the rest to MapWord under the length as key.
     */
    private class RequestRunner extends AsyncTask<Void, Void, Void> {

        String request;

        int langId;
        String lang;
        int cntLetters;

        /**
         * Set at the end of doInBackground to the size of setResult, which by then holds only the
         * words found since the last 800-word batch.
         */
        int nbResult = 0;

        long timeMillisecond = 0;

        /**
         * Per-letter allowance that already includes the blanks, as built by getCntLetter.
         */
        Map<String, Integer> cntLetter;
        int cntBlankChar;


        /**
         * True only for the runner of the longest length; its onPostExecute tells the activity the
         * search has ended.
         */
        boolean isEnd;


        RequestRunner(String request, int cntLetters, Map<String, Integer> cntLetter, int cntBlankChar, String lang, boolean end) {
            this.request = request;
            this.lang = lang;
            this.langId = Integer.parseInt(lang);
            this.cntLetters = cntLetters;
            this.cntLetter = cntLetter;
            this.cntBlankChar = cntBlankChar;
            this.isEnd = end;
        }


        public boolean isEnd() {
            return isEnd;
        }

        public void setEnd(boolean end) {
            isEnd = end;
        }

        public int getLangId() {
            return langId;
        }

        public void setLangId(int lang) {
            this.langId = lang;
        }

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public int getNbResult() {
            return nbResult;
        }

        public void setNbResult(int nbResult) {
            this.nbResult = nbResult;
        }

        public long getTimeMillisecond() {
            return timeMillisecond;
        }

        public void setTimeMillisecond(long timeMillisecond) {
            this.timeMillisecond = timeMillisecond;
        }

        @Override
        protected Void doInBackground(Void... params) {
            openDatabase();
            if (mDatabase == null) return null;
            DatabaseHelper.this.mDatabase.execSQL("DROP TABLE IF EXISTS search_" + this.cntLetters);
            // A temporary table lives in SQLite's temp database, so it can be created on this
            // read-only connection. Dropping it first lets a later search reuse the same name for
            // that length.
            DatabaseHelper.this.mDatabase.execSQL("CREATE TEMPORARY TABLE search_" + this.cntLetters + " AS " + this.request);

            String requestSelect = "SELECT distinct  word, points FROM search_" + this.cntLetters;

            Cursor c = mDatabase.rawQuery(requestSelect, null);
            // Cancellation is polled at these points and in the loop condition, and each exit
            // closes the cursor first.
            if (isCancelled()) { c.close(); return null; }

            Date now = new Date();
            boolean first = true;

            Set<Word> setResult = new HashSet<>();

            int cnt=0;
            if (isCancelled()) { c.close(); return null; }
            while (!isCancelled() && c.moveToNext()) {

                if(first) {
                    Log.i("REQUEST_TIME_FIRST_"+this.cntLetters, ""+(new Date().getTime()-now.getTime()));
                    first = false;
                }

                String currentWord = c.getString(0);
                Word word = new Word(0, currentWord, langId, c.getInt(1));
                Word goodWord = isGoodWord(word, cntLetter, cntBlankChar);
                if (goodWord == null){
                    continue;
                }
                if(setResult.contains(goodWord)) {
                    continue;
                }
                setResult.add(goodWord);
                cnt++;

                // Push results to the UI in batches of 800 words
                if(cnt == 800){
                    // The batch is copied because setResult is cleared right after posting, before
                    // the UI thread runs the Runnable.
                    final Set<Word> finalResult = new HashSet<Word>(setResult);
                    ma.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ma.isFinishing()) {
                                MapWord.addListWord(cntLetters + "", finalResult);
                            }
                        }
                    });
                    setResult.clear();
                    cnt=0;
                    continue;
                }

            }

            if (isCancelled()) { c.close(); return null; }
            if(cnt > 0){
                ma.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ma.isFinishing()) {
                            // This last batch is passed without a copy; setResult is not cleared
                            // afterwards, so the UI thread sees the same words.
                            MapWord.addListWord(cntLetters + "", setResult);
                        }
                    }
                });

            }
            timeMillisecond = new Date().getTime() - now.getTime();

            Log.i("REQUEST_TIME_2_"+this.cntLetters, ""+timeMillisecond);


            c.close();
            nbResult = setResult.size();
            return null;
        }


        @Override
        protected void onPostExecute(Void i) {


            // Example: a runner that finishes after 1500 ms with nbResult above zero toasts "1.5
            // seconds"; later runners see firstResult set and stay silent.
            if (!firstResult && this.getNbResult() > 0) {
                firstResult = true;
                ma.toastMe(this.getTimeMillisecond() / 1000.0f + " seconds");
            }


            // AsyncTask.execute queues tasks on one serial executor, so runners run in length
            // order and the end-flagged one finishes last; a cancelled runner gets onCancelled
            // instead of this method.
            ma.searchInProgress(this.isEnd);
            super.onPostExecute(i);
        }
    }

    /**
     * Live runners keyed by word length, so a newer runner for a length replaces the older one,
     * and a new search can cancel them all.
     */
    private final Map<Integer, RequestRunner> requestRunnerMapping = new HashMap<>();


    public Map<String, List<Word>> getMapWord(String leftLetters, SharedPreferences sharedPref, Map<String, String> specialParameters) {

        ma.searchInProgress(false);
        this.clearRequestRunner();

        firstResult = false;

        Map<String, List<Word>> output = new HashMap<>();
        MapWord.cleanMapper();


        ma.sendSearchEvent(leftLetters, specialParameters);

        int langId = -1;
        String smallLang = ma.sharedPref.getString("dictionary", ma.lang + "_osd7");

        switch (smallLang) {
            case "fr":
                langId = 0;
                break;
            case "en":
                langId = 5;
                break;
            case "en_osd7":
                langId = 1;
                break;
            case "en_csw19":
                langId = 4;
                break;
            case "fr_osd7":
                langId = 2;
                break;
            case "fr_osd8":
                langId = 3;
                break;
        }

        String request_lang = " language =1 ";
        // The language id is passed as text to each runner, which parses it back to an int for its
        // Word objects; it matches the number in request_lang, e.g. fr_osd8 gives 5.
        String lang = "1";
        switch (langId) {
            case 0:
                request_lang = " (language =0 OR  language =2) ";
                lang = "0";
                break;
            case 1:
                request_lang = " language =3 ";
                lang = "3";
                break;
            case 2:
                request_lang = " language =2 ";
                lang = "2";
                break;
            case 3:
                request_lang = " (language =5 OR  language =2) AND word NOT IN ('NEGRO','NEGROS','SILY','SILYS','CHINETOQUE','CHINETOQUES') ";
                lang = "5";
                break;
            case 4:
                request_lang = " language =4 ";
                lang = "4";
                break;
        }

        leftLetters = leftLetters.toUpperCase();
        Log.i("SEARCH", leftLetters);

        // With nothing to search, this returns before any runner starts.
        if ((leftLetters.length() == 0) && specialParameters.size() == 0) {
            return output;
        }

        // Example: "AB?" has one blank, so every letter's allowance is one more than its count on
        // the rack.
        int cntBlankChars = StringUtils.countMatches(leftLetters, "?");

        if (cntBlankChars > BLANK_CHAR_MAX) {
            cntBlankChars = BLANK_CHAR_MAX;
        }

        Map<String, Integer> cntLetter = getCntLetter(leftLetters, cntBlankChars);
        Log.i("REQUEST_COMPLETE_FIELD", "word");
        // The SQL conditions filter by each letter's allowance separately; isGoodWord then checks
        // the total number of blanks a word needs, which these per-letter conditions cannot
        // express.
        String parameters = parametersGenerator(cntLetter, "word");

        Date now = new Date();

        MapWord.cleanMapper();

        // Lengths run from 2 up to the rack length, capped at 26, so "AB?" searches lengths 2 and
        // 3. An empty rack with filters searches lengths 2 to 52 with no letter conditions.
        int loopMax = leftLetters.length() < ALPHABET.length + 1 ? leftLetters.length() : ALPHABET.length;
        if (leftLetters.length() == 0 && specialParameters.size() > 0) {
            loopMax = ALPHABET.length * 2;
        }

        // One request per word length
        for (int i = 2; i <= loopMax; i++) {

            String requestComplete = "SELECT  word, points FROM  words  where lng=" + i + " AND " + request_lang;
            if (leftLetters.length() > 0) {
                requestComplete += " AND " + parameters;
            }

            if (specialParameters.size() > 0) {
                // As a subquery, the LIKE filters apply only to rows that already passed the
                // length, language and letter conditions.
                requestComplete = "SELECT  word, points FROM (" + requestComplete + ") selector " + "WHERE 1=1" + getSpecialParameters(specialParameters);
            }

            Log.i("REQUEST_COMPLETE", requestComplete);
            RequestRunner runner = new RequestRunner(requestComplete, i, cntLetter, cntBlankChars, lang, i == loopMax);
            addRequestRunner(i, runner);
            runner.execute();
        }


        Log.i("REQUEST_TIME_TOTAL", "" + (new Date().getTime() - now.getTime()));
        // The runner with the end flag stops the spinner when it is done. A rack shorter than two
        // letters starts no runner, so the search ends here.
        if (loopMax < 2) {
            ma.searchInProgress(true);
        }

        return output;
    }


    private void addRequestRunner(Integer index, RequestRunner runner) {
        // A runner already stored for this index is cancelled before the new one takes its place.
        if (this.requestRunnerMapping.containsKey(index)) {
            this.requestRunnerMapping.get(index).cancel(true);
            this.requestRunnerMapping.remove(index);
        }
        this.requestRunnerMapping.put(index, runner);
    }

    private void clearRequestRunner() {
        // copy the mapping before cancelling the runners
        Map<Integer, RequestRunner> oldRequestRunnerMapping = new HashMap<>(this.requestRunnerMapping);
        this.requestRunnerMapping.clear();
        // cancel(true) may interrupt the background thread; a cancelled runner skips
        // onPostExecute, so it never reports the search as ended.
        for (Integer i : oldRequestRunnerMapping.keySet()) {
            Objects.requireNonNull(oldRequestRunnerMapping.get(i)).cancel(true);
        }
    }

    private String getSpecialParameters(Map<String, String> specialParameters) {

        String parameterRequest = "";

        if (specialParameters.containsKey("start")) {
            // start matches a prefix, end a suffix and contain a substring anywhere, all joined
            // with AND; e.g. start "RE" adds word LIKE 'RE%'.
            parameterRequest += " AND word LIKE '" + escapeQuotes(specialParameters.get("start")) + "%' ";
        }

        if (specialParameters.containsKey("end")) {
            parameterRequest += " AND word LIKE '%" + escapeQuotes(specialParameters.get("end")) + "' ";
        }
        if (specialParameters.containsKey("contain")) {
            parameterRequest += " AND word LIKE '%" + escapeQuotes(specialParameters.get("contain")) + "%' ";
        }

        return parameterRequest;

    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Returns null when the word needs more blank letters than available
    private Word isGoodWord(Word currentWord, Map<String, Integer> cntLetterExists, int cntBlankChars) {
        Map<String, Integer> cntBlankLetter = new HashMap<>();
        if (cntBlankChars > 0) {
            String word = currentWord.getWord();

            int blanksLeft = cntBlankChars;

            for (String letter : cntLetterExists.keySet()) {
                int cntLetter = cntLetterExists.get(letter);
                // The allowance includes the blanks, so subtracting them gives the real tile
                // count. With rack "AB?" (one blank), A has allowance 2 and real count 1. "AAB"
                // uses one blank, leaving 0, and passes; "AAA" needs two blanks and returns null.
                // A letter not on the rack has real count 0, so each occurrence of it costs a
                // blank.
                cntLetter = cntLetter - cntBlankChars;
                int cntLetterInWord = StringUtils.countMatches(word, letter);
                if (cntLetterInWord > cntLetter) {
                    int blanksUsed = cntLetterInWord - cntLetter;
                    blanksLeft -= blanksUsed;
                    cntBlankLetter.put(letter, blanksUsed);
                    if (blanksLeft < 0) {
                        return null;
                    }
                }
            }
        }

        // The map of letters filled by blanks is stored on the word; it is empty when the rack has
        // no blanks.
        currentWord.setCntBlankLetter(cntBlankLetter);

        return currentWord;
    }


    private Map<String, Integer> getCntLetter(String word, int blankChar) {

        Map<String, Integer> stringCountMap = new HashMap<>();

        for (String letter : ALPHABET) {
            // Every letter starts at the blank count, so with two blanks a letter missing from the
            // rack still allows two occurrences.
            stringCountMap.put(letter, blankChar);
        }

        // split("") yields one-character strings; characters outside ALPHABET, such as ?, are
        // skipped.
        String[] wordList = word.split("");
        for (String letter : wordList) {

            if (stringCountMap.containsKey(letter)) {
                int cnt = stringCountMap.get(letter);
                cnt++;

                stringCountMap.remove(letter);
                stringCountMap.put(letter, cnt);
            }
        }
        return stringCountMap;
    }

    // Builds conditions excluding words with more occurrences of a letter than allowed
    private String parametersGenerator(Map<String, Integer> cntLetter, String key) {

        List<String> stringCondtion = new ArrayList<>();

        for (String letter : cntLetter.keySet()) {
            int maxCount = cntLetter.get(letter);


            if (maxCount > 0) {
                List<String> letters = new ArrayList<>();
                // A letter allowed n times is excluded when it appears n+1 times, so allowance 2
                // for A gives word not like '%A%A%A%'. A zero allowance, which happens only with
                // no blanks and the letter not on the rack, excludes the letter outright.
                for (int i = 0; i < maxCount + 1; i++) {
                    letters.add(letter);
                }
                stringCondtion.add(key + " not like '%" + TextUtils.join("%", letters) + "%'");
            } else {
                stringCondtion.add(key + " not like '%" + letter + "%'");
            }

        }

        // Sorted by string length, longest first, so conditions for letters with higher allowances
        // come before the single-letter exclusions.
        Collections.sort(stringCondtion, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return Integer.compare(s2.length(), s1.length());
            }
        });

        return TextUtils.join(" AND ", stringCondtion);
    }


}
