/*
 * Runs the whole pre-game flow inside one activity by swapping the children of a single
 * FrameLayout: a privacy screen tied to a stored hash of the bundled policy page, a login screen,
 * a compliance check, an optional cloud-save download, a start screen and a cloud-save manager.
 * The flow ends in launchGame, which starts the game activity and finishes this one. Every call
 * into the SDK goes through reflection on the bridge class, and each operation it starts is
 * followed by polling an integer state on the main-thread Handler, not by a callback. The poll
 * runnables live in fields so onDestroy can remove them, and a new poll overwrites the field of
 * the one before it. Dialogs, buttons, icons and the spinner are all built in code from the colour
 * constants below.
 */
package org.seldalix.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen activity that shows privacy policy, TapTap login,
 * start game screen and cloud save management as a multi-step flow in the same activity.
 * Features MD3 dark theme.
 *
 * Step 0: Privacy Policy
 * Step 1: TapTap Login
 * Step 2: Start Game (with account info)
 * Step 3: Cloud Save
 */
public class PrivacyPolicyActivity extends Activity {
  private static final String TAG = "PrivacyPolicy";
  /**
   * Consent is stored as the hex hash of the policy asset under this key in this private
   * preferences file. hasConsented compares the stored value with the hash of the current asset,
   * so any edit to privacy_policy.html makes the stored value stop matching and the privacy step
   * is shown again.
   */
  private static final String PREFS_NAME = "privacy_policy_prefs";
  private static final String KEY_CONSENT_HASH = "consent_hash";

  // Step constants
  private static final int STEP_PRIVACY = 0;
  /**
   * mCurrentStep holds one of these four values, set at the top of each show*Step method. Only
   * STEP_CLOUD_SAVE changes behaviour: back navigation and the API 33 back callback test for it,
   * and the other values are only stored.
   */
  private static final int STEP_TAPTAP_LOGIN = 1;
  private static final int STEP_START_GAME = 2;
  private static final int STEP_CLOUD_SAVE = 3;

  // MD3 Dark Theme Color Palette
  private static final int COLOR_SURFACE = 0xFF1C1B1F;
  /**
   * These ARGB colours are applied through GradientDrawable, setTextColor and Paint. The CSS
   * injected into the policy page repeats several of them as literal hex strings, so changing a
   * constant here does not restyle that page.
   */
  private static final int COLOR_SURFACE_CONTAINER = 0xFF2B2930;
  private static final int COLOR_SURFACE_CONTAINER_HIGH = 0xFF36343B;
  private static final int COLOR_ON_SURFACE = 0xFFE6E1E5;
  private static final int COLOR_ON_SURFACE_VARIANT = 0xFFCAC4D0;
  private static final int COLOR_PRIMARY = 0xFFD0BCFF;
  private static final int COLOR_ON_PRIMARY = 0xFF381E72;
  private static final int COLOR_TERTIARY = 0xFFEFB8C8;
  private static final int COLOR_ON_TERTIARY = 0xFF492532;
  private static final int COLOR_OUTLINE = 0xFF938F99;
  private static final int COLOR_ERROR = 0xFFF2B8B5;
  private static final int COLOR_ON_ERROR = 0xFF601410;
  /**
   * White with alpha 0x33, used only as the 1dp stroke that applyMD3DialogWindow puts around every
   * dialog card.
   */
  private static final int COLOR_DIALOG_OUTLINE = 0x33FFFFFF;
  /**
   * The normal and pressed fills of the login button in createTapTapButton. The first one is also
   * the text colour of the login-success message.
   */
  private static final int COLOR_TAPTAP_GREEN = 0xFF15C5CE;
  private static final int COLOR_TAPTAP_GREEN_DARK = 0xFF0FA8B0;

  // MD3 Icon types
  private static final int MD3_ICON_PLAY = 0;
  /**
   * These values select a case in createMD3Icon's switch. Any other value matches no case and
   * gives a transparent bitmap of the requested size.
   */
  private static final int MD3_ICON_TROPHY = 1;
  private static final int MD3_ICON_CLOUD = 2;
  private static final int MD3_ICON_ARROW_BACK = 3;
  private static final int MD3_ICON_ADD = 4;
  private static final int MD3_ICON_INVENTORY = 5;
  private static final int MD3_ICON_DOWNLOAD = 6;
  private static final int MD3_ICON_UPLOAD = 7;
  private static final int MD3_ICON_EDIT = 8;
  private static final int MD3_ICON_DELETE = 9;
  private static final int MD3_ICON_LOGOUT = 10;

  /**
   * This handler is bound to the main looper, so every poll, every delayed step change and the
   * avatar post run on the UI thread and may touch views directly.
   */
  protected Handler mHandler;
  /**
   * This field is written only by the show*Step methods. The full-screen auto-sync progress page
   * leaves it unchanged, so it keeps the previous step's value while that page is shown.
   */
  private int mCurrentStep = STEP_PRIVACY;
  /**
   * The single root view. Each step calls removeAllViews on it and adds one new full-size child.
   * In the early-launch path of onCreate it is never created.
   */
  protected FrameLayout mContentFrame;
  /**
   * Both of these are reassigned every time showTapTapStep runs. The login callbacks
   * (startTapTapLogin, onTapTapLoginSuccess/Cancelled/Failed, resetLoginUI) use whatever the
   * latest login screen created.
   */
  private TextView mLoginStatusText;
  private View mLoginButton;
  /**
   * Each poll field holds only the runnable assigned last. mCloudSavePollRunnable is shared by the
   * list query and by the operation progress dialog, and mCompliancePollRunnable and
   * mLoginPollRunnable are also reused for one-shot delays.
   */
  private Runnable mLoginPollRunnable;
  private Runnable mCompliancePollRunnable;
  /**
   * Holds the account JSON last passed to showStartGameStep, so that leaving the cloud-save page
   * can rebuild the start screen with the same name and avatar.
   */
  private String mLastAccountJson;
  private Runnable mCloudSavePollRunnable;
  private Runnable mAutoSyncDownloadPollRunnable;
  /**
   * Typed as Object and cast where it is used. It is only assigned on API 33 and above, and then
   * only while the cloud-save step is shown.
   */
  private Object mBackCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mHandler = new Handler(Looper.getMainLooper());

    // When both features are off, the game starts before any window flags or content view are set.
    // The method returns at once, and mContentFrame stays null for this instance.
    if (!Constants.privacyPolicyEnabled && !Constants.taptapEnabled) {
      launchGame();
      return;
    }

    // Set up full-screen edge-to-edge UI
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Immersive-sticky together with hide-navigation lets the bars reappear briefly on a swipe and
    // hide again. These flags are set once here, on the decor view of this activity's window.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    // Set status bar and navigation bar to dark theme color
    getWindow().setStatusBarColor(COLOR_SURFACE);
    getWindow().setNavigationBarColor(COLOR_SURFACE);

    // Create content frame
    mContentFrame = new FrameLayout(this);
    mContentFrame.setBackgroundColor(COLOR_SURFACE);
    setContentView(mContentFrame);

