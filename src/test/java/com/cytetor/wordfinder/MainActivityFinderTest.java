/*
 * Robolectric tests that start MainActivityFinder from the package's launcher intent and drive it
 * through its views, toolbar menu and dialogs, checking word lists, length buttons, dictionary
 * choice, links, sharing, rating and ads. Every test goes through launch, which stores the new
 * activity in the field that the view helpers read. Searches answer from other threads, so tests
 * wait with await or awaitButtons, which run the main looper until the condition holds, and settle
 * runs after each test to drain answers that arrive late. Analytics are checked through the lines
 * the FirebaseAnalytics stub writes to the log under its tag.
 */
package com.cytetor.wordfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cytetor.wordfinder.wordmapper.MapWord;
import com.google.android.gms.ads.AdView;
import com.kobakei.ratethisapp.RateThisApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** Drives the app as a user would, from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFinderTest {

    /**
     * Set by launch, and replaced by each later launch, so in the rate test the helpers always
     * follow the newest instance.
     */
    private MainActivityFinder activity;

    /**
     * Builds the activity without starting it. Callers choose how far to drive its lifecycle:
     * launch goes through setup, while the first test stops after create.
     */
    private ActivityController<MainActivityFinder> controller() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivityFinder.class, launch);
    }

    /**
     * The first-run messages then time out, so that a later message shows at once: one that waits
     * for another to go is held weakly, and the garbage collector may drop it.
     */
    private void launch() {
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views and menu exist before any helper reads them.
        activity = controller().setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Lets a search's last answers land before the next test, as its tasks outlive the test. */
    @After
    public void settle() throws InterruptedException {
        // Twenty rounds give about 200 ms of real time, and the looper is idled after each sleep
        // so that results posted from worker threads run inside this test.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock too, until the condition holds, as the search answers from
     * other threads and a message waits for the one before it to go.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds: 300 sleeps of 10 ms give about 3 s of real time, and 300 steps of 50
        // ms give 15 s of looper clock. The assert below fails the test if the condition never
        // held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private EditText box(int id) {
        return activity.findViewById(id);
    }

    private void search(String letters) {
        box(R.id.search_box).setText(letters);
        activity.findViewById(R.id.searchButton).performClick();
    }

    /**
     * Labels of the length buttons, in child order. Only buttons the RecyclerView has laid out as
     * children are seen.
     */
    private List<String> buttons() {
        RecyclerView container = activity.findViewById(R.id.buttonContainer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            labels.add(((TextView) container.getChildAt(i).findViewById(R.id.textSingleButton)).getText().toString());
        }
        return labels;
    }

    private void awaitButtons(String... labels) throws InterruptedException {
        // The list must hold words as well as show exactly these labels in this order, so the wait
        // covers the words as well as the buttons.
        await(() -> list().getAdapter().getCount() > 0 && buttons().equals(Arrays.asList(labels)));
    }

    private void tapButton(String label) {
        RecyclerView container = activity.findViewById(R.id.buttonContainer);
        // A label that is not shown gives index -1, and getChildAt then returns null, so the click
        // fails with a NullPointerException rather than tapping the wrong button.
        container.getChildAt(buttons().indexOf(label)).performClick();
        idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.listview_word);
    }

    private List<String> words() {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            words.add(((TextView) row(i).findViewById(R.id.text_word)).getText().toString());
        }
        return words;
    }

    private View row(int position) {
        // No recycled view is passed, so each call builds a fresh row from the adapter, and rows
        // that are not on screen can still be read.
        return list().getAdapter().getView(position, null, list());
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int itemId) {
        // Runs the item's action as if the user had chosen it from the menu, then drains the
        // looper so that any work it posted is done.
        menu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static boolean logged(String line) {
        // Whole messages are compared. The stub writes the event name and then key=value for each
        // parameter, so a search for TAC logs "search search=TAC".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals(line));
    }

    private static boolean shows(View view, String pattern) {
        // String.matches must match the whole text, not just part of it.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches(pattern)) {
            return true;
        }
        // Depth-first walk over the whole view tree, which stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), pattern)) return true;
            }
        }
        return false;
    }

    @Test
    public void launchCopiesTheDictionaryAndShowsTheMenu() throws Exception {
        launch();
        // CAT being found right after setup shows that the dictionary is ready.
        assertTrue(activity.checkMyWord("CAT"));
        assertEquals(11, menu().size());

        // A second copy whose task already has a root must finish itself during create.
        ActivityController<MainActivityFinder> second = controller();
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void rackSearchGroupsWordsByLengthShortestFirst() throws Exception {
        launch();
        search("tac");
        // TAC gives words of lengths 2 and 3 only, and the list opens on the shortest length.
        awaitButtons("2", "3");
        assertEquals(Arrays.asList("AT", "TA"), words());
        // Points column of the first row, AT.
        assertEquals("2", ((TextView) row(0).findViewById(R.id.text_points)).getText().toString());
        // Waits for the timing message that follows a search.
        await(() -> shows(activity.getWindow().getDecorView(), "[0-9.]+ seconds"));

        // Words set outright for a length are the ones its button then shows.
        MapWord.setListWord("3", MapWord.getListWord("2"));
        tapButton("3");
        assertEquals(Arrays.asList("AT", "TA"), words());
    }

    @Test
    public void blanksFillMissingLettersInRedUpToTwo() throws Exception {
        launch();
        // A third blank brings the message, and the search still runs, with two; no word starts
        // with J, so no timing message takes its place.
        activity.findViewById(R.id.buttonAdvSearch).performClick();
        box(R.id.start_search).setText("J");
        search("A???");
        idle();
        // Pattern.quote makes the blank message match literally, even if it holds regex signs.
        assertTrue(shows(activity.getWindow().getDecorView(), Pattern.quote(activity.getString(R.string.blank))));
        // The logged term keeps all three blanks, even though only two are used.
        await(() -> logged("search search=A???"));
        // Closing the block again stops the J filter from applying to the searches below.
        activity.findViewById(R.id.buttonAdvSearch).performClick();

        search("T?");
        // Only one length is found, so there is only one button.
        awaitButtons("2");
        // ZA and QI would need two blanks.
        assertEquals(Arrays.asList("AT", "TA"), words());

        // TAC plus one blank reaches lengths 2 to 4. In length 4, CATS is the third row, and its S
        // at index 3 is the only letter the blank supplied, so it carries the single red span.
        search("TAC?");
        awaitButtons("2", "3", "4");
        tapButton("4");
        assertEquals(Arrays.asList("ACTS", "CAST", "CATS", "COAT", "SCAT", "TACO", "TACT"), words());
        Spanned cats = (Spanned) ((TextView) row(2).findViewById(R.id.text_word)).getText();
        ForegroundColorSpan[] red = cats.getSpans(0, cats.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(3, cats.getSpanStart(red[0]));
    }

    @Test
    public void emptyBoxSearchesOnlyWithAnAdvancedFilter() throws Exception {
        launch();
        ShadowLog.reset();
        // With an empty box and no filter, nothing is searched: no event is logged and the list
        // stays empty.
        search("");
        idle();
        assertFalse(logged("search search="));
        assertEquals(0, list().getAdapter().getCount());

        activity.findViewById(R.id.buttonAdvSearch).performClick();
        box(R.id.start_search).setText("CA");
        // Pressing done in a filter box starts a search even when the main box is empty.
        box(R.id.start_search).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Every word starting with CA adds its length. The list opens on length 3, where CAT is
        // the only word.
        awaitButtons("3", "4", "6", "9", "10");
        assertEquals(Arrays.asList("CAT"), words());
    }

    @Test
    public void advancedBlockFiltersOnlyWhileShown() throws Exception {
        launch();
        View block = activity.findViewById(R.id.advSearchBlock);
        View arrow = activity.findViewById(R.id.buttonAdvSearch);
        assertEquals(View.GONE, block.getVisibility());
        arrow.performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        // The arrow's background comes from the up drawable while the block is open, and from the
        // down drawable once it is closed.
        assertEquals(R.drawable.upbutton, shadowOf(arrow.getBackground()).getCreatedFromResId());

        box(R.id.end_search).setText("S");
        box(R.id.contain_search).setText("A");
        box(R.id.search_box).setText("TACO?");
        // Pressing done in the contain box searches with all three filters: it must end in S,
        // contain A, and use the letters TACO plus one blank.
        box(R.id.contain_search).onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitButtons("4", "5");
        // Length 4 keeps only ACTS and CATS under these filters.
        assertEquals(Arrays.asList("ACTS", "CATS"), words());

        arrow.performClick();
        assertEquals(View.GONE, block.getVisibility());
        assertEquals(R.drawable.downbutton, shadowOf(arrow.getBackground()).getCreatedFromResId());
        // With the block hidden, the filters still typed in it are ignored, so TACO alone gives
        // lengths 2 to 4.
        search("TACO");
        awaitButtons("2", "3", "4");
    }

    @Test
    public void quotesInAFilterFindNothingWithoutBreakingTheQuery() throws Exception {
        launch();
        activity.findViewById(R.id.buttonAdvSearch).performClick();
        // A single quote in the contain filter must match nothing without making the search fail.
        box(R.id.contain_search).setText("'");
        ShadowLog.reset();
        search("TAC");
        // A search that finds nothing adds no buttons to wait for, so the wait is on a log line
        // under this tag instead.
        await(() -> !ShadowLog.getLogsForTag("REQUEST_TIME_2_3").isEmpty());
        idle();
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void lengthButtonShowsItsWordsAndMovesTheHighlight() throws Exception {
        launch();
        search("TAC");
        awaitButtons("2", "3");
        tapButton("3");
        assertEquals(Arrays.asList("ACT", "CAT"), words());
        RecyclerView container = activity.findViewById(R.id.buttonContainer);
        // Each button holds a normal view and a selected view. The tapped second button hides its
        // normal view and shows its selected one, while the first shows its normal view again.
        assertEquals(View.VISIBLE, container.getChildAt(0).findViewById(R.id.normal).getVisibility());
        assertEquals(View.VISIBLE, container.getChildAt(1).findViewById(R.id.selected).getVisibility());
        assertEquals(View.INVISIBLE, container.getChildAt(1).findViewById(R.id.normal).getVisibility());
    }

    @Test
    public void clearButtonsShowWithTextAndEmptyTheirBox() {
        launch();
        // Each pair is a text box and the clear button that goes with it.
        int[][] pairs = {{R.id.search_box, R.id.clearText}, {R.id.start_search, R.id.clearTextStart},
                {R.id.end_search, R.id.clearTextEnd}, {R.id.contain_search, R.id.clearTextContain}};
        for (int[] pair : pairs) {
            View clear = activity.findViewById(pair[1]);
            // A clear button is hidden while its box is empty and appears as soon as the box has
            // text.
            assertEquals(View.GONE, clear.getVisibility());
            box(pair[0]).setText("AB");
            assertEquals(View.VISIBLE, clear.getVisibility());
            clear.performClick();
            assertEquals("", box(pair[0]).getText().toString());
            assertEquals(View.GONE, clear.getVisibility());
        }
    }

    @Test
    public void defaultDictionaryIsTheCheckedOneAndAChoiceChangesIt() throws Exception {
        launch();
        // The dictionary checked by default finds ZA.
        assertTrue(menu().findItem(R.id.nav_english_osd7).isChecked());
        search("AZ");
        awaitButtons("2");
        assertEquals(Arrays.asList("ZA"), words());

        choose(R.id.nav_english_csw19);
        assertTrue(menu().findItem(R.id.nav_english_csw19).isChecked());
        // The choice is stored under "dictionary", so it outlives the activity.
        assertEquals("en_csw19", activity.sharedPref.getString("dictionary", null));
        search("HC");
        awaitButtons("2");
        assertEquals(Arrays.asList("CH"), words());
        // CH is found only once csw19 has been chosen.
        assertTrue(activity.checkMyWord("CH"));

        // Each choice swaps the list that checkMyWord uses. CH and ZA are absent from nav_english,
        // and SILY is found with nav_french_osd7 but not with nav_french_osd8.
        choose(R.id.nav_english);
        assertFalse(activity.checkMyWord("CH"));
        assertFalse(activity.checkMyWord("ZA"));
        choose(R.id.nav_french_osd8);
        assertTrue(activity.checkMyWord("EMOJI"));
        assertFalse(activity.checkMyWord("SILY"));
        choose(R.id.nav_french_osd7);
        assertTrue(activity.checkMyWord("SILY"));
        choose(R.id.nav_french);
        assertTrue(activity.checkMyWord("TCHAT"));
    }

    @Test
    public void pointsOrderPutsHigherScoresFirst() throws Exception {
        launch();
        choose(R.id.nav_points);
        // The points order is stored as 1 under "orderby".
        assertEquals(1, activity.sharedPref.getInt("orderby", 0));
        search("TAC?");
        awaitButtons("2", "3", "4");
        tapButton("3");
        // ACT and CAT come before ATE, EAT and TEA, and each group is in alphabetical order.
        assertEquals(Arrays.asList("ACT", "CAT", "ATE", "EAT", "TEA"), words());

        choose(R.id.nav_alphabetic);
        // Tapping another length and then 3 again rebuilds the length-3 list under the new order.
        tapButton("2");
        tapButton("3");
        assertEquals(Arrays.asList("ACT", "ATE", "CAT", "EAT", "TEA"), words());
    }

    @Test
    public void checkerColoursTheTypedWord() {
        launch();
        choose(R.id.nav_checker);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText word = dialog.findViewById(R.id.search_word);
        // A word gets one text colour even in mixed case with a trailing space, a non-word gets a
        // second colour and an empty box a third.
        word.setText("cAt ");
        assertEquals(Color.parseColor("#0C7904"), word.getCurrentTextColor());
        word.setText("CATX");
        assertEquals(Color.parseColor("#B40022"), word.getCurrentTextColor());
        word.setText("");
        assertEquals(Color.parseColor("#2B1823"), word.getCurrentTextColor());
        // Opening the checker is logged as an event.
        assertTrue(logged("WordChecker WordChecker=WordChecker"));
    }

    @Test
    public void linkOpensTheWordsWiktionaryPage() throws Exception {
        launch();
        search("TAC");
        awaitButtons("2", "3");
        tapButton("3");
        // Row 1 of length 3 is CAT, and its link opens the word's page in lower case.
        row(1).findViewById(R.id.wordLink).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://en.wiktionary.org/wiki/cat", intent.getStringExtra("url"));

        // The page is built from the intent that was just captured, so it loads the extra's URL.
        // Once finished, its result is RESULT_OK.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("https://en.wiktionary.org/wiki/cat", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // With a French dictionary the link goes to French Wiktionary. Row 0 of length 4 is CHAT.
        choose(R.id.nav_french_osd7);
        search("CHAT");
        awaitButtons("2", "4");
        tapButton("4");
        row(0).findViewById(R.id.wordLink).performClick();
        assertEquals("https://fr.wiktionary.org/wiki/chat", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void shareSendsTheAppText() {
        launch();
        choose(R.id.nav_share2);
        // The share item starts a chooser that wraps a send intent carrying the app's share text,
        // with the app name as its subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(logged("ShareButtonAction2 ShareIt=Used"));
    }

    @Test
    public void ratePromptAfterThreeDaysAndFiveLaunchesLogsEachAnswer() {
        Context context = RuntimeEnvironment.getApplication();
        int[] answers = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        String[] events = {"RateYesClicked", "RateNoClicked", "RateCancelClicked"};
        for (int i = 0; i < answers.length; i++) {
            // Each round clears the stub's preferences, since Rate now and No, thanks both leave
            // an opt-out behind. The install date is set one second beyond three days ago, so only
            // the launch count holds the dialog back.
            context.getSharedPreferences(RateThisApp.PREFS_NAME, Context.MODE_PRIVATE).edit().clear()
                    .putLong(RateThisApp.KEY_INSTALL_DATE, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 1000).commit();
            // Launches 1 to 4 must show no dialog. The fifth launch below must show it.
            for (int launches = 1; launches < 5; launches++) {
                launch();
                assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
                activity.finish();
            }
            launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // Each round presses a different button and expects its own logged event.
            dialog.getButton(answers[i]).performClick();
            idle();
            assertTrue(logged(events[i] + " " + events[i] + "=" + events[i]));
            activity.finish();
            // Without this reset, the next round would find the dialog from this round as the
            // latest one.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void consentLetsTheBannerAndEveryTenthSearchShowAds() throws Exception {
        launch();
        ViewGroup container = activity.findViewById(R.id.adViewContainer);
        // After consent, the stub AdView is the only child of the container, and its immediate
        // load is logged.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertTrue(logged("AdLoaded_banner AdLoaded_banner=Loaded"));
        // Nine searches show no full-screen ad. The tenth shows one, and the stub reports it shown
        // and then dismissed at once.
        for (int i = 0; i < 9; i++) {
            search("AT");
        }
        assertFalse(logged("AdShowedFull_interstitiel AdShowedFull_interstitiel=AdShowedFull"));
        search("AT");
        assertTrue(logged("AdShowedFull_interstitiel AdShowedFull_interstitiel=AdShowedFull"));
        assertTrue(logged("AdDismissed_interstitiel AdDismissed_interstitiel=AdDismissed"));
        // The tenth search still gives its results after the ad.
        awaitButtons("2");
    }

    @Test
    public void searchesAreReportedWithTheirFilters() throws Exception {
        launch();
        activity.findViewById(R.id.buttonAdvSearch).performClick();
        box(R.id.start_search).setText("C");
        search("TAC");
        awaitButtons("3");
        assertTrue(logged("search search=TAC"));
        // Each filter that is set is logged as its own event, next to the search term.
        assertTrue(logged("search_start search_start=C"));
        // The dictionary is logged only when the user chooses one from the menu, not at launch.
        assertFalse(logged("dictionary_selector dictionary_selector=en"));
        choose(R.id.nav_english);
        assertTrue(logged("dictionary_selector dictionary_selector=en"));
    }
}
