/*
 * Drives the main word-search screen. It reads a main search box and optional start, end and
 * contain fields, then passes them with the stored preferences to DatabaseHelper on a worker
 * thread. Results appear through a ListWordAdapter and a horizontal row of key buttons that a
 * MapWord change listener refreshes. Ads depend on consent: initConsentAds may call
 * initializeMobileAdsSdk, which builds the banner and loads the first interstitial. After that,
 * searches reload the banner only when no 60-second timer is ticking, and every tenth counted
 * search shows an interstitial. Menu choices write the dictionary and sort order into activity
 * preferences that later searches and word checks receive, and many user and ad actions are logged
 * as Firebase Analytics events.
 */
package com.cytetor.wordfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytetor.wordfinder.adapter.ListWordAdapter;
import com.cytetor.wordfinder.adapter.RecyclerAdapterButton;
import com.cytetor.wordfinder.database.DatabaseHelper;
import com.cytetor.wordfinder.manager.DialogChecker;
import com.cytetor.wordfinder.wordmapper.MapWord;
import com.kobakei.ratethisapp.RateThisApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class MainActivityFinder extends AppCompatActivity {

    /**
     * The activity itself, assigned in onCreate and handed to DatabaseHelper and
     * RecyclerAdapterButton as their activity reference.
     */
    MainActivityFinder ma;
    /**
     * Replaced at the start of every counted or empty search by a fresh adapter built with a null
     * list, so it stays null until the first search. Both the MapWord listener and displayNewList
     * use it.
     */
    private ListWordAdapter adapter;
    private ListView lvWord;
    private ImageButton searchButton;
    private ImageButton buttonClear, buttonClearEnd, buttonClearStart, buttonClearContain, buttonAdvSearch;
    private DatabaseHelper mDBHelper;
    private TextView mTextSearch, mStartSearch, mEndSearch, mContainSearch;
    private FirebaseAnalytics mFirebaseAnalytics;
    public SharedPreferences sharedPref;

    public RecyclerAdapterButton recyclerAdapterButton;
    private InterstitialAd mInterstitialAd;
    /**
     * Set in onActivityResult: true only when the launched activity returned RESULT_OK.
     */
    private boolean fromIntent = false;
    private ProgressBar progressBar;
    private AdView mAdView;
    private ConstraintLayout advSearchBlock;
    private Context mContext;
    /**
     * True while a banner refresh timer is ticking. startSearchAndPopulate reloads the banner only
     * when it is false, which spaces search-driven reloads by the timer length.
     */
    private boolean mTimerRunning =false;
    /**
     * Timer length in milliseconds, 60 seconds, ticking once per second.
     */
    private final int time=60000;
    private DialogChecker dialogChecker;
    /**
     * Mirrors whether the advanced block is shown. It starts false, so the start, end and contain
     * fields are ignored until swapADV opens the block.
     */
    private boolean advBlockVisible=false;
    /**
     * Language code of the default locale, for example "fr". It is used as the prefix of the
     * default dictionary name in the menu.
     */
    public String lang;
    /**
     * Searches counted since the last interstitial attempt; reset to 0 once it passes 9.
     */
    private int countSearch=0;

    private ConsentInformation consentInformation;
    /**
     * Guards initializeMobileAdsSdk, which can be reached both from the synchronous check in
     * initConsentAds and from the consent form callback.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Assigned only inside initializeMobileAdsSdk, so null means the ads SDK has not been set up
     * and onStart leaves the banner alone.
     */
    private FrameLayout adViewContainer;

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start, so the immersive flags are set again each time the activity
        // becomes visible.
        hideNavBar();
        if(adViewContainer==null){
            return;
        }
        // A View can have only one parent, and addView throws if the banner is still attached, so
        // it is detached from its old container before being added back.
        if (mAdView != null && mAdView.getParent() != null) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }
        // If consent no longer allows ads, the banner stays detached. Otherwise it is re-added and
        // a new ad is requested, which also starts a new refresh timer.
        if(consentInformation.canRequestAds()){
            adViewContainer.addView(mAdView);
            changeAd();
        }

    }

    /* WebView */
    public void openWebViewIntent(String url){
        // Opens WebViewActivity with the given url as the "url" extra and request code 12; its
        // result arrives in onActivityResult.
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("url",url);
        startActivityForResult(intent,12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, a cancel included, leaves fromIntent false.
        fromIntent = resultCode == Activity.RESULT_OK;
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createInterstitial(){
        // Without consent, no interstitial is requested and mInterstitialAd keeps its current
        // value.
        if(!consentInformation.canRequestAds()) return;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.interstitiel_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {
                // Stored so the next tenth search can show it. The full-screen callback is
                // attached before any show, so show, dismiss and failure events are all logged.
                mInterstitialAd = interstitialAd;
                Log.i("TAG", "onAdLoaded");
                sendEvent("AdLoaded_interstitiel", "Loaded" );
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        sendEvent("AdDismissed_interstitiel", "AdDismissed" );
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        sendEvent("AdFailedToShow_interstitiel", "AdFailedToShow" );
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        sendEvent("AdShowedFull_interstitiel", "AdShowedFull" );
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                sendEvent("AdFailedToLoad_interstitiel", "FailedToLoad" );
                Log.i("TAG", "AdFailedToLoad_interstitiel");
                // Cleared on failure, so the next tenth search takes the createInterstitial branch
                // and retries the load.
                mInterstitialAd = null;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a launcher tap starts a second copy of this activity that is not the task root, the
        // copy finishes and returns before any view or listener is set up, leaving the running
        // instance in front.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        ma = MainActivityFinder.this;

        // The layout must be set first, because every findViewById below depends on it, including
        // the adViewContainer lookup that initConsentAds may trigger. getPreferences then opens a
        // preferences file private to this activity, holding "dictionary" and "orderby".
        setContentView(R.layout.app_bar_main_activity_finder);
        /* SharedPref */
        sharedPref = MainActivityFinder.this.getPreferences(Context.MODE_PRIVATE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        lang = Locale.getDefault().getLanguage();
        // DatabaseHelper receives the activity twice, once as a Context and once as
        // MainActivityFinder.
        mDBHelper = new DatabaseHelper(this,ma);
        mContext = this;

        lvWord = findViewById(R.id.listview_word);
        buttonClear = findViewById(R.id.clearText);
        buttonClearEnd = findViewById(R.id.clearTextEnd);
        buttonClearStart = findViewById(R.id.clearTextStart);
        buttonClearContain = findViewById(R.id.clearTextContain);
        searchButton = findViewById(R.id.searchButton);
        buttonAdvSearch = findViewById(R.id.buttonAdvSearch);
        advSearchBlock = findViewById(R.id.advSearchBlock);

        /* Boites de texte */
        mTextSearch = findViewById(R.id.search_box);
        mStartSearch = findViewById(R.id.start_search);
        mEndSearch = findViewById(R.id.end_search);
        mContainSearch = findViewById(R.id.contain_search);

        /*AppRate*/
        RateThisApp.init(new RateThisApp.Config(3, 5));
        // RateThisApp records this launch and may show its rating dialog at once. The callback is
        // registered afterwards, and each of its buttons logs a matching event.
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);
        /* Callback listener */
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override public void onYesClicked() {
                sendEvent("RateYesClicked","RateYesClicked");
            }
            @Override public void onNoClicked() {
                sendEvent("RateNoClicked","RateNoClicked");
            }
            @Override public void onCancelClicked() {
                sendEvent("RateCancelClicked","RateCancelClicked");
            }
        });

        /* Recycler Button */
        RecyclerView rcButton = findViewById(R.id.buttonContainer);
        // The button adapter starts with an empty key list; the MapWord listener fills it later
        // through refresh.
        recyclerAdapterButton = new RecyclerAdapterButton(mContext,new ArrayList<String>(), ma);
        rcButton.setHasFixedSize(true);
        rcButton.setLayoutManager(new LinearLayoutManager(mContext,RecyclerView.HORIZONTAL,false));
        rcButton.setAdapter(recyclerAdapterButton);

        /* Progress Bar */
        progressBar = findViewById(R.id.progressBar); progressBar.setVisibility(View.GONE);

        /* editor handler*/
        mTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this reads as (event present and Enter key) or
                // the Done action. Returning false leaves the action unconsumed, so the default
                // editor handling still runs.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    startSearchAndPopulate(null);
                }
                return false;
            }
        });
        mTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the box holds text; clearText also hides
                // it directly.
                if (!"".contentEquals(s) && !TextUtils.isEmpty(s)) {
                    buttonClear.setVisibility(View.VISIBLE);
                } else {
                    buttonClear.setVisibility(View.GONE);
                }
            }
        });

        /* editor handler*/
        mStartSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same trigger as the main box: Enter or Done in the start field runs the whole
                // search, not a start-only search.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    startSearchAndPopulate(null);
                }
                return false;
            }
        });
        mStartSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the start field's clear button only while that field holds text.
                if (!"".contentEquals(s) && !TextUtils.isEmpty(s)) {
                    buttonClearStart.setVisibility(View.VISIBLE);
                } else {
                    buttonClearStart.setVisibility(View.GONE);
                }
            }
        });
        /* editor handler*/
        mEndSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done in the end field also runs the whole search.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    startSearchAndPopulate(null);
                }
                return false;
            }
        });
        mEndSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (!"".contentEquals(s) && !TextUtils.isEmpty(s)) {
                    buttonClearEnd.setVisibility(View.VISIBLE);
                } else {
                    buttonClearEnd.setVisibility(View.GONE);
                }
            }
        });
        /* editor handler*/
        mContainSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done in the contain field also runs the whole search.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    startSearchAndPopulate(null);
                }
                return false;
            }
        });
        mContainSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (!"".contentEquals(s) && !TextUtils.isEmpty(s)) {
                    buttonClearContain.setVisibility(View.VISIBLE);
                } else {
                    buttonClearContain.setVisibility(View.GONE);
                }
            }
        });

        // Consent is requested before the toolbar is set up. If consent from an earlier session
        // already allows ads, the banner and interstitial are created during onCreate.
        initConsentAds();

        /* Toolbar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /* onStateChange update */
        MapWord.setListenerChange(new MapWord.MapWordListener(){
            @Override
            public void onChange(final String word, final boolean isFirst){
                // The work passes through a new thread and then back onto the UI thread.
                // isFinishing is checked on both sides because the activity can finish in between.
                new Thread(){
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        // For the first key, the list is rebuilt from that key's
                                        // words and the first button is selected. This needs
                                        // adapter, which startSearchAndPopulate assigns before the
                                        // lookup starts. The button row is refreshed with the
                                        // current keys on every change.
                                        if(isFirst){
                                            adapter.update(MapWord.getListWord(word));
                                            lvWord.setAdapter(adapter);
                                            recyclerAdapterButton.setSelectedItem(0);
                                        }
                                        recyclerAdapterButton.refresh(MapWord.getKeys());
                                    }
                                }
                            });
                        }

                    }
                }.start();
            }
        });

    }

    private void initConsentAds(){
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        // requestConsentInfoUpdate is asynchronous. Its success callback shows the consent form
        // only when one is required, then starts the SDK if ads are allowed; a failure is only
        // logged.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,formError -> {
                                if (formError != null) {
                                    Log.w("SCRABBLE.WebViewActivity", String.format("%s: %s",formError.getErrorCode(),formError.getMessage()));
                                }
                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                }

                            });
                },
                formError -> Log.w("SCRABBLE.WebViewActivity", String.format("%s: %s",formError.getErrorCode(),formError.getMessage())));

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so the first caller sees false and proceeds, and
        // every later caller returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
            }
        });

        // The interstitial load starts without waiting for the initialization callback, which does
        // nothing.
        createInterstitial();

        // The banner's listener, unit id and container are set before loadBanner adds the size and
        // requests an ad, because an AdView needs both its size and its unit id before loadAd.
        mAdView = new AdView(this);
        adViewContainer = findViewById(R.id.adViewContainer);
        /*AdView*/
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                sendEvent("AdLoaded_banner", "Loaded" );
            }
            @Override
            public void onAdOpened() {
                sendEvent("AdOpened_banner", "Opened" );
            }
            @Override
            public void onAdClosed() {
                sendEvent("AdClosed_banner", "Closed" );
            }
        });

        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        adViewContainer.addView(mAdView);

        loadBanner();
    }

    /* Send Events */
    public void sendEvent(String eventName, String param){
        // The event name is also the only bundle key. For example,
        // sendEvent("WordChecker","WordChecker") logs event WordChecker with
        // WordChecker=WordChecker.
        Bundle bundle = new Bundle();
        bundle.putString(eventName,param);
        mFirebaseAnalytics.logEvent(eventName,bundle);
    }

    /* Search Events */
    public void sendSearchEvent(String param, Map<String,String> advancedSearch){
        // Logs one extra event for each advanced key present, then always logs the plain search
        // event. Example: {start=re, end=ing} logs search_start, search_end, then search.
        if(advancedSearch.size()>0){
            if(advancedSearch.containsKey("start")){
                Bundle bundle = new Bundle();
                bundle.putString("search_start", advancedSearch.get("start"));
                mFirebaseAnalytics.logEvent("search_start",bundle);
            }
            if(advancedSearch.containsKey("end")){
                Bundle bundle = new Bundle();
                bundle.putString("search_end", advancedSearch.get("end"));
                mFirebaseAnalytics.logEvent("search_end",bundle);
            }
            if(advancedSearch.containsKey("contain")){
                Bundle bundle = new Bundle();
                bundle.putString("search_contain", advancedSearch.get("contain"));
                mFirebaseAnalytics.logEvent("search_contain",bundle);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("search", param);
        mFirebaseAnalytics.logEvent("search",bundle);
    }

    /* Request an ad */
    private void loadBanner() {

        // The adaptive size must be set before changeAd calls loadAd.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);
        changeAd();
    }

    /* Adapt Banner ad*/
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts physical pixels to a density-independent width. Example: 1080 px at density
        // 2.75 gives 392.7, which the cast truncates to 392.
        int adWidth = (int) (adWidthPixels / density);

        // Returns an anchored adaptive banner size for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void openChecker(MenuItem i) {
        // The dialog is built once, given a transparent window background and reused; each open
        // still logs a WordChecker event.
        if(dialogChecker==null) {
            dialogChecker = new DialogChecker(MainActivityFinder.this, true, null);
            dialogChecker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialogChecker.show();
        sendEvent("WordChecker","WordChecker");
    }

    private void startTimer(){
        // Each call starts a separate timer. The flag turns true at its ticks and false when its
        // 60 seconds run out.
        new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) { mTimerRunning=true;}

            public void onFinish() { mTimerRunning=false; }
        }.start();
    }

    private void changeAd(){
        // Needs mAdView, which initializeMobileAdsSdk creates. With consent withdrawn, nothing is
        // loaded and no timer starts.
        if(consentInformation.canRequestAds()) {
            startTimer();
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /* Handler quit */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finishAffinity also finishes the activities below this one in the task, so only the task
        // root that quits calls it: a second launch that finishes in onCreate, or a destroy for a
        // configuration change, leaves the running app open.
        if (isFinishing() && isTaskRoot()) {
            finishAffinity();
        }
        finish();
    }

    /* Loading */
    public void searchInProgress(final boolean isStop){
        // Routed through runOnUiThread so worker threads can call it. true ends the loading state
        // (spinner hidden, search button shown); false starts it (search button hidden, spinner
        // shown).
        new Thread(){
            @Override
            public void run() {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if(isStop){
                                    progressBar.setVisibility(View.GONE);
                                    searchButton.setVisibility(View.VISIBLE);
                                }else{
                                    searchButton.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /* Hide Navbar */
    private void hideNavBar(){
        // Hides the navigation bar. IMMERSIVE_STICKY lets a swipe from the screen edge show it for
        // a moment before it hides again.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /* Toast */
    public void toastMe(final String msg){
        // Despite the name, it shows a long Snackbar on the content root. It posts to the UI
        // thread, so worker threads can call it.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            });
        }
    }

    /**
     * Only the main search box loses focus; the advanced fields keep theirs.
     */
    public void cleanBoxFocus(){
        mTextSearch.clearFocus();
    }

    public void clearText(View v){
        // The View parameter matches the signature of a layout click handler. setText("") also
        // fires the box's TextWatcher, which hides the same button.
        mTextSearch.setText("");
        buttonClear.setVisibility(View.GONE);
    }

    public void clearTextEnd(View v){
        mEndSearch.setText("");
        buttonClearEnd.setVisibility(View.GONE);
    }

    public void clearTextStart(View v){
        mStartSearch.setText("");
        buttonClearStart.setVisibility(View.GONE);
    }

    public void clearTextContain(View v){
        mContainSearch.setText("");
        buttonClearContain.setVisibility(View.GONE);
    }

    public void swapADV(View v){
        // Visibility uses the old flag and the icon uses the new one. From hidden, the block turns
        // VISIBLE, the flag becomes true and the up icon is shown.
        advSearchBlock.setVisibility(advBlockVisible ? View.GONE : View.VISIBLE);
        advBlockVisible = ! advBlockVisible;
        buttonAdvSearch.setBackground(ContextCompat.getDrawable(mContext,advBlockVisible ? R.drawable.upbutton : R.drawable.downbutton));
    }

    /**
     * A wrapper with a View parameter so the search can serve as a click handler;
     * startSearchAndPopulate ignores its argument.
     */
    public void callStartSearchAndPopulate(View v) { startSearchAndPopulate(null); }

    public void startSearchAndPopulate(View view){
        // Search-driven banner reloads happen only when no refresh timer is ticking.
        if(!mTimerRunning){ changeAd(); }
        // Too many "?" blanks only shows a warning; the search still continues below.
        if(StringUtils.countMatches(mTextSearch.getText().toString(),"?")>DatabaseHelper.BLANK_CHAR_MAX){
            toastMe(getResources().getString(R.string.blank));
        }
        // A fresh adapter with a null list clears the old results before the new lookup.
        adapter = new ListWordAdapter(getApplicationContext(),null,MainActivityFinder.this);
        lvWord.setAdapter(adapter);
        Map<String,String> advMap = new HashMap<>();
        // Advanced fields count only while their block is open; each is trimmed and blank ones are
        // dropped. Example: start " re ", contain "", end "ing" gives {start=re, end=ing}.
        if(advBlockVisible){
            String start = mStartSearch.getText().toString().trim();
            String end = mEndSearch.getText().toString().trim();
            String contain = mContainSearch.getText().toString().trim();

            if(!"".equals(start)){
                advMap.put("start",start);
            }
            if(!"".equals(contain)){
                advMap.put("contain",contain);
            }
            if(!"".equals(end)){
                advMap.put("end",end);
            }
        }
        // With nothing to search, the loading state is reset and the method returns without
        // counting the search. The main box is not trimmed, so a box of spaces still goes on to
        // the lookup.
        if ("".equals(mTextSearch.getText().toString()) && advMap.size()==0) {
            searchInProgress(true);
            return;
        }
        // Counted before the lookup starts; the check after the thread starts uses this value.
        countSearch++;
        new Thread(){
            @Override
            public void run() {
                if (!isFinishing()) {
                    // Inside run, this is the new Thread object, so each search locks its own
                    // fresh object. Keyboard hiding is posted to the UI thread, and the lookup
                    // starts without waiting for it.
                    synchronized (this) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    View view = MainActivityFinder.this.getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                }
                            }
                        });
                        // getMapWord receives the raw main text, the preferences holding the
                        // chosen dictionary and order, and the advanced map. In this class, the
                        // result list changes only through the MapWord listener and
                        // displayNewList.
                        mDBHelper.getMapWord(mTextSearch.getText().toString(), sharedPref, advMap);
                    }
                }
            }
        }.start();
        // Runs right after the worker starts, without waiting for results. On the tenth counted
        // search the counter resets and a loaded interstitial is shown; if none is loaded, a new
        // load starts for a later round. Searches 1 to 9 skip this block.
        if(countSearch>9){
            countSearch=0;
            if(mInterstitialAd!=null) {
                mInterstitialAd.show(this);
            }else{
                createInterstitial();
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }
    }

    public void displayNewList(View view){
        // Uses the text of the tapped button's textSingleButton as the key, shows that key's words
        // and scrolls to the top. adapter must already exist from a search.
        adapter.update(MapWord.getListWord(((TextView)view.findViewById(R.id.textSingleButton)).getText().toString()));
        lvWord.setSelectionFromTop(0,0);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_finder, menu);
        // The default is the device language plus "_osd7", as in DatabaseHelper, so the checked
        // item names the dictionary that is searched: "fr_osd7" or "en_osd7".
        String dictionary = sharedPref.getString("dictionary", lang+"_osd7");
        // Works in two steps: the stored name picks an index, and the index picks the item. A name
        // outside the six, such as "de_osd7" on a German device, leaves -1 and falls to the
        // default, which checks the English item.
        int res = -1;
        switch (dictionary) {
            case "fr": res = 0; break;
            case "en_osd7": res = 1; break;
            case "en_csw19": res = 2; break;
            case "fr_osd7": res = 3; break;
            case "fr_osd8": res = 4; break;
            case "en": res = 5; break;
        }
        switch (res){
            case 0: menu.findItem(R.id.nav_french).setChecked(true); break;
            case 1: menu.findItem(R.id.nav_english_osd7).setChecked(true); break;
            case 2: menu.findItem(R.id.nav_english_csw19).setChecked(true); break;
            case 3: menu.findItem(R.id.nav_french_osd7).setChecked(true); break;
            case 4: menu.findItem(R.id.nav_french_osd8).setChecked(true); break;
            case 5: menu.findItem(R.id.nav_english).setChecked(true); break;
            default: menu.findItem(R.id.nav_english).setChecked(true); break;
        }
        // An orderby of 0, which is also the default, checks alphabetic; any other value checks
        // points.
        if(sharedPref.getInt("orderby", 0)==0){
            menu.findItem(R.id.nav_alphabetic).setChecked(true);
        }else{
            menu.findItem(R.id.nav_points).setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle action bar item clicks here. The action bar will automatically handle clicks on the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Each dictionary and sort item stores its choice, checks itself and logs the choice, and
        // later searches and word checks receive it through sharedPref. The points item writes
        // with commit, which blocks until written; the others use apply, which writes in the
        // background. The share items leave preferences alone.
        switch (id){
            case R.id.nav_english: editor.putString("dictionary", "en").apply(); item.setChecked(true);sendEvent("dictionary_selector","en"); break;
            case R.id.nav_french: editor.putString("dictionary", "fr").apply(); item.setChecked(true); sendEvent("dictionary_selector","fr"); break;
            case R.id.nav_english_osd7: editor.putString("dictionary", "en_osd7").apply(); item.setChecked(true); sendEvent("dictionary_selector","en_osd7");  break;
            case R.id.nav_english_csw19: editor.putString("dictionary", "en_csw19").apply(); item.setChecked(true); sendEvent("dictionary_selector","en_csw19"); break;
            case R.id.nav_french_osd7: editor.putString("dictionary", "fr_osd7").apply(); item.setChecked(true); sendEvent("dictionary_selector","fr_osd7"); break;
            case R.id.nav_french_osd8: editor.putString("dictionary", "fr_osd8").apply(); item.setChecked(true); sendEvent("dictionary_selector","fr_osd8"); break;
            case R.id.nav_alphabetic: editor.putInt("orderby", 0).apply(); item.setChecked(true); sendEvent("orderby","0");  break;
            case R.id.nav_points: editor.putInt("orderby", 1).commit(); item.setChecked(true); sendEvent("orderby","1"); break;
            case R.id.nav_share: shareIt("ShareButtonAction"); break;
            case R.id.nav_share2: shareIt("ShareButtonAction2"); break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareIt(String shareButtonAction) {
        // Builds a plain-text send intent with the app name as subject and share_text as body,
        // shown through a chooser. The event name passed in tells the two share menu items apart.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.share_text));
        Bundle bundle = new Bundle();
        bundle.putString("ShareIt","Used");
        mFirebaseAnalytics.logEvent(shareButtonAction,bundle);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
    }

    /* CheckMyWord */
    public boolean checkMyWord(String word){
        // Passes sharedPref, which carries the dictionary chosen in the menu.
        return mDBHelper.checkWord(word,sharedPref);
    }
}