    // computePolicyHash returns null when the asset cannot be read. In that case the
    // stored-consent check is skipped and the privacy step is shown on every launch; agreeing then
    // calls saveConsent with that null hash.
    if (Constants.privacyPolicyEnabled) {
      String hash = computePolicyHash();
      if (hash != null && hasConsented(hash)) {
        proceedAfterPrivacy();
      } else {
        showPrivacyStep(hash);
      }
    } else if (Constants.taptapEnabled) {
      // With the policy screen disabled, the flow goes straight to SDK init and the login or
      // compliance branch.
      proceedAfterPrivacy();
    }
  }

  /**
   * Initialises the SDK through the bridge's static 8-argument init, looked up by exact parameter
   * types; any change to that signature makes getMethod throw. The sixth argument is 1 when the
   * current configuration is landscape and 0 otherwise, and the last two are fixed at true and
   * false. A failure is only logged. Later bridge calls then fail on their own and fall into their
   * fallbacks, for example an empty account, which leads to the login screen.
   */
  private void initTapTapSdk() {
    try {
      Configuration config = getResources().getConfiguration();
      boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      java.lang.reflect.Method initMethod = bridgeClass.getMethod(
          "init", Activity.class, String.class, String.class, String.class,
          boolean.class, int.class, boolean.class, boolean.class);
      initMethod.invoke(null, this,
          Constants.taptapClientId, Constants.taptapClientToken, Constants.taptapRegion,
          Constants.taptapEnableLog, isLandscape ? 1 : 0, true, false);
      Log.i(TAG, "TapTap SDK initialized in PrivacyPolicyActivity");
    } catch (Exception e) {
      Log.e(TAG, "Failed to init TapTap SDK: " + e.toString());
    }
  }

  @Override
  protected void onDestroy() {
    // Each poll field holds only its latest runnable. Runnables that were replaced earlier, and
    // the unnamed delayed runnables posted in the auto-sync poll, cannot be reached from these
    // fields.
    super.onDestroy();
    // Removes every pending poll, and the one-shot delays kept in the same fields, so none can run
    // on this activity's views after it has been destroyed.
    if (mHandler != null) {
      if (mLoginPollRunnable != null) {
        mHandler.removeCallbacks(mLoginPollRunnable);
      }
      if (mCompliancePollRunnable != null) {
        mHandler.removeCallbacks(mCompliancePollRunnable);
      }
      if (mCloudSavePollRunnable != null) {
        mHandler.removeCallbacks(mCloudSavePollRunnable);
      }
      if (mAutoSyncDownloadPollRunnable != null) {
        mHandler.removeCallbacks(mAutoSyncDownloadPollRunnable);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // handleBackNavigation consumes the event only on the cloud-save step. On every other step the
    // default handling runs and finishes the activity.
    if (handleBackNavigation()) {
      return;
    }
    super.onBackPressed();
  }

  private boolean handleBackNavigation() {
    // Leaving the cloud-save page rebuilds the start screen from mLastAccountJson instead of
    // popping a back stack, because all steps share one view container.
    if (mCurrentStep == STEP_CLOUD_SAVE) {
      showStartGameStep(mLastAccountJson);
      return true;
    }
    return false;
  }

  private void updateBackCallbackRegistration() {
    // Below API 33 there is no OnBackInvokedDispatcher, and back presses reach onBackPressed.
    if (Build.VERSION.SDK_INT < 33) return;
    try {
      // The old callback is unregistered first, so at most one callback is ever registered. Every
      // show*Step call runs this, so the callback goes away as soon as the step is no longer
      // STEP_CLOUD_SAVE.
      if (mBackCallback != null) {
        getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
            (android.window.OnBackInvokedCallback) mBackCallback);
        mBackCallback = null;
      }
      if (mCurrentStep == STEP_CLOUD_SAVE) {
        android.window.OnBackInvokedCallback callback = new android.window.OnBackInvokedCallback() {
          @Override
          public void onBackInvoked() {
            // The boolean result is ignored here. The callback only exists while the step is
            // STEP_CLOUD_SAVE, where handleBackNavigation always navigates.
            handleBackNavigation();
          }
        };
        mBackCallback = callback;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
      }
    } catch (Exception e) {
      Log.w(TAG, "Back callback registration failed", e);
    }
  }

  // ---------------------------------------------------------------------------
  // Step management
  // ---------------------------------------------------------------------------

  private void showPrivacyStep(final String hash) {
    // The hash may be null when the asset could not be read. It is kept in the agree listener and
    // saved unchanged when the user agrees.
    mCurrentStep = STEP_PRIVACY;
    updateBackCallbackRegistration();
    // removeAllViews detaches the previous step's views. That also stops any spinner from
    // createMD3ProgressBar through its detach listener.
    mContentFrame.removeAllViews();
    final int padding = dpToPx(16);
    final int paddingLarge = dpToPx(24);
    final int paddingSmall = dpToPx(12);

    // Root container
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(COLOR_SURFACE);

    // Header with title
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(paddingLarge, padding, paddingLarge, paddingSmall);

    TextView title = new TextView(this);
    title.setText(getString(getStringResourceId("privacy_policy_title")));
    title.setTextColor(COLOR_ON_SURFACE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    header.addView(title);

    root.addView(header, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    // Content card
    FrameLayout cardContainer = new FrameLayout(this);
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(COLOR_SURFACE_CONTAINER);
    cardBg.setCornerRadius(dpToPx(28));
    cardContainer.setBackground(cardBg);
    cardContainer.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));

    WebView webView = new WebView(this);
    webView.setBackgroundColor(COLOR_SURFACE_CONTAINER);
    webView.getSettings().setDefaultTextEncodingName("UTF-8");
    // JavaScript is enabled because onPageFinished restyles the page with evaluateJavascript.
    // Without it the injected script would not run, and the asset would keep its own colours.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // The script appends a style element after the page has loaded, so the asset's own styles
        // show first and are then overridden by these body, heading, link and rule colours.
        String css = "(function() { var style = document.createElement('style'); "
            + "style.type = 'text/css'; "
            + "style.innerHTML = 'body { color: #E6E1E5; background-color: #2B2930; "
            + "font-family: sans-serif; font-size: 14px; line-height: 1.6; padding: 16px; margin: 0; } "
            + "h1, h2, h3 { color: #D0BCFF; } "
            + "a { color: #D0BCFF; } "
            + "strong, b { color: #E6E1E5; } "
            + "hr { border-color: #938F99; }'; "
            + "document.head.appendChild(style); })()";
        view.evaluateJavascript(css, null);
      }
    });
    
    GradientDrawable webBg = new GradientDrawable();
    webBg.setColor(COLOR_SURFACE_CONTAINER);
    webBg.setCornerRadius(dpToPx(24));
    webView.setBackground(webBg);
    // Clipping to the outline makes the page content follow the rounded corners of the background
    // drawable set just above, not the view's rectangle.
    webView.setClipToOutline(true);
    webView.loadUrl("file:///android_asset/privacy_policy.html");
    cardContainer.addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // A height of 0 with weight 1 lets the card take all vertical space that is left between the
    // header and the button bar.
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
    cardParams.setMargins(padding, 0, padding, paddingSmall);
    root.addView(cardContainer, cardParams);

    // Button bar
    LinearLayout buttonBar = new LinearLayout(this);
    buttonBar.setOrientation(LinearLayout.HORIZONTAL);
    buttonBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    buttonBar.setPadding(paddingLarge, paddingSmall, paddingLarge, paddingLarge);

    TextView declineButton = createOutlinedButton(
        getString(getStringResourceId("privacy_policy_decline")));
    declineButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Declining ends the activity and removes its task without saving anything, so the next
        // launch shows the policy again.
        finishAndRemoveTask();
      }
    });
    LinearLayout.LayoutParams declineParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    declineParams.setMargins(0, 0, paddingSmall, 0);
    buttonBar.addView(declineButton, declineParams);

    TextView agreeButton = createFilledButton(
        getString(getStringResourceId("privacy_policy_agree")));
    agreeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Consent is saved before moving on, so it is already stored even if the SDK or game start
        // that follows fails.
        saveConsent(hash);
        proceedAfterPrivacy();
      }
    });
    buttonBar.addView(agreeButton, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    root.addView(buttonBar, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    mContentFrame.addView(root, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  protected void proceedAfterPrivacy() {
    // Runs on agree and on every launch that already has consent. initTapTapSdk is called each
    // time this path runs.
    if (Constants.taptapEnabled) {
      initTapTapSdk();
      // Check if already logged in
      String existingAccount = getTapTapCurrentAccount();
      if (existingAccount != null && !existingAccount.isEmpty()) {
        startComplianceCheck(existingAccount);
        return;
      }
      showTapTapStep();
    } else {
      launchGame();
    }
  }

  private void showTapTapStep() {
    // Rebuilds the login card from scratch each time; performLogout and the compliance failures
    // also come back here. The status text and button fields are replaced, so earlier references
    // to them point at views that are no longer shown.
    mCurrentStep = STEP_TAPTAP_LOGIN;
    updateBackCallbackRegistration();
    mContentFrame.removeAllViews();
    final int padding = dpToPx(16);
    final int paddingLarge = dpToPx(24);
    final int paddingSmall = dpToPx(12);
    final int paddingTiny = dpToPx(8);
    final int paddingXL = dpToPx(32);
    final int paddingXXL = dpToPx(48);

    // Root container
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(COLOR_SURFACE);
    root.setGravity(Gravity.CENTER_HORIZONTAL);

    // Top spacer to center the login card vertically
    View topSpacer = new View(this);
    // Equal-weight spacers above and below the card centre it vertically, because the root is a
    // vertical LinearLayout with no fixed height for the card.
    root.addView(topSpacer, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // Login card - Expressive design with rounded corners
    LinearLayout loginCard = new LinearLayout(this);
    loginCard.setOrientation(LinearLayout.VERTICAL);
    loginCard.setGravity(Gravity.CENTER_HORIZONTAL);
    loginCard.setPadding(paddingXXL, paddingXL, paddingXXL, paddingXL);

    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(COLOR_SURFACE_CONTAINER);
    cardBg.setCornerRadius(dpToPx(28));
    loginCard.setBackground(cardBg);

    // Title
    TextView loginTitle = new TextView(this);
    loginTitle.setText(getString(getStringResourceId("taptap_login_title")));
    loginTitle.setTextColor(COLOR_ON_SURFACE);
    loginTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    loginTitle.setTypeface(Typeface.DEFAULT_BOLD);
    loginTitle.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    titleParams.bottomMargin = paddingTiny;
    loginCard.addView(loginTitle, titleParams);

    // Subtitle / status text
    mLoginStatusText = new TextView(this);
    mLoginStatusText.setText(getString(getStringResourceId("taptap_login_subtitle")));
    mLoginStatusText.setTextColor(COLOR_ON_SURFACE_VARIANT);
    mLoginStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    mLoginStatusText.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    statusParams.bottomMargin = paddingLarge;
    loginCard.addView(mLoginStatusText, statusParams);

    // Login button - Expressive filled button with TapTap green
    mLoginButton = createTapTapButton(getString(getStringResourceId("taptap_login_button")));
    mLoginButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startTapTapLogin();
      }
    });
    // The button is a fixed 280dp wide, and the card's WRAP_CONTENT width sizes itself around
    // this.
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
        dpToPx(280), LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonParams.bottomMargin = paddingSmall;
    loginCard.addView(mLoginButton, buttonParams);

    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    cardParams.setMargins(paddingLarge, 0, paddingLarge, 0);
    root.addView(loginCard, cardParams);

    View bottomSpacer = new View(this);
    root.addView(bottomSpacer, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    mContentFrame.addView(root, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void startTapTapLogin() {
    // Disabling and dimming the button blocks a second login while the poll runs. Only
    // resetLoginUI enables it again, so after a success it stays disabled until the screen
    // changes.
    mLoginButton.setEnabled(false);
    mLoginButton.setAlpha(0.6f);
    mLoginStatusText.setText(getString(getStringResourceId("taptap_login_progress")));
    mLoginStatusText.setTextColor(COLOR_ON_SURFACE_VARIANT);

    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      java.lang.reflect.Method loginMethod = bridgeClass.getMethod(
          "login", Activity.class, String.class);
      loginMethod.invoke(null, this, Constants.taptapScopes);
    } catch (Exception e) {
      Log.e(TAG, "Failed to invoke TapTap login", e);
      onTapTapLoginFailed("SDK error: " + e.getMessage());
      return;
    }

    // The poll checks the bridge's login state every 200ms. States 1 and unknown values, including
    // the 0 that getTapTapLoginState returns when reflection fails, reschedule the poll. States 2,
    // 3 and 4 end it by calling the matching handler.
    mLoginPollRunnable = new Runnable() {
      @Override
      public void run() {
        int state = getTapTapLoginState();
        switch (state) {
          case 1: // IN_PROGRESS
            mHandler.postDelayed(this, 200);
            break;
          case 2: // SUCCESS
            onTapTapLoginSuccess();
            break;
          case 3: // CANCELLED
            onTapTapLoginCancelled();
            break;
          case 4: // FAILED
            onTapTapLoginFailed(getTapTapLoginError());
            break;
          default:
            mHandler.postDelayed(this, 200);
            break;
        }
      }
    };
    // The first check runs 200ms after the login call. The bridge's login method is only invoked
    // here, and its result is read through getLoginState.
    mHandler.postDelayed(mLoginPollRunnable, 200);
  }

  /**
   * Shows the success text, then waits 600ms before reading the account and starting compliance,
   * so the green message stays visible for that time.
   */
  private void onTapTapLoginSuccess() {
    mLoginStatusText.setText(getString(getStringResourceId("taptap_login_success")));
    mLoginStatusText.setTextColor(COLOR_TAPTAP_GREEN);

    // Start the compliance check after 600ms. The login poll has ended, so its field holds this
    // delay for onDestroy.
    mLoginPollRunnable = new Runnable() {
      @Override
      public void run() {
        // This may be an empty string if the bridge call fails. startComplianceCheck then finds no
        // unionId and returns to the login screen.
        String account = getTapTapCurrentAccount();
        startComplianceCheck(account);
      }
    };
    mHandler.postDelayed(mLoginPollRunnable, 600);
  }

  private void onTapTapLoginCancelled() {
    mLoginStatusText.setText(getString(getStringResourceId("taptap_login_cancelled")));
    mLoginStatusText.setTextColor(COLOR_ON_SURFACE_VARIANT);
    resetLoginUI();
  }

  private void onTapTapLoginFailed(String error) {
    // The detail from getLoginError goes only to the log. The user sees the fixed failed string.
    mLoginStatusText.setText(getString(getStringResourceId("taptap_login_failed")));
    mLoginStatusText.setTextColor(COLOR_ERROR);
    Log.e(TAG, "TapTap login failed: " + error);
    resetLoginUI();
  }

  /**
   * Used after a cancel and after a failure. It enables the button again and clears the bridge's
   * login state, so the next poll does not read the old terminal state. A failure in the reset is
   * only logged.
   */
  private void resetLoginUI() {
    mLoginButton.setEnabled(true);
    mLoginButton.setAlpha(1.0f);
    // Reset SDK login state
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      java.lang.reflect.Method resetMethod = bridgeClass.getMethod("resetLoginState");
      resetMethod.invoke(null);
    } catch (Exception e) {
      Log.e(TAG, "Failed to reset TapTap state", e);
    }
  }

  // ---------------------------------------------------------------------------
  // Step 2: Start Game
  // ---------------------------------------------------------------------------

  private void showStartGameStep(String accountJson) {
    // Called after compliance and auto-sync, and when leaving the cloud-save page. The JSON is
    // stored in mLastAccountJson before parsing, so back navigation can rebuild this screen later.
    mCurrentStep = STEP_START_GAME;
    updateBackCallbackRegistration();
    mLastAccountJson = accountJson;
    mContentFrame.removeAllViews();
    final int padding = dpToPx(4);
    final int paddingTiny = dpToPx(8);
    final int paddingSmall = dpToPx(12);
    final int paddingMedium = dpToPx(16);
    final int paddingLarge = dpToPx(24);
    final int paddingXL = dpToPx(32);
    final int paddingXXL = dpToPx(48);

    // Parse account info
    String displayName = null;
    String avatarUrl = null;
    if (accountJson != null && !accountJson.isEmpty()) {
      try {
        JSONObject account = new JSONObject(accountJson);
        // optString with a null fallback gives null when the key is missing. A missing name and an
        // empty name both fall through to the fixed display name below, and a parse failure leaves
        // both values null.
        displayName = account.optString("name", null);
        avatarUrl = account.optString("avatar", null);
      } catch (Exception e) {
        Log.e(TAG, "Failed to parse account JSON", e);
      }
    }
    if (displayName == null || displayName.isEmpty()) {
      displayName = "TapTap User";
    }
    // Root container - centered content
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(COLOR_SURFACE);
    root.setGravity(Gravity.CENTER_HORIZONTAL);

    // Top spacer
    View topSpacer = new View(this);
    root.addView(topSpacer, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // Center card - Expressive design
    LinearLayout centerCard = new LinearLayout(this);
    centerCard.setOrientation(LinearLayout.VERTICAL);
    centerCard.setGravity(Gravity.CENTER_HORIZONTAL);
    centerCard.setPadding(paddingXXL, paddingXL, paddingXXL, paddingXL);

    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(COLOR_SURFACE_CONTAINER);
    cardBg.setCornerRadius(dpToPx(28));
    centerCard.setBackground(cardBg);

    // Avatar with Expressive ring
    final int avatarSize = dpToPx(72);
    // The ring container is the avatar plus 3dp on each side. At density 2 the avatar is 144px and
    // the container 144 + 2*6 = 156px, and the ring stroke is drawn in that extra band.
    final int ringSize = avatarSize + dpToPx(3) * 2;
    final int ringWidth = dpToPx(3);

    FrameLayout avatarContainer = new FrameLayout(this);
    GradientDrawable ringBg = new GradientDrawable();
    ringBg.setShape(GradientDrawable.OVAL);
    ringBg.setColor(Color.TRANSPARENT);
    ringBg.setStroke(ringWidth, COLOR_PRIMARY);
    avatarContainer.setBackground(ringBg);

    final ImageView avatarImage = new ImageView(this);
    avatarImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // A plain circle is shown at once as a placeholder. loadAvatarAsync replaces it later, and if
    // there is no URL or the download fails, the placeholder stays.
    avatarImage.setImageBitmap(createEmptyAvatar(avatarSize));
    FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
        avatarSize, avatarSize, Gravity.CENTER);
    avatarContainer.addView(avatarImage, avatarParams);

    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
        ringSize, ringSize);
    containerParams.bottomMargin = paddingMedium;
    centerCard.addView(avatarContainer, containerParams);

    // User name
    TextView nameText = new TextView(this);
    nameText.setText(displayName);
    nameText.setTextColor(COLOR_ON_SURFACE);
    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    nameText.setTypeface(Typeface.DEFAULT_BOLD);
    nameText.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    nameParams.bottomMargin = dpToPx(4);
    centerCard.addView(nameText, nameParams);

    // Welcome text
    TextView welcomeText = new TextView(this);
    welcomeText.setText(getString(getStringResourceId("start_game_welcome")));
    welcomeText.setTextColor(COLOR_ON_SURFACE_VARIANT);
    welcomeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    welcomeText.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams welcomeParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    welcomeParams.bottomMargin = paddingLarge;
    centerCard.addView(welcomeText, welcomeParams);

    // Start game button with MD3 Icon
    TextView startButton = createFilledButton(
        getString(getStringResourceId("start_game_button")));
    Bitmap playIcon = createMD3Icon(MD3_ICON_PLAY, dpToPx(18), COLOR_ON_PRIMARY);
    setMD3IconOnButton(startButton, playIcon);
    startButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        launchGame();
      }
    });
    LinearLayout.LayoutParams startButtonParams = new LinearLayout.LayoutParams(
        dpToPx(280), LinearLayout.LayoutParams.WRAP_CONTENT);
    startButtonParams.bottomMargin = paddingSmall;
    centerCard.addView(startButton, startButtonParams);

    // Horizontal button row: 查看成就 | 云存档
    LinearLayout buttonRow = new LinearLayout(this);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    buttonRow.setGravity(Gravity.CENTER);

    // 查看成就按钮
    TextView achievementsButton = createOutlinedButton("查看成就");
    // createOutlinedButton sets the error colour by default, so these two buttons override it with
    // the primary colour to match their icons.
    achievementsButton.setTextColor(COLOR_PRIMARY);
    Bitmap trophyIcon = createMD3Icon(MD3_ICON_TROPHY, dpToPx(16), COLOR_PRIMARY);
    setMD3IconOnButton(achievementsButton, trophyIcon);
    achievementsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showTapTapAchievements();
      }
    });
    // Width 0 with weight 1 splits the 280dp row equally between the two buttons, and the 6dp
    // margins on their inner sides leave a 12dp gap.
    LinearLayout.LayoutParams achParams = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    achParams.rightMargin = dpToPx(6);
    buttonRow.addView(achievementsButton, achParams);

    // 云存档按钮
    TextView cloudSaveButton = createOutlinedButton("云存档");
    cloudSaveButton.setTextColor(COLOR_PRIMARY);
    Bitmap cloudIcon = createMD3Icon(MD3_ICON_CLOUD, dpToPx(16), COLOR_PRIMARY);
    setMD3IconOnButton(cloudSaveButton, cloudIcon);
    cloudSaveButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showCloudSaveStep();
      }
    });
    LinearLayout.LayoutParams cloudParams = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    cloudParams.leftMargin = dpToPx(6);
    buttonRow.addView(cloudSaveButton, cloudParams);

    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        dpToPx(280), LinearLayout.LayoutParams.WRAP_CONTENT);
    rowParams.bottomMargin = paddingSmall;
    centerCard.addView(buttonRow, rowParams);

    // 退出登录按钮
    TextView logoutButton = createTextButton(getString(getStringResourceId("start_game_logout")));
    logoutButton.setTextColor(COLOR_ERROR);
    Bitmap logoutIcon = createMD3Icon(MD3_ICON_LOGOUT, dpToPx(16), COLOR_ERROR);
    setMD3IconOnButton(logoutButton, logoutIcon);
    logoutButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        performLogout();
      }
    });
    LinearLayout.LayoutParams logoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    centerCard.addView(logoutButton, logoutParams);

    LinearLayout.LayoutParams centerCardParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    centerCardParams.setMargins(paddingLarge, 0, paddingLarge, 0);
    root.addView(centerCard, centerCardParams);

    // Bottom spacer
    View bottomSpacer = new View(this);
    root.addView(bottomSpacer, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    mContentFrame.addView(root, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // Load avatar asynchronously
    if (avatarUrl != null && !avatarUrl.isEmpty()) {
      loadAvatarAsync(avatarUrl, avatarImage, avatarSize);
    }

    // Check for update
    checkTapTapUpdate();
  }

  /**
   * Starts a new thread on each call, with 5s connect and read timeouts. The image is decoded and
   * made circular on that thread, and only setImageBitmap is posted to the main handler.
   */
  private void loadAvatarAsync(final String avatarUrl, final ImageView imageView,
                               final int size) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
          URL url = new URL(avatarUrl);
          connection = (HttpURLConnection) url.openConnection();
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          connection.setDoInput(true);
          connection.connect();
          input = connection.getInputStream();
          Bitmap bitmap = BitmapFactory.decodeStream(input);

          // decodeStream returns null for data it cannot decode; in that case nothing is posted
          // and the placeholder stays.
          if (bitmap != null) {
            final Bitmap circularBitmap = getCircularBitmap(bitmap, size);
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                imageView.setImageBitmap(circularBitmap);
              }
            });
          }
        } catch (Exception e) {
          Log.e(TAG, "Failed to load avatar: " + e.getMessage());
        } finally {
          // The stream and the connection are released on every path, failures included.
          try {
            if (input != null) input.close();
          } catch (IOException ignored) {
          }
          if (connection != null) connection.disconnect();
        }
      }
    }).start();
  }

  /**
   * Scales the source straight to a targetSize square, with no cropping, so the aspect ratio is
   * not kept. Then it paints a circle of radius targetSize/2 with a clamped BitmapShader of the
   * scaled image, so only the pixels inside the circle are kept.
   */
  private Bitmap getCircularBitmap(Bitmap source, int targetSize) {
    Bitmap scaled = Bitmap.createScaledBitmap(source, targetSize, targetSize, true);
    Bitmap output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    float radius = targetSize / 2f;
    canvas.drawCircle(radius, radius, radius, paint);
    // createScaledBitmap may return the source itself when the size already matches, so the
    // intermediate is recycled only if it is a different object. The caller's source is left
    // alone.
    if (scaled != source) {
      scaled.recycle();
    }
    return output;
  }

  /**
   * The placeholder is a filled circle in the container-high colour, the same size as the final
   * avatar, so the layout does not change when the real image arrives.
   */
  private Bitmap createEmptyAvatar(int size) {
    // Create a dark gray circle as loading placeholder
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(COLOR_SURFACE_CONTAINER_HIGH);
    float radius = size / 2f;
    canvas.drawCircle(radius, radius, radius, paint);
    return bitmap;
  }

  private void performLogout() {
    // Exit compliance state and logout from TapTap SDK first
    try {
      // Both calls are in one try, so if exitCompliance throws, logout is skipped. The login
      // screen is shown in either case.
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      bridgeClass.getMethod("exitCompliance").invoke(null);
      bridgeClass.getMethod("logout").invoke(null);
      Log.i(TAG, "TapTap logged out (compliance exited)");
    } catch (Exception e) {
      Log.e(TAG, "Failed to logout: " + e.toString());
    }

    // Go back to login step
    showTapTapStep();
  }

  // ---------------------------------------------------------------------------
  // TapTap SDK reflection helpers
  // ---------------------------------------------------------------------------

  private int getTapTapLoginState() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      java.lang.reflect.Method method = bridgeClass.getMethod("getLoginState");
      return (Integer) method.invoke(null);
    } catch (Exception e) {
      return 0;
    }
  }

  private String getTapTapLoginError() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      java.lang.reflect.Method method = bridgeClass.getMethod("getLoginError");
      return (String) method.invoke(null);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Returns the bridge's account JSON string, or an empty string when the call fails. Callers
   * treat null and empty in the same way.
   */
  private String getTapTapCurrentAccount() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      java.lang.reflect.Method method = bridgeClass.getMethod("getCurrentAccount");
      return (String) method.invoke(null);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Only starts the check. Nothing here reads a result, and a failure is only logged.
   */
  private void checkTapTapUpdate() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      java.lang.reflect.Method method = bridgeClass.getMethod("checkForceUpdate");
      method.invoke(null);
      Log.i(TAG, "TapTap update check initiated");
    } catch (Exception e) {
      Log.e(TAG, "Failed to check TapTap update: " + e.toString());
    }
  }

  /**
   * Open TapTap achievements showcase page.
   */
  private void showTapTapAchievements() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      java.lang.reflect.Method method = bridgeClass.getMethod("showAchievements");
      method.invoke(null);
      Log.i(TAG, "TapTap achievements showcase opened");
    } catch (Exception e) {
      Log.e(TAG, "Failed to show TapTap achievements: " + e.toString());
    }
  }

  // ---------------------------------------------------------------------------
  // Cloud Save
  // ---------------------------------------------------------------------------

  /**
   * 存档目录查找顺序：
   * 1. 外部存储 <包名>/game/saves/
   * 2. files/saves/
   * 3. 外部包目录 saves/
   * 都不存在时，优先使用外部包目录的 saves/，否则用内部 files/saves/
   */
  public String getSaveDirPath() {
    // The directory is only looked up, never created. When none exists, the fallback at the end
    // returns the same path as sdlFallback, and the internal path is used only when external files
    // storage is unavailable. performUpload and performDownload call this again on each operation.
    java.io.File primary = new java.io.File(
        android.os.Environment.getExternalStorageDirectory(),
        getPackageName() + "/game/saves");
    java.io.File fallback = new java.io.File(getFilesDir(), "saves");
    java.io.File sdlFallback = null;
    if (getExternalFilesDir(null) != null) {
      sdlFallback = new java.io.File(getExternalFilesDir(null), "saves");
    }

    // 按优先级返回第一个存在的
    for (java.io.File dir : new java.io.File[]{primary, fallback, sdlFallback}) {
      if (dir != null && dir.isDirectory()) {
        Log.i(TAG, "Resolved save dir: " + dir.getAbsolutePath());
        return dir.getAbsolutePath();
      }
    }

    // 都不存在时，使用外部包目录
    java.io.File defaultDir = getExternalFilesDir(null);
    if (defaultDir != null) {
      return new java.io.File(defaultDir, "saves").getAbsolutePath();
    }
    return getFilesDir().getAbsolutePath() + "/saves";
  }

  /**
   * 显示云存档管理页面。先查询云存档列表，再展示。
   */
  private void showCloudSaveStep() {
    // This also serves as the refresh after every successful cloud operation and after a failed
    // auto-sync switch call. Each call rebuilds the page, registers the bridge's cloud-save
    // callback again and runs a new query.
    mCurrentStep = STEP_CLOUD_SAVE;
    updateBackCallbackRegistration();
    mContentFrame.removeAllViews();

    // 注册云存档回调
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      bridgeClass.getMethod("registerCloudSaveCallback").invoke(null);
    } catch (Exception e) {
      Log.e(TAG, "Failed to register cloud save callback", e);
    }

    final int paddingTiny = dpToPx(8);
    final int paddingSmall = dpToPx(12);
    final int paddingMedium = dpToPx(16);
    final int paddingLarge = dpToPx(24);

    // 根容器
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(COLOR_SURFACE);

    // Header - 带 MD3 图标
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(paddingMedium, paddingMedium, paddingLarge, paddingTiny);

    // 返回按钮
    ImageView backIcon = new ImageView(this);
    Bitmap backBmp = createMD3Icon(MD3_ICON_ARROW_BACK, dpToPx(24), COLOR_ON_SURFACE);
    backIcon.setImageBitmap(backBmp);
    backIcon.setPadding(paddingTiny, paddingTiny, paddingMedium, paddingTiny);
    backIcon.setClickable(true);
    backIcon.setFocusable(true);
    backIcon.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showStartGameStep(mLastAccountJson);
      }
    });
    header.addView(backIcon);

    // 头部图标和标题
    ImageView headerIcon = new ImageView(this);
    Bitmap cloudBmp = createMD3Icon(MD3_ICON_CLOUD, dpToPx(22), COLOR_PRIMARY);
    headerIcon.setImageBitmap(cloudBmp);
    LinearLayout.LayoutParams headerIconParams = new LinearLayout.LayoutParams(
        dpToPx(22), dpToPx(22));
    headerIconParams.rightMargin = paddingTiny;
    headerIconParams.gravity = Gravity.CENTER_VERTICAL;
    header.addView(headerIcon, headerIconParams);

    TextView title = new TextView(this);
    title.setText("云存档管理");
    title.setTextColor(COLOR_ON_SURFACE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    header.addView(title);

    root.addView(header, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    // 滚动区域（存档列表）
    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    LinearLayout listContainer = new LinearLayout(this);
    listContainer.setOrientation(LinearLayout.VERTICAL);
    listContainer.setPadding(paddingMedium, 0, paddingMedium, paddingMedium);

    // 进度指示条
    final View progressBar = createMD3ProgressBar(dpToPx(48));
    final LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
        dpToPx(48), dpToPx(48));
    progressParams.gravity = Gravity.CENTER_HORIZONTAL;
    progressParams.topMargin = dpToPx(48);
    listContainer.addView(progressBar, progressParams);

    final TextView progressText = new TextView(this);
    progressText.setText("正在加载云存档...");
    progressText.setTextColor(COLOR_ON_SURFACE_VARIANT);
    progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    progressText.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    textParams.topMargin = paddingSmall;
    listContainer.addView(progressText, textParams);

    scrollView.addView(listContainer);
    root.addView(scrollView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // 底部按钮
    LinearLayout bottomBar = new LinearLayout(this);
    bottomBar.setOrientation(LinearLayout.HORIZONTAL);
    bottomBar.setGravity(Gravity.CENTER);
    bottomBar.setPadding(paddingMedium, paddingSmall, paddingMedium, paddingLarge);

    TextView uploadMainButton = createFilledButton("创建新云存档");
    Bitmap addIcon = createMD3Icon(MD3_ICON_ADD, dpToPx(18), COLOR_ON_PRIMARY);
    setMD3IconOnButton(uploadMainButton, addIcon);
    uploadMainButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showCreateCloudSaveDialog();
      }
    });
    bottomBar.addView(uploadMainButton, new LinearLayout.LayoutParams(
        dpToPx(280), LinearLayout.LayoutParams.WRAP_CONTENT));

    root.addView(bottomBar, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    mContentFrame.addView(root, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // 开始查询云存档
    queryAndPopulateCloudSaves(listContainer, progressBar, progressText);
  }

  /**
   * 查询云存档并填充列表。
   */
  private void queryAndPopulateCloudSaves(final LinearLayout listContainer,
                                          final View progressBar,
                                          final TextView progressText) {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      // The state is reset before the query, so the poll does not see the terminal state of an
      // earlier operation as this query's result.
      bridgeClass.getMethod("resetCloudSaveState").invoke(null);
      bridgeClass.getMethod("queryCloudSaves").invoke(null);
    } catch (Exception e) {
      progressBar.setVisibility(View.GONE);
      progressText.setText("查询失败: " + e.getMessage());
      progressText.setTextColor(COLOR_ERROR);
      return;
    }

    // 轮询状态
    mCloudSavePollRunnable = new Runnable() {
      @Override
      public void run() {
        int state = getCloudSaveState();
        if (state == 1) { // 进行中
          mHandler.postDelayed(this, 200);
        } else if (state == 2) { // 查询完成
          progressBar.setVisibility(View.GONE);
          progressText.setVisibility(View.GONE);
          String resultJson = getCloudSaveResult();
          populateCloudSaveList(listContainer, resultJson);
        } else { // 其他状态视为失败
          progressBar.setVisibility(View.GONE);
          progressText.setText("加载失败: " + getCloudSaveError());
          progressText.setTextColor(COLOR_ERROR);
        }
      }
    };
    mHandler.postDelayed(mCloudSavePollRunnable, 300);
  }

  /**
   * 将云存档列表渲染为卡片。
   */
  private void populateCloudSaveList(LinearLayout listContainer, String resultJson) {
    try {
      // The result is expected to be a JSON array of archive objects. An empty result string (a
      // failed bridge call) throws here and ends in the error text of the catch block.
      JSONArray archives = new JSONArray(resultJson);
      if (archives.length() == 0) {
        TextView empty = new TextView(this);
        empty.setText("还没有云存档，点击下方按钮创建");
        empty.setTextColor(COLOR_ON_SURFACE_VARIANT);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        empty.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        emptyParams.topMargin = dpToPx(48);
        listContainer.addView(empty, emptyParams);
        return;
      }

      // 找出当前自动同步的存档
      String autoSyncUuid = "";
      for (int i = 0; i < archives.length(); i++) {
        JSONObject archive = archives.getJSONObject(i);
        String extra = archive.optString("extra", "");
        if (isAutoSyncExtra(extra)) {
          autoSyncUuid = archive.optString("uuid", "");
          break;
        }
      }

      LinearLayout currentRow = null;
      for (int i = 0; i < archives.length(); i++) {
        // Cards go two to a row: an even index starts a new horizontal row. For example, with 3
        // archives, indices 0 and 1 share the first row and index 2 starts the second.
        if (i % 2 == 0) {
          currentRow = new LinearLayout(this);
          currentRow.setOrientation(LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
          rowParams.bottomMargin = dpToPx(12);
          listContainer.addView(currentRow, rowParams);
        }
        JSONObject archive = archives.getJSONObject(i);
        addCloudSaveCard(currentRow, archive, autoSyncUuid);
      }

      // 卡片数为奇数时，最后一行填充一个隐形占位
      if (archives.length() % 2 != 0 && currentRow != null) {
        View spacer = new View(this);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        spacerParams.setMargins(dpToPx(6), 0, dpToPx(6), 0);
        currentRow.addView(spacer, spacerParams);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse cloud save list", e);
      TextView error = new TextView(this);
      error.setText("解析失败: " + e.getMessage());
      error.setTextColor(COLOR_ERROR);
      error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      listContainer.addView(error);
    }
  }

  /**
   * 添加一张云存档卡片（MD3 Expressive 風格）
   */
  private void addCloudSaveCard(LinearLayout row, final JSONObject archive, String autoSyncUuid) {
    final int paddingTiny = dpToPx(8);
    final int paddingSmall = dpToPx(12);
    final int paddingMedium = dpToPx(16);

    // Missing keys become empty strings, except the name, which becomes unknown. The uuid, fileId,
    // name, summary and extra are captured by the button listeners below and passed on to the
    // bridge calls.
    final String uuid = archive.optString("uuid", "");
    final String name = archive.optString("name", "unknown");
    final String summary = archive.optString("summary", "");
    final String extra = archive.optString("extra", "");
    final String fileId = archive.optString("fileId", "");
    // A missing or zero modifiedAt hides the update-time line. Positive values go through
    // formatTimestamp.
    long modifiedAt = archive.optLong("modifiedAt", 0);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingSmall);
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(COLOR_SURFACE_CONTAINER);
    cardBg.setCornerRadius(dpToPx(16));
    card.setBackground(cardBg);

    // 名称行
    LinearLayout nameRow = new LinearLayout(this);
    nameRow.setOrientation(LinearLayout.HORIZONTAL);
    nameRow.setGravity(Gravity.CENTER_VERTICAL);

    // 名称图标
    ImageView nameIcon = new ImageView(this);
    Bitmap invBmp = createMD3Icon(MD3_ICON_INVENTORY, dpToPx(18), COLOR_PRIMARY);
    nameIcon.setImageBitmap(invBmp);
    LinearLayout.LayoutParams nameIconParams = new LinearLayout.LayoutParams(
        dpToPx(18), dpToPx(18));
    nameIconParams.rightMargin = dpToPx(6);
    nameIconParams.gravity = Gravity.CENTER_VERTICAL;
    nameRow.addView(nameIcon, nameIconParams);

    TextView nameText = new TextView(this);
    nameText.setText(name);
    nameText.setTextColor(COLOR_ON_SURFACE);
    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    nameText.setTypeface(Typeface.DEFAULT_BOLD);
    nameText.setLayoutParams(new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    nameRow.addView(nameText);
    card.addView(nameRow, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    // 备注
    if (summary != null && !summary.trim().isEmpty()) {
      TextView summaryText = new TextView(this);
      summaryText.setText("备注: " + summary.trim());
      summaryText.setTextColor(COLOR_ON_SURFACE_VARIANT);
      summaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      summaryText.setMaxLines(2);
      LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      summaryParams.topMargin = dpToPx(4);
      card.addView(summaryText, summaryParams);
    }

    // 时间
    if (modifiedAt > 0) {
      String timeStr = formatTimestamp(modifiedAt);
      TextView timeText = new TextView(this);
      timeText.setText("更新: " + timeStr);
      timeText.setTextColor(COLOR_ON_SURFACE_VARIANT);
      timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      timeParams.topMargin = dpToPx(2);
      card.addView(timeText, timeParams);
    }

    // 自动同步 Switch
    LinearLayout switchRow = new LinearLayout(this);
    switchRow.setOrientation(LinearLayout.HORIZONTAL);
    switchRow.setGravity(Gravity.CENTER_VERTICAL);

    TextView switchLabel = new TextView(this);
    switchLabel.setText("自动同步");
    switchLabel.setTextColor(COLOR_ON_SURFACE_VARIANT);
    switchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    switchLabel.setLayoutParams(new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    switchRow.addView(switchLabel);

    // 使用 Switch，深色主题风格
    Switch autoSwitch = new Switch(this);
    autoSwitch.setChecked(uuid.equals(autoSyncUuid));
    autoSwitch.setShowText(false);
    autoSwitch.setTextOn("");
    autoSwitch.setTextOff("");
    // 设置深色主题样式
    styleDarkSwitch(autoSwitch);
    autoSwitch.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // A Switch toggles itself before its click listener runs, so isChecked already gives the
        // value the user just chose.
        boolean newValue = autoSwitch.isChecked();
        // 设置该存档的自动同步标记
        try {
          Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
          bridgeClass.getMethod("resetCloudSaveState").invoke(null);
          bridgeClass.getMethod("setArchiveAutoSync", String.class, boolean.class)
              .invoke(null, uuid, newValue);
        } catch (Exception e) {
          Log.e(TAG, "Failed to set auto-sync flag on server", e);
          // 刷新页面以恢复原状态
          showCloudSaveStep();
          return;
        }

        // 显示进度弹窗
        showCloudSaveProgress("正在更新自动同步设置...", 6);
      }
    });
    switchRow.addView(autoSwitch);

    LinearLayout.LayoutParams switchRowParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    switchRowParams.topMargin = paddingTiny;
    card.addView(switchRow, switchRowParams);

    // 按钮行
    LinearLayout btnRow = new LinearLayout(this);
    btnRow.setOrientation(LinearLayout.HORIZONTAL);
    btnRow.setGravity(Gravity.END);

    // 下载
    TextView downloadBtn = createSmallTextButton("下载", COLOR_PRIMARY);
    Bitmap dlIcon = createMD3Icon(MD3_ICON_DOWNLOAD, dpToPx(14), COLOR_PRIMARY);
    setMD3IconOnSmallButton(downloadBtn, dlIcon);
    downloadBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Download passes this archive's uuid and fileId. Upload below passes its uuid and extra,
        // so the existing archive is written over with the same name and summary.
        showDownloadConfirmDialog(uuid, fileId, name);
      }
    });
    btnRow.addView(downloadBtn);

    // 上传
    TextView uploadBtn = createSmallTextButton("上传", COLOR_PRIMARY);
    Bitmap upIcon = createMD3Icon(MD3_ICON_UPLOAD, dpToPx(14), COLOR_PRIMARY);
    setMD3IconOnSmallButton(uploadBtn, upIcon);
    uploadBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showUploadConfirmDialog(uuid, name, summary, extra);
      }
    });
    btnRow.addView(uploadBtn);

    // 编辑
    TextView editBtn = createSmallTextButton("编辑", COLOR_PRIMARY);
    Bitmap edIcon = createMD3Icon(MD3_ICON_EDIT, dpToPx(14), COLOR_PRIMARY);
    setMD3IconOnSmallButton(editBtn, edIcon);
    editBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showEditCloudSaveDialog(uuid, name, summary);
      }
    });
    btnRow.addView(editBtn);

    // 删除
    TextView deleteBtn = createSmallTextButton("删除", COLOR_ERROR);
    Bitmap delIcon = createMD3Icon(MD3_ICON_DELETE, dpToPx(14), COLOR_ERROR);
    setMD3IconOnSmallButton(deleteBtn, delIcon);
    deleteBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showDeleteConfirmDialog(uuid, name);
      }
    });
    btnRow.addView(deleteBtn);

    LinearLayout.LayoutParams btnRowParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    btnRowParams.topMargin = paddingTiny;
    card.addView(btnRow, btnRowParams);

    // 加入行（均分宽度）
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    cardParams.setMargins(dpToPx(6), 0, dpToPx(6), 0);
    row.addView(card, cardParams);
  }

  /**
   * Used for the compact actions on save cards. The tinted rounded background appears only while
   * pressed.
   */
  private TextView createSmallTextButton(String text, int textColor) {
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextColor(textColor);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
    button.setClickable(true);
    button.setFocusable(true);

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0x1ACAC4D0);
    bg.setCornerRadius(dpToPx(12));

    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_pressed}, bg);
    // The catch-all state has no drawable, so the button is transparent when not pressed. The
    // pressed entry is added first because a StateListDrawable uses the first state set that
    // matches.
    states.addState(new int[]{}, null);
    button.setBackground(states);

    return button;
  }

  private String formatTimestamp(long timestamp) {
    // Values below 10^10 are taken as seconds and turned into milliseconds. For example,
    // 1,700,000,000 becomes 1,700,000,000,000, while a value already in milliseconds is above that
    // limit and left as is.
    if (timestamp < 10000000000L) {
      timestamp *= 1000;
    }
    try {
      java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
          "yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
      // Formats in the device's default locale and time zone with a fixed pattern. If formatting
      // throws, the millisecond value is returned as plain digits.
      return sdf.format(new java.util.Date(timestamp));
    } catch (Exception e) {
      return String.valueOf(timestamp);
    }
  }

  private void showCreateCloudSaveDialog() {
    // 自定义深色主题对话框
    LinearLayout dialogView = new LinearLayout(this);
    dialogView.setOrientation(LinearLayout.VERTICAL);
    dialogView.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(16));

    GradientDrawable dialogBg = new GradientDrawable();
    dialogBg.setColor(COLOR_SURFACE_CONTAINER);
    dialogBg.setCornerRadius(dpToPx(28));
    dialogView.setBackground(dialogBg);

    TextView dialogTitle = new TextView(this);
    dialogTitle.setText("创建新云存档");
    dialogTitle.setTextColor(COLOR_ON_SURFACE);
    dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
    dialogView.addView(dialogTitle);

    TextView dialogDesc = new TextView(this);
    dialogDesc.setText("将当前本地存档上传到云端");
    dialogDesc.setTextColor(COLOR_ON_SURFACE_VARIANT);
    dialogDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    descParams.topMargin = dpToPx(4);
    descParams.bottomMargin = dpToPx(16);
    dialogView.addView(dialogDesc, descParams);

    final android.widget.EditText nameInput = new android.widget.EditText(this);
    nameInput.setHint("存档名称");
    nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    // The suggested name is save- followed by the local date and time down to seconds, built when
    // the dialog opens.
    nameInput.setText("save-" + new java.text.SimpleDateFormat(
        "yyyyMMdd-HHmmss", java.util.Locale.getDefault()).format(new java.util.Date()));
    styleDialogInputField(nameInput);
    dialogView.addView(nameInput);

    final android.widget.EditText summaryInput = new android.widget.EditText(this);
    summaryInput.setHint("备注 (可选)");
    summaryInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    styleDialogInputField(summaryInput);
    LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    summaryParams.topMargin = dpToPx(12);
    dialogView.addView(summaryInput, summaryParams);

    // 按钮
    LinearLayout buttonRow = new LinearLayout(this);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    buttonRow.setGravity(Gravity.END);
    LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonRowParams.topMargin = dpToPx(24);
    dialogView.addView(buttonRow, buttonRowParams);

    // The translucent no-title theme leaves the window without a frame, so applyMD3DialogWindow
    // can make the window transparent and let this card show as the dialog.
    final AlertDialog dialog = new AlertDialog.Builder(this,
        android.R.style.Theme_Translucent_NoTitleBar).create();
    dialog.setView(dialogView);

    TextView cancelBtn = createDialogTextButton("取消");
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { dialog.dismiss(); }
    });
    buttonRow.addView(cancelBtn);

    TextView uploadBtn = createDialogFilledButton("上传");
    uploadBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String name = nameInput.getText().toString().trim();
        String summary = summaryInput.getText().toString().trim();
        // If the user clears the name, save- plus the current epoch milliseconds is used instead,
        // so the upload always has a non-empty name.
        if (name.isEmpty()) name = "save-" + System.currentTimeMillis();
        dialog.dismiss();
        // An empty oldUuid and oldExtra is what separates creating a new archive from uploading
        // over an existing card, which passes both.
        performUpload(name, summary, "", "");
      }
    });
    buttonRow.addView(uploadBtn);

    dialog.show();
    // This runs after show(), when the dialog's views exist and can be found by id. It also
    // replaces dialogView's background with the container-high fill and outline stroke, so the
    // dialogBg set above is not what appears.
    applyMD3DialogWindow(dialog, dialogView);
  }

  private void showDownloadConfirmDialog(final String uuid,
                                         final String fileId, final String name) {
    // The dialog only confirms; the uuid and fileId go to performDownload after the user presses
    // the confirm button.
    showMD3ConfirmDialog("下载云存档",
        "确定要下载「" + name + "」吗？\n\n⚠ 这将覆盖您的所有本地存档！",
        "确定下载", new Runnable() {
          @Override
          public void run() {
            performDownload(uuid, fileId);
          }
        });
  }

  private void showUploadConfirmDialog(final String uuid, final String name,
                                       final String summary, final String extra) {
    // This confirms writing the local saves over this archive. The archive's existing name,
    // summary, uuid and extra are passed through unchanged.
    showMD3ConfirmDialog("上传到云存档",
        "确定要将本地存档上传到「" + name + "」吗？\n\n⚠ 这将覆盖云端已有的存档数据！",
        "确定上传", new Runnable() {
          @Override
          public void run() {
            performUpload(name, summary, uuid, extra);
          }
        });
  }

  private void showEditCloudSaveDialog(final String uuid, String currentName, String currentSummary) {
    // 自定义深色主题对话框
    LinearLayout dialogView = new LinearLayout(this);
    dialogView.setOrientation(LinearLayout.VERTICAL);
    dialogView.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(16));

    GradientDrawable dialogBg = new GradientDrawable();
    dialogBg.setColor(COLOR_SURFACE_CONTAINER);
    dialogBg.setCornerRadius(dpToPx(28));
    dialogView.setBackground(dialogBg);

    TextView dialogTitle = new TextView(this);
    dialogTitle.setText("编辑云存档");
    dialogTitle.setTextColor(COLOR_ON_SURFACE);
    dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    titleParams.bottomMargin = dpToPx(16);
    dialogView.addView(dialogTitle, titleParams);

    final android.widget.EditText nameInput = new android.widget.EditText(this);
    nameInput.setHint("存档名称");
    nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    nameInput.setText(currentName);
    styleDialogInputField(nameInput);
    dialogView.addView(nameInput);

    final android.widget.EditText summaryInput = new android.widget.EditText(this);
    summaryInput.setHint("备注");
    summaryInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    // A null summary is shown as empty, so the field never displays the text null.
    summaryInput.setText(currentSummary != null ? currentSummary.trim() : "");
    styleDialogInputField(summaryInput);
    LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    summaryParams.topMargin = dpToPx(12);
    dialogView.addView(summaryInput, summaryParams);

    // 按钮
    LinearLayout buttonRow = new LinearLayout(this);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    buttonRow.setGravity(Gravity.END);
    LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonRowParams.topMargin = dpToPx(24);
    dialogView.addView(buttonRow, buttonRowParams);

    final AlertDialog dialog = new AlertDialog.Builder(this,
        android.R.style.Theme_Translucent_NoTitleBar).create();
    dialog.setView(dialogView);

    TextView cancelBtn = createDialogTextButton("取消");
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { dialog.dismiss(); }
    });
    buttonRow.addView(cancelBtn);

    TextView saveBtn = createDialogFilledButton("保存");
    saveBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String newName = nameInput.getText().toString().trim();
        String newSummary = summaryInput.getText().toString().trim();
        // An empty name keeps the dialog open and does nothing. The summary may be empty.
        if (newName.isEmpty()) return;
        dialog.dismiss();
        performUpdateMeta(uuid, newName, newSummary);
      }
    });
    buttonRow.addView(saveBtn);

    dialog.show();
    applyMD3DialogWindow(dialog, dialogView);
  }

  private void showDeleteConfirmDialog(final String uuid, final String name) {
    // Delete goes through the shared confirm dialog and calls performDelete with the uuid only
    // after the user confirms.
    showMD3ConfirmDialog("删除云存档",
        "确定要删除「" + name + "」吗？\n\n此操作不可撤销！",
        "删除", new Runnable() {
          @Override
          public void run() {
            performDelete(uuid);
          }
        });
  }

  /**
   * 应用 MD3 对话框窗口样式：透明背景+半透明遮罩+强制居中
   * cardView 可为 null，传入时应用卡片表面样式
   */
  private void applyMD3DialogWindow(AlertDialog dialog) {
    // The one-argument form leaves the card background alone. Only the window is made transparent,
    // dimmed and sized.
    applyMD3DialogWindow(dialog, null);
  }

  private void applyMD3DialogWindow(AlertDialog dialog, View cardView) {
    // Must be called after show(). The window attributes and the internal container lookups below
    // act on the dialog's live window and its view tree.
    Window window = dialog.getWindow();
    if (window == null) return;

    // 透明窗口背景和半透明遮罩
    window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
    window.setDimAmount(0.5f);

    // 宽度最多 360dp，并居中
    int targetWidth = Math.min(dpToPx(360), getResources().getDisplayMetrics().widthPixels - dpToPx(48));
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.width = targetWidth;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.gravity = Gravity.CENTER;
    window.setAttributes(lp);

    // 清除 window decor 的 padding 和背景
    View decor = window.getDecorView();
    if (decor != null) {
      decor.setPadding(0, 0, 0, 0);
      decor.setBackgroundColor(Color.TRANSPARENT);
    }

    // 清除 AlertDialog 内部容器可能有的默认 padding
    View contentView = dialog.findViewById(android.R.id.content);
    if (contentView != null) {
      ViewGroup vg = (ViewGroup) contentView;
      vg.setBackgroundColor(Color.TRANSPARENT);
      vg.setPadding(0, 0, 0, 0);
      // 清除父容器的 padding
      if (vg.getParent() instanceof ViewGroup) {
        ViewGroup parent = (ViewGroup) vg.getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);
        parent.setPadding(0, 0, 0, 0);
      }
    }

    // 清除 AlertDialog 内部 custom / customPanel 容器的 padding
    try {
      // getIdentifier returns 0 when the platform has no id with that name, so these lookups are
      // skipped on builds that do not have them.
      int custom = getResources().getIdentifier("custom", "id", "android");
      if (custom != 0) {
        View v = dialog.findViewById(custom);
        if (v != null) {
          v.setPadding(0, 0, 0, 0);
          if (v instanceof ViewGroup) {
            ((ViewGroup) v).setBackgroundColor(Color.TRANSPARENT);
          }
        }
      }
      int customPanel = getResources().getIdentifier("customPanel", "id", "android");
      if (customPanel != 0) {
        View v = dialog.findViewById(customPanel);
        if (v != null) {
          v.setPadding(0, 0, 0, 0);
          if (v instanceof ViewGroup) {
            ((ViewGroup) v).setBackgroundColor(Color.TRANSPARENT);
          }
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "Could not clear internal dialog padding", e);
    }

    // 应用卡片样式
    if (cardView != null) {
      GradientDrawable cardBg = new GradientDrawable();
      cardBg.setColor(COLOR_SURFACE_CONTAINER_HIGH);
      cardBg.setCornerRadius(dpToPx(28));
      cardBg.setStroke(dpToPx(1), COLOR_DIALOG_OUTLINE);
      cardView.setBackground(cardBg);
    }
  }

  /**
   * This one builder is used for the download, upload and delete prompts. Cancel only dismisses,
   * and confirm runs the given action.
   */
  private void showMD3ConfirmDialog(String title, String message, String confirmText,
                                    final Runnable onConfirm) {
    LinearLayout dialogView = new LinearLayout(this);
    dialogView.setOrientation(LinearLayout.VERTICAL);
    dialogView.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(16));

    GradientDrawable dialogBg = new GradientDrawable();
    dialogBg.setColor(COLOR_SURFACE_CONTAINER);
    dialogBg.setCornerRadius(dpToPx(28));
    dialogView.setBackground(dialogBg);

    TextView dialogTitle = new TextView(this);
    dialogTitle.setText(title);
    dialogTitle.setTextColor(COLOR_ON_SURFACE);
    dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
    dialogView.addView(dialogTitle);

    TextView dialogMessage = new TextView(this);
    dialogMessage.setText(message);
    dialogMessage.setTextColor(COLOR_ON_SURFACE_VARIANT);
    dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    dialogMessage.setLineSpacing(dpToPx(3), 1.0f);
    LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    msgParams.topMargin = dpToPx(12);
    dialogView.addView(dialogMessage, msgParams);

    // 按钮
    LinearLayout buttonRow = new LinearLayout(this);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    buttonRow.setGravity(Gravity.END);
    LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonRowParams.topMargin = dpToPx(24);
    dialogView.addView(buttonRow, buttonRowParams);

    final AlertDialog dialog = new AlertDialog.Builder(this,
        android.R.style.Theme_Translucent_NoTitleBar).create();
    dialog.setView(dialogView);

    TextView cancelBtn = createDialogTextButton("取消");
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { dialog.dismiss(); }
    });
    buttonRow.addView(cancelBtn);

    TextView confirmBtn = createDialogFilledButton(confirmText);
    confirmBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The dialog is dismissed before the action runs, so a progress dialog opened by the
        // action does not appear on top of this one.
        dialog.dismiss();
        onConfirm.run();
      }
    });
    buttonRow.addView(confirmBtn);

    dialog.show();
    applyMD3DialogWindow(dialog, dialogView);
  }

  /**
   * Fields get a dark fill with a 1dp outline and rounded corners. This replaces the default
   * EditText background, including its underline.
   */
  private void styleDialogInputField(android.widget.EditText input) {
    input.setTextColor(COLOR_ON_SURFACE);
    input.setHintTextColor(COLOR_ON_SURFACE_VARIANT);
    input.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

    GradientDrawable fieldBg = new GradientDrawable();
    fieldBg.setColor(0xFF1E1E2E);
    fieldBg.setCornerRadius(dpToPx(12));
    fieldBg.setStroke(dpToPx(1), COLOR_ON_SURFACE_VARIANT);
    input.setBackground(fieldBg);
  }

  private TextView createDialogTextButton(String text) {
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextColor(COLOR_PRIMARY);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
    button.setGravity(Gravity.CENTER);
    button.setClickable(true);
    button.setFocusable(true);
    return button;
  }

  /**
   * The pill button used inside dialogs. Unlike createFilledButton it has no pressed state and no
   * minimum width.
   */
  private TextView createDialogFilledButton(String text) {
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextColor(0xFF3B2D5E);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setPadding(dpToPx(24), dpToPx(10), dpToPx(24), dpToPx(10));
    button.setGravity(Gravity.CENTER);
    button.setClickable(true);
    button.setFocusable(true);

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(COLOR_PRIMARY);
    bg.setCornerRadius(dpToPx(20));
    button.setBackground(bg);

    return button;
  }

  /**
   * Every operation below follows the same order: reset the shared cloud-save state, start the
   * bridge call with the resolved save directory, then wait in showCloudSaveProgress for the
   * matching done code. A reflection failure shows an error dialog and no progress dialog.
   */
  private void performUpload(String archiveName, String summary, String oldUuid,
                             String oldExtra) {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      bridgeClass.getMethod("resetCloudSaveState").invoke(null);
      bridgeClass.getMethod("uploadSaveDir", String.class, String.class,
          String.class, String.class, String.class)
          .invoke(null, getSaveDirPath(), archiveName, summary, oldUuid, oldExtra);
    } catch (Exception e) {
      Log.e(TAG, "Failed to start upload", e);
      showCloudSaveToast("上传失败: " + e.getMessage());
      return;
    }
    // 3 is the done code for upload. Reaching any other code that is not in progress counts as a
    // failure in showCloudSaveProgress.
    showCloudSaveProgress("正在上传...", 3 /* CLOUD_SAVE_UPLOAD_DONE */);
  }

  /**
   * Downloads into the directory resolved by getSaveDirPath at call time. The confirm text warns
   * that this replaces the local saves.
   */
  private void performDownload(String uuid, String fileId) {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      bridgeClass.getMethod("resetCloudSaveState").invoke(null);
      bridgeClass.getMethod("downloadSave", String.class, String.class, String.class)
          .invoke(null, getSaveDirPath(), uuid, fileId);
    } catch (Exception e) {
      Log.e(TAG, "Failed to start download", e);
      showCloudSaveToast("下载失败: " + e.getMessage());
      return;
    }
    showCloudSaveProgress("正在下载...", 4 /* CLOUD_SAVE_DOWNLOAD_DONE */);
  }

  /**
   * Only the name and summary are sent; the archive data is not uploaded again.
   */
  private void performUpdateMeta(String uuid, String newName, String newSummary) {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      bridgeClass.getMethod("resetCloudSaveState").invoke(null);
      bridgeClass.getMethod("updateCloudSaveMeta", String.class, String.class,
          String.class)
          .invoke(null, uuid, newName, newSummary);
    } catch (Exception e) {
      Log.e(TAG, "Failed to update cloud save meta", e);
      showCloudSaveToast("更新失败: " + e.getMessage());
      return;
    }
    showCloudSaveProgress("正在更新...", 6 /* CLOUD_SAVE_META_DONE */);
  }

  private void performDelete(String uuid) {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      bridgeClass.getMethod("resetCloudSaveState").invoke(null);
      bridgeClass.getMethod("deleteCloudSave", String.class).invoke(null, uuid);
    } catch (Exception e) {
      Log.e(TAG, "Failed to delete cloud save", e);
      showCloudSaveToast("删除失败: " + e.getMessage());
      return;
    }
    showCloudSaveProgress("正在删除...", 5 /* CLOUD_SAVE_DELETE_DONE */);
  }

  /**
   * Shows a dialog that cannot be cancelled and polls until the state is no longer 1, first after
   * 300ms and then every 200ms. A result equal to targetState shows a toast and rebuilds the list
   * page. Any other result shows an error dialog with the bridge's error text and leaves the list
   * as it was.
   */
  private void showCloudSaveProgress(String message, final int targetState) {
    // 进度弹窗布局
    LinearLayout progressLayout = new LinearLayout(this);
    progressLayout.setOrientation(LinearLayout.VERTICAL);
    progressLayout.setGravity(Gravity.CENTER);
    progressLayout.setPadding(dpToPx(32), dpToPx(32), dpToPx(32), dpToPx(32));

    View progressBar = createMD3ProgressBar(dpToPx(48));
    LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
        dpToPx(48), dpToPx(48));
    pbParams.gravity = Gravity.CENTER_HORIZONTAL;
    progressLayout.addView(progressBar, pbParams);

    TextView msgText = new TextView(this);
    msgText.setText(message);
    msgText.setTextColor(COLOR_ON_SURFACE);
    msgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    msgText.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    msgParams.topMargin = dpToPx(16);
    progressLayout.addView(msgText, msgParams);

    // 使用卡片样式的容器
    GradientDrawable progressBg = new GradientDrawable();
    progressBg.setColor(COLOR_SURFACE_CONTAINER);
    progressBg.setCornerRadius(dpToPx(28));
    progressLayout.setBackground(progressBg);

    final AlertDialog dialog = new AlertDialog.Builder(this,
        android.R.style.Theme_Translucent_NoTitleBar)
        .setView(progressLayout)
        .setCancelable(false)
        .create();
    dialog.show();
    applyMD3DialogWindow(dialog, progressLayout);

    // This replaces the runnable held in mCloudSavePollRunnable, so onDestroy can remove this
    // poll; an earlier list query poll stored there is no longer reachable.
    mCloudSavePollRunnable = new Runnable() {
      @Override
      public void run() {
        int state = getCloudSaveState();
        if (state == 1) { // 进行中
          mHandler.postDelayed(this, 200);
        } else {
          dialog.dismiss();
          if (state == targetState) {
            showDarkToast("操作成功");
            // 刷新列表
            showCloudSaveStep();
          } else {
            showCloudSaveToast("❌ 操作失败: " + getCloudSaveError());
          }
        }
      }
    };
    mHandler.postDelayed(mCloudSavePollRunnable, 300);
  }

  private void showDarkToast(String message) {
    // getView may return null for text toasts on newer platform versions. In that case the toast
    // is shown with the default style; otherwise its background and text colours are set here.
    Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    View view = toast.getView();
    if (view != null) {
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(COLOR_SURFACE_CONTAINER);
      bg.setCornerRadius(dpToPx(20));
      view.setBackground(bg);
      view.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12));
      if (view instanceof TextView) {
        ((TextView) view).setTextColor(COLOR_ON_SURFACE);
      } else if (view instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup) view;
        for (int i = 0; i < vg.getChildCount(); i++) {
          if (vg.getChildAt(i) instanceof TextView) {
            ((TextView) vg.getChildAt(i)).setTextColor(COLOR_ON_SURFACE);
          }
        }
      }
    }
    toast.show();
  }

  /**
   * Despite its name, this shows a modal message with an OK button, not a toast. The dialog can be
   * cancelled by tapping outside or pressing back.
   */
  private void showCloudSaveToast(String message) {
    // 用带“确定”按钮的对话框显示消息
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(dpToPx(32), dpToPx(24), dpToPx(32), dpToPx(8));

    TextView msgText = new TextView(this);
    msgText.setText(message);
    msgText.setTextColor(COLOR_ON_SURFACE);
    msgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    msgText.setGravity(Gravity.CENTER);
    msgText.setLineSpacing(dpToPx(4), 1.0f);
    layout.addView(msgText);

    TextView okBtn = createDialogFilledButton("确定");
    LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    okParams.topMargin = dpToPx(20);
    layout.addView(okBtn, okParams);

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(COLOR_SURFACE_CONTAINER);
    bg.setCornerRadius(dpToPx(28));
    layout.setBackground(bg);

    final AlertDialog dialog = new AlertDialog.Builder(this,
        android.R.style.Theme_Translucent_NoTitleBar)
        .setView(layout)
        .setCancelable(true)
        .create();
    dialog.show();
    applyMD3DialogWindow(dialog, layout);

    okBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { dialog.dismiss(); }
    });
  }

  /**
   * Returns -1 when reflection fails. Both cloud-save polls treat that as a terminal non-success
   * state.
   */
  private int getCloudSaveState() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      return (Integer) bridgeClass.getMethod("getCloudSaveState").invoke(null);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Returns an empty string when reflection fails, which populateCloudSaveList cannot parse and
   * reports as a parse error.
   */
  private String getCloudSaveResult() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      return (String) bridgeClass.getMethod("getCloudSaveResult").invoke(null);
    } catch (Exception e) {
      return "";
    }
  }

  private String getCloudSaveError() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      return (String) bridgeClass.getMethod("getCloudSaveError").invoke(null);
    } catch (Exception e) {
      return "reflection error";
    }
  }

  /**
   * Reads extra as a JSON object and checks its as field. For example, {"as":1} gives true, while
   * {"as":0}, a missing field, an empty string or text that is not JSON give false. This is public
   * and static, so it needs no instance.
   */
  public static boolean isAutoSyncExtra(String extra) {
    if (extra == null || extra.isEmpty()) return false;
    try {
      JSONObject tag = new JSONObject(extra);
      return tag.optLong("as", 0) > 0;
    } catch (Exception e) {
      return false;
    }
  }

  // ---------------------------------------------------------------------------
  // Auto-sync download before game start
  // ---------------------------------------------------------------------------

  private int getAutoSyncState() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      return (Integer) bridgeClass.getMethod("getAutoSyncState").invoke(null);
    } catch (Exception e) {
      return 0;
    }
  }

  private String getAutoSyncError() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      return (String) bridgeClass.getMethod("getAutoSyncError").invoke(null);
    } catch (Exception e) {
      return "reflection error";
    }
  }

  /**
   * Runs after compliance allows play, or when compliance could not be started. Every outcome here
   * ends in showStartGameStep with the same account: a failed trigger, an immediate skip, done
   * after 500ms, skipped, or failed after 1500ms.
   */
  private void startAutoSyncDownloadThenShowGame(final String accountForLater) {
    // 重置自动同步状态，防止之前留下的状态干扰
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      bridgeClass.getMethod("resetAutoSyncState").invoke(null);

      // 触发自动同步下载
      bridgeClass.getMethod("triggerAutoSyncDownload", Activity.class)
          .invoke(null, this);
    } catch (Exception e) {
      Log.e(TAG, "Failed to trigger auto-sync download: " + e.toString());
      showStartGameStep(accountForLater);
      return;
    }

    // 立即检查：如果自动同步被跳过（未配置同步），直接显示开始游戏页
    if (getAutoSyncState() == 3) { // SKIPPED
      Log.i(TAG, "Auto-sync download skipped (no config), proceeding");
      showStartGameStep(accountForLater);
      return;
    }

    // 显示全屏进度
    mContentFrame.removeAllViews();
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setBackgroundColor(COLOR_SURFACE);

    View progressBar = createMD3ProgressBar(dpToPx(48));
    LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
        dpToPx(48), dpToPx(48));
    pbParams.gravity = Gravity.CENTER_HORIZONTAL;
    pbParams.bottomMargin = dpToPx(16);
    root.addView(progressBar, pbParams);

    final TextView syncText = new TextView(this);
    syncText.setText("正在同步云存档...");
    syncText.setTextColor(COLOR_ON_SURFACE_VARIANT);
    syncText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    syncText.setGravity(Gravity.CENTER);
    root.addView(syncText);

    mContentFrame.addView(root, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // 轮询
    mAutoSyncDownloadPollRunnable = new Runnable() {
      @Override
      public void run() {
        int state = getAutoSyncState();
        if (state == 1) { // WORKING
          mHandler.postDelayed(this, 300);
        } else if (state == 2) { // DONE
          Log.i(TAG, "Auto-sync download completed successfully");
          syncText.setText("同步完成");
          syncText.setTextColor(COLOR_PRIMARY);
          mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              showStartGameStep(accountForLater);
            }
          }, 500);
        } else if (state == 3) { // SKIPPED
          Log.i(TAG, "Auto-sync download skipped");
          showStartGameStep(accountForLater);
        } else if (state == -1) { // FAILED
          Log.e(TAG, "Auto-sync download failed: " + getAutoSyncError());
          // 失败也继续进入游戏
          syncText.setText("同步失败，继续进入游戏");
          syncText.setTextColor(COLOR_ERROR);
          mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              showStartGameStep(accountForLater);
            }
          }, 1500);
        } else {
          mHandler.postDelayed(this, 300);
        }
      }
    };
    mHandler.postDelayed(mAutoSyncDownloadPollRunnable, 300);
  }

  // ---------------------------------------------------------------------------
  // TapTap Compliance
  // ---------------------------------------------------------------------------

  private void startComplianceCheck(String accountJson) {
    // 从账户 JSON 中提取 unionId
    String unionId = null;
    // The unionId is the only account field compliance uses. A missing, empty or unparseable
    // account sends the user back to login instead of starting the check.
    try {
      if (accountJson != null && !accountJson.isEmpty()) {
        JSONObject account = new JSONObject(accountJson);
        unionId = account.optString("unionId", null);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse unionId from account JSON", e);
    }

    if (unionId == null || unionId.isEmpty()) {
      Log.e(TAG, "No unionId available for compliance check, going to login");
      showTapTapStep();
      return;
    }

    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      // 先注册合规回调，再启动合规检查
      bridgeClass.getMethod("registerComplianceCallback").invoke(null);
      // The callback is registered before startupCompliance, so the result it records is there
      // when the poll below reads it. A reflection failure skips compliance and goes on to the
      // auto-sync download.
      bridgeClass.getMethod("startupCompliance", Activity.class, String.class)
          .invoke(null, this, unionId);
      Log.i(TAG, "Compliance startup invoked for unionId=" + unionId);
    } catch (Exception e) {
      Log.e(TAG, "Failed to start compliance: " + e.toString());
      // 合规不可用时允许继续进入游戏
      startAutoSyncDownloadThenShowGame(accountJson);
      return;
    }

    // Code 0 means the check is still running and is polled again every 300ms. Any other code is
    // handed to onComplianceResult exactly once from this runnable.
    mCompliancePollRunnable = new Runnable() {
      @Override
      public void run() {
        int code = getComplianceState();
        if (code == 0) { // STATE_WORKING
          mHandler.postDelayed(this, 300);
          return;
        }
        onComplianceResult(code, accountJson);
      }
    };
    mHandler.postDelayed(mCompliancePollRunnable, 300);
  }

  /**
   * Maps each finished compliance code to the next step. 500 continues to auto-sync and the game;
   * 1030, 1050 and 1100 reset the state and poll again while the SDK shows its own dialog. 1200
   * retries the whole check after 3 seconds. 9002, 1000, 1001 and any other code log out and
   * return to login.
   */
  private void onComplianceResult(int code, final String accountJson) {
    Log.i(TAG, "Compliance result: code=" + code);
    switch (code) {
      case 500:
        // 允许继续
        startAutoSyncDownloadThenShowGame(accountJson);
        break;
      case 1030:
      case 1050:
      case 1100:
        // SDK 正在展示合规弹窗，继续轮询等待用户操作
        Log.i(TAG, "Compliance restricts game access (code=" + code + "), SDK dialog shown, continuing poll");
        // 重新启动轮询，等待 SDK 弹窗操作完成
        resetComplianceState();
        // After the reset the bridge reports 0 until the SDK reports a new result, so this poll
        // waits for the user to finish the SDK dialog and then runs this method again with the new
        // code.
        mCompliancePollRunnable = new Runnable() {
          @Override
          public void run() {
            int pollCode = getComplianceState();
            if (pollCode == 0) {
              mHandler.postDelayed(this, 300);
              return;
            }
            onComplianceResult(pollCode, accountJson);
          }
        };
        mHandler.postDelayed(mCompliancePollRunnable, 300);
        break;
      case 1200:
        Log.e(TAG, "Compliance network error, retrying...");
        // 3 秒后重试; the finished poll's field holds this delay for onDestroy.
        mCompliancePollRunnable = new Runnable() {
          @Override
          public void run() {
            String account = getTapTapCurrentAccount();
            if (account != null && !account.isEmpty()) {
              resetComplianceState();
              startComplianceCheck(account);
            } else {
              showTapTapStep();
            }
          }
        };
        mHandler.postDelayed(mCompliancePollRunnable, 3000);
        break;
      case 9002:
      case 1000:
      case 1001:
        // 需要重新登录
        Log.i(TAG, "Compliance requires re-login (code=" + code + ")");
        // Logging out before showing the login screen means the next launch does not find the old
        // account and skip straight to compliance.
        try {
          Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
          bridgeClass.getMethod("logout").invoke(null);
        } catch (Exception e) {
          Log.e(TAG, "Failed to logout after compliance exit", e);
        }
        showTapTapStep();
        break;
      default:
        // 未知状态，安全起见回到登录页
        Log.w(TAG, "Unknown compliance code: " + code + ", returning to login");
        try {
          Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
          bridgeClass.getMethod("logout").invoke(null);
        } catch (Exception e) {
          Log.e(TAG, "Failed to logout after unknown compliance code", e);
        }
        showTapTapStep();
        break;
    }
  }

  /**
   * Returns 0 when reflection fails. Both compliance polls read 0 as still working, so they keep
   * polling.
   */
  private int getComplianceState() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      return (Integer) bridgeClass.getMethod("getComplianceState").invoke(null);
    } catch (Exception e) {
      return 0; // STATE_WORKING
    }
  }

  private void resetComplianceState() {
    try {
      Class<?> bridgeClass = Class.forName("org.seldalix.taptap.TapTapBridge");
      bridgeClass.getMethod("resetComplianceState").invoke(null);
    } catch (Exception e) {
      Log.e(TAG, "Failed to reset compliance state", e);
    }
  }

  // ---------------------------------------------------------------------------
  // MD3 Icon Drawing
  // ---------------------------------------------------------------------------

  private Bitmap createMD3Icon(int iconType, int size, int color) {
    // Each icon is drawn on a square ARGB bitmap. All coordinates and stroke widths are fractions
    // of size, so one drawing scales to the 14 to 24dp sizes used by callers.
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);

    float s = size;
    float cx = s / 2f;
    float cy = s / 2f;

    switch (iconType) {
      case MD3_ICON_PLAY: {
        // MD3 Filled Play icon - triangle
        paint.setStyle(Paint.Style.FILL);
        Path play = new Path();
        // The triangle's tip is at 0.80 of the width and its base at 0.3, so it sits a little
        // right of centre. At size 36 the points are (10.8, 6.48), (28.8, 18) and (10.8, 29.52).
        play.moveTo(s * 0.3f, s * 0.18f);
        play.lineTo(s * 0.80f, cy);
        play.lineTo(s * 0.3f, s * 0.82f);
        play.close();
        canvas.drawPath(play, paint);
        break;
      }

      case MD3_ICON_TROPHY: {
        // Five-pointed star with a base line
        paint.setStyle(Paint.Style.FILL);

        Path star = new Path();
        // starCy is 0.9 of centre, which lifts the star to make room for the base line. Outer
        // points sit at i*72-90 degrees and start at the top because y grows downward; inner
        // points are 36 degrees later at i*72-54. At size 24: outerR 9.12, innerR 3.84, and the
        // first outer point is (12, 1.68).
        float starCy = cy * 0.9f; // Move star up a bit to leave space for base
        float outerR = s * 0.38f;
        float innerR = s * 0.16f;
        for (int i = 0; i < 5; i++) {
          double outerAngle = Math.toRadians(i * 72 - 90);
          float ox = cx + (float) (outerR * Math.cos(outerAngle));
          float oy = starCy + (float) (outerR * Math.sin(outerAngle));
          if (i == 0) {
            star.moveTo(ox, oy);
          } else {
            star.lineTo(ox, oy);
          }
          double innerAngle = Math.toRadians(i * 72 - 54);
          star.lineTo(cx + (float) (innerR * Math.cos(innerAngle)),
              starCy + (float) (innerR * Math.sin(innerAngle)));
        }
        star.close();
        canvas.drawPath(star, paint);

        // Base
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(s * 0.08f);
        float baseY = s * 0.88f;
        canvas.drawLine(s * 0.32f, baseY, s * 0.68f, baseY, paint);
        break;
      }

      case MD3_ICON_CLOUD: {
        // MD3 Cloud icon - fluffy cloud
        paint.setStyle(Paint.Style.FILL);
        
        // Draw using multiple circles to create cloud-like shape
        canvas.drawCircle(cx, s * 0.38f, s * 0.22f, paint);
        canvas.drawCircle(s * 0.68f, s * 0.44f, s * 0.17f, paint);
        canvas.drawCircle(s * 0.3f, s * 0.46f, s * 0.15f, paint);
        
        // Bottom part to smooth
        RectF cloudBody = new RectF(s * 0.15f, s * 0.46f, s * 0.85f, s * 0.68f);
        canvas.drawRoundRect(cloudBody, s * 0.06f, s * 0.06f, paint);
        break;
      }

      case MD3_ICON_ARROW_BACK: {
        // MD3 Arrow Back icon
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(s * 0.10f);
        
        // Horizontal line
        canvas.drawLine(s * 0.18f, cy, s * 0.82f, cy, paint);
        
        // Arrow head
        Path arrow = new Path();
        // The head is an open path, not closed, so with the stroke style only two lines are drawn,
        // meeting at the same left point where the shaft starts.
        arrow.moveTo(s * 0.45f, s * 0.25f);
        arrow.lineTo(s * 0.18f, cy);
        arrow.lineTo(s * 0.45f, s * 0.75f);
        canvas.drawPath(arrow, paint);
        break;
      }

      case MD3_ICON_ADD: {
        // MD3 Add icon - plus sign
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(s * 0.11f);
        canvas.drawLine(cx, s * 0.22f, cx, s * 0.78f, paint);
        canvas.drawLine(s * 0.22f, cy, s * 0.78f, cy, paint);
        break;
      }

      case MD3_ICON_INVENTORY: {
        // MD3 Inventory icon - box/archive
        paint.setStyle(Paint.Style.FILL);
        
        // Top part
        RectF top = new RectF(s * 0.12f, s * 0.15f, s * 0.88f, s * 0.35f);
        canvas.drawRoundRect(top, s * 0.06f, s * 0.06f, paint);
        
        // Box body
        RectF body = new RectF(s * 0.18f, s * 0.38f, s * 0.82f, s * 0.82f);
        canvas.drawRoundRect(body, s * 0.05f, s * 0.05f, paint);
        
        // Inner rectangle (cutout effect)
        paint.setColor(COLOR_SURFACE_CONTAINER);
        RectF inner = new RectF(s * 0.38f, s * 0.50f, s * 0.62f, s * 0.60f);
        canvas.drawRoundRect(inner, s * 0.03f, s * 0.03f, paint);
        break;
      }

      case MD3_ICON_DOWNLOAD: {
        // MD3 Download icon - arrow down into tray
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(s * 0.10f);
        
        // Arrow shaft
        canvas.drawLine(cx, s * 0.15f, cx, s * 0.58f, paint);
        
        // Arrow head
        Path arrow = new Path();
        // The head's tip is at 0.62, just past the shaft's end at 0.58, so the round caps merge
        // into one point. The open tray path below leaves its top edge undrawn.
        arrow.moveTo(s * 0.30f, s * 0.45f);
        arrow.lineTo(cx, s * 0.62f);
        arrow.lineTo(s * 0.70f, s * 0.45f);
        canvas.drawPath(arrow, paint);
        
        // Bottom tray
        Path tray = new Path();
        tray.moveTo(s * 0.18f, s * 0.65f);
        tray.lineTo(s * 0.18f, s * 0.82f);
        tray.lineTo(s * 0.82f, s * 0.82f);
        tray.lineTo(s * 0.82f, s * 0.65f);
        canvas.drawPath(tray, paint);
        break;
      }

      case MD3_ICON_UPLOAD: {
        // MD3 Upload icon - arrow up from tray
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(s * 0.10f);
        
        // Arrow shaft
        canvas.drawLine(cx, s * 0.22f, cx, s * 0.62f, paint);
        
        // Arrow head
        Path arrow = new Path();
        // This mirrors the download icon: the tip points up at 0.18, just above the shaft's top
        // end at 0.22, over the same open tray.
        arrow.moveTo(s * 0.30f, s * 0.38f);
        arrow.lineTo(cx, s * 0.18f);
        arrow.lineTo(s * 0.70f, s * 0.38f);
        canvas.drawPath(arrow, paint);
        
        // Bottom tray
        Path tray = new Path();
        tray.moveTo(s * 0.18f, s * 0.65f);
        tray.lineTo(s * 0.18f, s * 0.82f);
        tray.lineTo(s * 0.82f, s * 0.82f);
        tray.lineTo(s * 0.82f, s * 0.65f);
        canvas.drawPath(tray, paint);
        break;
      }

      case MD3_ICON_EDIT: {
        // MD3 Edit icon - pencil
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(s * 0.09f);
        
        // Pencil body (diagonal)
        canvas.drawLine(s * 0.65f, s * 0.18f, s * 0.22f, s * 0.65f, paint);
        
        // Pencil tip
        canvas.drawLine(s * 0.22f, s * 0.65f, s * 0.18f, s * 0.80f, paint);
        canvas.drawLine(s * 0.18f, s * 0.80f, s * 0.35f, s * 0.75f, paint);
        
        // Pencil eraser
        canvas.drawLine(s * 0.65f, s * 0.18f, s * 0.78f, s * 0.30f, paint);
        canvas.drawLine(s * 0.78f, s * 0.30f, s * 0.35f, s * 0.75f, paint);
        break;
      }

      case MD3_ICON_DELETE: {
        // MD3 Delete icon - trash can
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(s * 0.09f);
        
        // Top lid
        canvas.drawLine(s * 0.20f, s * 0.25f, s * 0.80f, s * 0.25f, paint);
        canvas.drawLine(s * 0.38f, s * 0.25f, s * 0.38f, s * 0.16f, paint);
        canvas.drawLine(s * 0.38f, s * 0.16f, s * 0.62f, s * 0.16f, paint);
        canvas.drawLine(s * 0.62f, s * 0.16f, s * 0.62f, s * 0.25f, paint);
        
        // Bin body
        Path bin = new Path();
        // The bin body is an open path whose top edge comes from the lid line above. Its sides
        // slant 0.03 inward toward the bottom, and the two outer inner lines slant to match.
        bin.moveTo(s * 0.25f, s * 0.25f);
        bin.lineTo(s * 0.28f, s * 0.82f);
        bin.lineTo(s * 0.72f, s * 0.82f);
        bin.lineTo(s * 0.75f, s * 0.25f);
        canvas.drawPath(bin, paint);
        
        // Inner lines
        canvas.drawLine(cx, s * 0.36f, cx, s * 0.72f, paint);
        canvas.drawLine(s * 0.38f, s * 0.36f, s * 0.39f, s * 0.72f, paint);
        canvas.drawLine(s * 0.62f, s * 0.36f, s * 0.61f, s * 0.72f, paint);
        break;
      }

      case MD3_ICON_LOGOUT: {
        // MD3 Logout icon - door with arrow
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(s * 0.09f);
        
        // Door frame
        Path door = new Path();
        // The door frame is open on the right, and the arrow from 0.42 to 0.82 passes through that
        // opening.
        door.moveTo(s * 0.58f, s * 0.15f);
        door.lineTo(s * 0.20f, s * 0.15f);
        door.lineTo(s * 0.20f, s * 0.85f);
        door.lineTo(s * 0.58f, s * 0.85f);
        canvas.drawPath(door, paint);
        
        // Arrow pointing out
        canvas.drawLine(s * 0.42f, cy, s * 0.82f, cy, paint);
        
        // Arrow head
        Path arrow = new Path();
        arrow.moveTo(s * 0.68f, s * 0.35f);
        arrow.lineTo(s * 0.82f, cy);
        arrow.lineTo(s * 0.68f, s * 0.65f);
        canvas.drawPath(arrow, paint);
        break;
      }
    }

    // An icon type with no matching case returns this transparent bitmap.
    return bitmap;
  }

  /**
   * Set MD3 icon to the left of the button text and center the content.
   */
  private void setMD3IconOnButton(TextView button, Bitmap icon) {
    // setCompoundDrawables uses the drawable's own bounds, so they are set to the bitmap's size
    // first; without them the icon would not show.
    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), icon);
    iconDrawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
    button.setCompoundDrawables(iconDrawable, null, null, null);
    button.setCompoundDrawablePadding(dpToPx(6));
    button.setGravity(Gravity.CENTER);
  }

  /**
   * Unlike setMD3IconOnButton this keeps the button's existing gravity and uses a tighter 4dp gap.
   */
  private void setMD3IconOnSmallButton(TextView button, Bitmap icon) {
    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), icon);
    iconDrawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
    button.setCompoundDrawables(iconDrawable, null, null, null);
    button.setCompoundDrawablePadding(dpToPx(4));
  }

  // ---------------------------------------------------------------------------
  // MD3-style UI helpers
  // ---------------------------------------------------------------------------

  protected TextView createFilledButton(String text) {
    // The main call-to-action pill with a 100dp minimum width. The start, agree and create buttons
    // all use it, and callers may add an icon afterwards.
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextColor(COLOR_ON_PRIMARY);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
    button.setMinWidth(dpToPx(100));
    button.setClickable(true);
    button.setFocusable(true);

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(COLOR_PRIMARY);
    bg.setCornerRadius(dpToPx(20));

    GradientDrawable bgPressed = new GradientDrawable();
    bgPressed.setColor(0xFFB69DF8);
    bgPressed.setCornerRadius(dpToPx(20));

    StateListDrawable states = new StateListDrawable();
    // The pressed entry must come before the empty state set, because a StateListDrawable picks
    // the first match and an empty set matches every state.
    states.addState(new int[]{android.R.attr.state_pressed}, bgPressed);
    states.addState(new int[]{}, bg);
    button.setBackground(states);

    return button;
  }

  protected TextView createOutlinedButton(String text) {
    // The default text colour and pressed tint are the error colours, which fits the decline
    // button. The start screen's two outlined buttons override the text colour after creating the
    // button.
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextColor(COLOR_ERROR);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
    button.setMinWidth(dpToPx(100));
    button.setClickable(true);
    button.setFocusable(true);

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.TRANSPARENT);
    bg.setStroke(dpToPx(1), COLOR_OUTLINE);
    bg.setCornerRadius(dpToPx(20));

    GradientDrawable bgPressed = new GradientDrawable();
    bgPressed.setColor(0x1AF2B8B5);
    bgPressed.setStroke(dpToPx(1), COLOR_ERROR);
    bgPressed.setCornerRadius(dpToPx(20));

    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_pressed}, bgPressed);
    states.addState(new int[]{}, bg);
    button.setBackground(states);

    return button;
  }

  private TextView createTapTapButton(String text) {
    // A white-on-green pill used only for the login button. Its disabled look comes from the alpha
    // set in startTapTapLogin, not from a state drawable.
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextColor(0xFFFFFFFF);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dpToPx(24), dpToPx(14), dpToPx(24), dpToPx(14));
    button.setClickable(true);
    button.setFocusable(true);

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(COLOR_TAPTAP_GREEN);
    bg.setCornerRadius(dpToPx(24));

    GradientDrawable bgPressed = new GradientDrawable();
    bgPressed.setColor(COLOR_TAPTAP_GREEN_DARK);
    bgPressed.setCornerRadius(dpToPx(24));

    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_pressed}, bgPressed);
    states.addState(new int[]{}, bg);
    button.setBackground(states);

    return button;
  }

  /**
   * A borderless button whose tint appears only while pressed. The logout button uses it and
   * overrides the text colour.
   */
  private TextView createTextButton(String text) {
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextColor(COLOR_ON_SURFACE_VARIANT);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
    button.setClickable(true);
    button.setFocusable(true);

    // Subtle ripple-like effect using color
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0x1ACAC4D0);
    bg.setCornerRadius(dpToPx(20));

    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_pressed}, bg);
    states.addState(new int[]{}, null);
    button.setBackground(states);

    return button;
  }

  /**
   * Replaces the platform thumb and track with fixed-size drawables. The thumb is primary when
   * checked and outline when unchecked, and the track is a translucent version of the same colour.
   */
  private void styleDarkSwitch(Switch switchView) {
    // 设置 trackDrawable 和 thumbDrawable 来实现深色主题
    
    // Thumb (滑块) - 使用 MD3 Primary 颜色
    GradientDrawable thumbChecked = new GradientDrawable();
    thumbChecked.setShape(GradientDrawable.OVAL);
    thumbChecked.setColor(COLOR_PRIMARY);
    thumbChecked.setSize(dpToPx(24), dpToPx(24));
    
    GradientDrawable thumbUnchecked = new GradientDrawable();
    thumbUnchecked.setShape(GradientDrawable.OVAL);
    thumbUnchecked.setColor(COLOR_OUTLINE);
    thumbUnchecked.setSize(dpToPx(24), dpToPx(24));
    
    StateListDrawable thumbState = new StateListDrawable();
    thumbState.addState(new int[]{android.R.attr.state_checked}, thumbChecked);
    thumbState.addState(new int[]{}, thumbUnchecked);
    switchView.setThumbDrawable(thumbState);
    
    // Track (轨道) - 使用深色主题
    GradientDrawable trackChecked = new GradientDrawable();
    // The AND keeps the colour's RGB and replaces its full alpha: 0x66FFFFFF & 0xFFD0BCFF =
    // 0x66D0BCFF. The unchecked track uses alpha 0x44 with the outline colour in the same way.
    trackChecked.setColor(0x66FFFFFF & COLOR_PRIMARY); // 半透明 Primary
    trackChecked.setCornerRadius(dpToPx(12));
    trackChecked.setSize(dpToPx(48), dpToPx(16));
    
    GradientDrawable trackUnchecked = new GradientDrawable();
    trackUnchecked.setColor(0x44FFFFFF & COLOR_OUTLINE); // 半透明 Outline
    trackUnchecked.setCornerRadius(dpToPx(12));
    trackUnchecked.setSize(dpToPx(48), dpToPx(16));
    
    StateListDrawable trackState = new StateListDrawable();
    trackState.addState(new int[]{android.R.attr.state_checked}, trackChecked);
    trackState.addState(new int[]{}, trackUnchecked);
    switchView.setTrackDrawable(trackState);
  }

  /**
   * A spinner drawn by an anonymous View subclass and driven by two animators. Its methods are
   * called by reflection because the anonymous type cannot be named outside its declaration.
   */
  private View createMD3ProgressBar(int size) {
    // 使用自定义 View 绘制环形进度条
    View progressView = new View(this) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final RectF rect = new RectF();
      // rotation is in degrees, while startAngle and endAngle are fractions of a full turn. Only
      // endAngle is animated below, so startAngle stays 0.
      private float rotation = 0;
      private float sweepAngle = 0;
      private float startAngle = 0;
      private float endAngle = 0.75f;
      
      {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(COLOR_PRIMARY);
      }
      
      @Override
      protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The stroke is a tenth of the width, and the rect is inset by half the stroke plus 1px so
        // the round caps are not clipped. At 96px: stroke 9.6, inset 5.8, rect from 5.8 to 90.2.
        float strokeWidth = width * 0.1f;
        paint.setStrokeWidth(strokeWidth);
        float padding = strokeWidth / 2 + 1;
        rect.set(padding, padding, width - padding, height - padding);
        
        // The fraction of a turn between start and end becomes degrees. With end at 0.75 and start
        // at 0, the arc spans 270 degrees.
        sweepAngle = (endAngle - startAngle) * 360f;
        
        // Subtracting 90 starts the arc at the top, because Canvas angles start at 3 o'clock;
        // rotation then turns the whole arc.
        canvas.drawArc(rect, rotation + startAngle * 360f - 90, sweepAngle, false, paint);
      }
      
      public void setRotation360(float r) {
        rotation = r;
        invalidate();
      }
      
      public void setStartTrim(float s) {
        startAngle = s;
        invalidate();
      }
      
      public void setEndTrim(float e) {
        endAngle = e;
        invalidate();
      }
    };
    
    // 旋转动画
    final ValueAnimator rotateAnim = ValueAnimator.ofFloat(0f, 360f);
    rotateAnim.setDuration(1200);
    rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
    rotateAnim.setInterpolator(new LinearInterpolator());
    // Turns the arc once every 1.2 seconds at a constant rate, forever. The exception from a
    // failed reflective call is ignored, so the frame is simply skipped.
    rotateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        try {
          progressView.getClass().getMethod("setRotation360", float.class)
              .invoke(progressView, (float) animation.getAnimatedValue());
        } catch (Exception e) {
        }
      }
    });
    
    // 扫过角度动画
    final ValueAnimator sweepAnim = ValueAnimator.ofFloat(0f, 1f);
    sweepAnim.setDuration(1200);
    sweepAnim.setRepeatCount(ValueAnimator.INFINITE);
    sweepAnim.setRepeatMode(ValueAnimator.REVERSE);
    sweepAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        // 终点位置往复伸缩
        float endAngle = 0.06f + value * 0.69f; // 0.06 到 0.75
        try {
          progressView.getClass().getMethod("setEndTrim", float.class)
              .invoke(progressView, endAngle);
        } catch (Exception e) {
        }
      }
    });
    
    // The animators start when the view is attached and are cancelled when it is detached, so a
    // spinner removed by removeAllViews or a dismissed dialog stops updating.
    progressView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        rotateAnim.start();
        sweepAnim.start();
      }
      @Override
      public void onViewDetachedFromWindow(View v) {
        rotateAnim.cancel();
        sweepAnim.cancel();
      }
    });
    
    return progressView;
  }

  // ---------------------------------------------------------------------------
  // Utility methods
  // ---------------------------------------------------------------------------

  private String computePolicyHash() {
    // Reads the whole asset into memory and returns its MD5 digest as lowercase hex: 16 bytes
    // become 32 characters. Any failure, such as a missing asset, is logged and gives null.
    try {
      InputStream is = getAssets().open("privacy_policy.html");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int len;
      while ((len = is.read(buf)) != -1) {
        baos.write(buf, 0, len);
      }
      is.close();
      byte[] data = baos.toByteArray();
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(data);
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // %02x on a byte prints the unsigned value with a leading zero, so byte -1 becomes ff and
        // byte 10 becomes 0a.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      Log.e(TAG, "Failed to compute policy hash", e);
      return null;
    }
  }

  private boolean hasConsented(String hash) {
    // The hash must be non-null, since it is the receiver of equals; onCreate checks this before
    // calling. No stored value, or a value saved for a different asset, gives false.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    String saved = prefs.getString(KEY_CONSENT_HASH, null);
    return hash.equals(saved);
  }

  private void saveConsent(String hash) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // apply writes asynchronously. The in-memory preferences change at once, so a check in the
    // same process already sees the new value.
    prefs.edit().putString(KEY_CONSENT_HASH, hash).apply();
  }

  protected void launchGame() {
    // CLEAR_TOP removes activities above an existing game activity in the task. finish then takes
    // this activity out of the back stack, so back from the game does not come back here.
    Intent intent = new Intent(this, PythonSDLActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  protected int getStringResourceId(String name) {
    // Looks up a string by name in the app package and returns 0 when there is no such name.
    return getResources().getIdentifier(name, "string", getPackageName());
  }

  protected int dpToPx(int dp) {
    // Converts with the display density and truncates the result. At density 2.75, 16dp gives 44px
    // and 3dp gives 8.25, truncated to 8px.
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }
}
