/*
 * Hosts a JavaScript-enabled WebView for a manifest-driven web app, with an optional bottom
 * navigator bar and an embedding area for a native client view. run() normalizes the app URL,
 * makes it current in ViewerEnvironment and creates a ManifestLoader. finishLoad() stores the
 * loaded manifest under that URL, builds the layout on the first load only and starts LoadTask.
 * The embedding area is placed by a position string set through OZTotoWebViewHost. Injected
 * JavaScript measures page elements and reports their rectangles back through setDivContentRect.
 * Navigator and menu visibility fall back to the manifest stored for the current URL.
 */
package oz.toto.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import oz.main.OZStorage;
import oz.toto.framework.js.OZViewer;
import oz.toto.framework.util.StatefulButton;
import oz.toto.framework.util.WebResourceUtil;

/**
 * Toto WebView
 */
public final class OZTotoWebView extends LinearLayout {
    /**
     * Values for navigatorVisibility: DEFAULT defers to the current manifest's visible flag, and
     * the other two override it (see isNavigatorVisible).
     */
    public static final int NAVIGATOR_DEFAULT = 1;
    public static final int NAVIGATOR_VISIBLE = 2;
    public static final int NAVIGATOR_INVISIBLE = 3;

    private int navigatorVisibility = NAVIGATOR_DEFAULT;

    static String logTag = "OZToto";
    static boolean debugMode = false;

    Activity activity = null;
    WebView webView = null;
    /**
     * Created and registered with the WebView in buildLayout, so it is null until the first
     * finishLoad; every navigator action goes through it.
     */
    public OZTotoInterface _totoInterface = null;
    /**
     * OZTotoWebViewHost casts its keys to Integer runtime ids and asks the runtime of the first
     * key for its client.
     */
    public HashMap viewerList;

    String target;
    String controlPath;

    /**
     * -1 means never set, 1 means shown and 0 means hidden; written by
     * setNavigatorMenuButtonVisible and read when createNavigator places the menu button.
     */
    int navigatorMenuButton = -1;
    int menuSetting = -1;

    static {
	// Each native library is loaded in its own try, so a failed load is only logged and stops
	// neither class initialization nor the other load.
	try {
	    System.loadLibrary("skia_android");
	} catch (Throwable t) {
	    Log.e("lib skia_android", t.getLocalizedMessage(), t);
	}
	try {
	    System.loadLibrary("ozrv");
	} catch (Throwable t) {
	    Log.e("lib ozrv", t.getLocalizedMessage(), t);
	}
    }

    /**
     * A new loader is created by each run() that gets a non-empty URL; finishLoad reads its
     * manifest, so finishLoad must not be reached before run() has set it.
     */
    ManifestLoader domainLoader = null;

    String baseUrl = null;

    // the page the WebView started last, which the bridge's init checks
    volatile String pageUrl = null;

    ProgressBar progressBar = null;

    // embedding layout
    FrameLayout contentLayout = null;
    /**
     * Rebuilt by updateNavigator and removed while a self-target embedding fills the container.
     */
    LinearLayout navigatorLayout = null;
    LinearLayout webContainer = null;
    AbsoluteLayout embedLayout = null;
    /**
     * The FrameLayout that connect() hands to the host client; it is moved between webContainer
     * and embedLayout depending on layoutPosition.
     */
    FrameLayout embeddingLayout = null;
    boolean embeddingActive = false;

    // embedding position
    String layoutPosition = null;

    // embedding previousPosition
    String previousPosition = "";

    boolean layoutChanged = false;

    /**
     * Holds the menu button so its visibility can change without rebuilding the bar;
     * createNavigator replaces it when the old one is still attached to a previous bar.
     */
    public LinearLayout settingLayout;

    private final OZTotoWebViewHost viewHost;

    Handler handler = new MessageHandler(this);

    // set when run() is called again after the first load
    boolean pendingReload = false;

    /**
     * True until the first finishLoad ends; it decides whether buildLayout runs and whether run()
     * flags a pending reload.
     */
    boolean firstLoad = true;

    private boolean runtimeAttached = false;
    private OZTotoRuntime runtime = null;
    private String targetId = "";
    private OZTotoWebViewListener listener = null;
    private String engineVersion;
    private String productVersion;


    public OZTotoWebViewHost getViewHost() {
	return viewHost;
    }


    /**
     * Contructor
     *
     * @param activity
     */
    public OZTotoWebView(Activity activity) {
	super(activity);

	this.activity = activity;
	// The current activity is process-wide, so the most recently constructed view's activity is
	// the one the shared environment uses.
	ViewerEnvironment.currentActivity = activity;

	if (this.activity == null) {
	    Log.e(logTag, "Activity is null error.");
	}

	// These properties are global to the process and name the classes used for posting requests
	// and for the HTTP client.
	System.setProperty("USER_REQUEST", "oz.toto.framework.HttpTotoRequestPoster");
	System.setProperty("USER_HTTP_CLIENT", "oz.toto.framework.HttpTotoClient");

	WebResourceUtil.initDataDir(this);
	WebResourceUtil.initPackageName(this);

	this.viewHost = new OZTotoWebViewHost(this);
    }

    /**
     * Load a contents by url without directory path.
     *
     * @param url
     */
    public void run(String url) {
	run(url, "", "");
    }

    /**
     * Load a contents by url and directory path.
     *
     * @param url
     * @param path
     */
    public void run(String url, String path) {
	run(url, path, "");
    }

    /**
     * Load a contents by url and directory path.
     *
     * @param url
     * @param path
     * @param target
     */
    public void run(String url, String path, String target) {
	// A leading slash is dropped, e.g. "/docs/index" becomes "docs/index"; a null path stays null.
	if (path != null && path.startsWith("/")) {
	    path = path.substring(1, path.length());
	}

	this.controlPath = path;
	this.target = target;

	try {
	    // Only a repeat call flags a reload; the first run leaves pendingReload false.
	    if (!firstLoad) {
		pendingReload = true;
	    }

	    // 末尾の/は不要とする
	    int index = url.lastIndexOf("/");
	    if (index >= 0 && index == url.length() - 1) {
		url = url.substring(0, index);
	    }

	    ViewerEnvironment.currentUrl = url;
	    this.baseUrl = ViewerEnvironment.getCurrentUrl() + "/";

	    if (debugMode) {
		System.out.println("URLEncoder.encode(currentDomain)==" + URLEncoder.encode(ViewerEnvironment.getCurrentUrl(), "UTF-8"));
	    }
	    // The URL-encoded form of the current URL is cached in sharedObjects under the raw URL as
	    // key.
	    ViewerEnvironment.sharedObjects.put(ViewerEnvironment.getCurrentUrl(), URLEncoder.encode(ViewerEnvironment.getCurrentUrl(), "UTF-8"));
	} catch (Throwable ignored) {
	    // a null url ends here, so it must not leave the previous one current
	    ViewerEnvironment.currentUrl = url;
	}

	// An empty or missing URL is reported through showOnUiThread, and the method returns before
	// any loader is created.
	if (WebResourceUtil.isEmpty(ViewerEnvironment.getCurrentUrl())) {
	    ViewerEnvironment.showOnUiThread(this.activity, "Toto Domain URL is null or empty.");
	    return;
	}

	// ローダーを新規作成
	this.domainLoader = new ManifestLoader(this);

	if (debugMode) {
	    String appId = this.activity.getApplicationContext().getPackageName();
	    System.out.println("APP-ID = " + appId);
	}
    }

    /**
     * Needs domainLoader from run(). The manifest is stored in sharedValues under the current URL,
     * where isNavigatorVisible and createNavigator later look it up.
     */
    final void finishLoad(final boolean loadPage) {
	// 読み込み完了時の処理
	ViewerEnvironment.sharedValues.put(ViewerEnvironment.getCurrentUrl(), this.domainLoader.getCurrentManifest());

	// Display metrics and the whole view tree are set up only on the first load; later loads reuse
	// the same WebView.
	if (this.firstLoad) {
	    ViewerEnvironment.initialUrl = ViewerEnvironment.getCurrentUrl();
	    ViewerEnvironment.updateDisplayMetrics(this.activity);
	    this.buildLayout();
	}

	// Embedding state from the previous page is cleared before LoadTask starts the home page.
	this.embeddingActive = false;
	this.loadHomePage(true);

	if (this.firstLoad) {
	    this.firstLoad = false;
	}
    }

    /**
     * Builds the tree in which this LinearLayout holds contentLayout, contentLayout holds
     * webContainer and webContainer holds the WebView. Containers are created only when absent,
     * but each call makes a new WebView, bridge, progress bar and clients.
     */
    private void buildLayout() {
	if (this.contentLayout == null) {
	    this.contentLayout = new FrameLayout(this.activity);
	    this.contentLayout.setBackgroundColor(Color.WHITE);
	}
	if (this.webContainer == null) {
	    this.webContainer = new LinearLayout(this.activity);
	    this.webContainer.setOrientation(VERTICAL);
	    this.webContainer.setBackgroundColor(Color.WHITE);

	    this.embeddingLayout = new FrameLayout(this.activity);
	    this.embeddingLayout.setBackgroundColor(Color.WHITE);

	    // レイアウト完成
	    this.contentLayout.addView(this.webContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	this.setOrientation(VERTICAL);
	// Weight 1 lets the content take all height not used by the navigator added below it.
	this.addView(this.contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

	if (this.embedLayout == null) {
	    this.embedLayout = new AbsoluteLayout(this.activity);
	}

	// webViewの作成
	this.webView = new WebView(this.activity);
	this.webView.setBackgroundColor(Color.WHITE);

	WebSettings webSettings = this.webView.getSettings();
	webSettings.setJavaScriptEnabled(true);
	// Must follow the WebView's creation because it edits that WebView's settings.
	this.configureUserAgent();

	this.webView.setFocusable(true);
	this.webView.setFocusableInTouchMode(true);

	// レイアウトアルゴリズムの指定
	webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

	// JavaScriptInterfaceの指定
	this._totoInterface = new OZTotoInterface(this);
	Log.e("toto", OZTotoInterface.jsInterfaceName);
	// Page scripts reach the Java side through this object under the name
	// OZTotoInterface.jsInterfaceName.
	this.webView.addJavascriptInterface(this._totoInterface, OZTotoInterface.jsInterfaceName);

	// progressBar
	this.progressBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
	ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
	Paint paint = shapeDrawable.getPaint();
	paint.setColor(Color.parseColor("#31b8e6"));

	// The ClipDrawable reveals the colored bar from the left in proportion to its level, whose
	// range is 0 to 10000; with setMax(10000), progress 2500 reveals a quarter.
	ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
	this.progressBar.setProgressDrawable(clipDrawable);
	this.progressBar.setBackgroundDrawable(this.activity.getResources().getDrawable(android.R.drawable.progress_horizontal));
	this.progressBar.setMax(10000);
	// The 10-pixel bar is a child of the WebView itself, pinned to the top and hidden at first.
	this.webView.addView(this.progressBar, new FrameLayout.LayoutParams(
											FrameLayout.LayoutParams.FILL_PARENT, 10, Gravity.TOP));
	this.progressBar.setVisibility(View.INVISIBLE);
    	// createNavigator dereferences settingLayout, so the navigator can only be built after
    	// this line has run.
    	this.settingLayout = new LinearLayout(this.activity);

	// イベント類の登録
	this.webView.setWebChromeClient(new OZTotoWebChromeClient(this));
	this.webView.setWebViewClient(new OZTotoWebViewClient(this));

	this.webContainer.addView(this.webView, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * create Navigator.
     */
    final void updateNavigator() {
	// While the navigator is visible, the bar is rebuilt from scratch unless a self-target
	// embedding is showing, so back and forward enablement follows the current history. While
	// hidden, the bar is removed.
	if (this.isNavigatorVisible()) {
	    if (!this.isEmbeddingActive() || !this.isSelfTarget()) {
		if (this.navigatorLayout != null) {
		    this.removeView(this.navigatorLayout);
		    this.navigatorLayout = null;
		}
		this.navigatorLayout = this.createNavigator();
		this.navigatorLayout.setGravity(Gravity.BOTTOM);
		if (this.isNavigatorVisible()) {
		    this.navigatorLayout.setVisibility(View.VISIBLE);
		} else {
		    this.navigatorLayout.setVisibility(View.GONE);
		}
		// Added after contentLayout, so the bar sits below the weighted content.
		this.addView(this.navigatorLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    }
	} else {
	    if (this.navigatorLayout != null) {
		this.removeView(this.navigatorLayout);
		this.navigatorLayout = null;
	    }
	}
    }

    /**
     * runtimeAttached and runtime are only ever set together through setRuntime.
     */
    final boolean isRuntimeAttached() {
	return this.runtimeAttached;
    }

    final void setRuntime(boolean attached, OZTotoRuntime runtime) {
	this.runtimeAttached = attached;
	this.runtime = runtime;
    }

    final WebView getWebView() {
	return this.webView;
    }

    final OZTotoRuntime getRuntime() {
	return this.runtime;
    }

    ViewGroup getEmbeddingLayout() {
	return this.embeddingLayout;
    }

    /**
     * Description: 埋め込みレイアウトの表示/非表示
     *
     * @param visible visible
     */
    void setEmbeddingVisible(final boolean visible) {
	// There is nothing to place before buildLayout has created the WebView.
	if (this.webView == null) {
	    return;
	}
	this.embeddingActive = visible;

	// When already attached, a visible call with an unchanged position does nothing. A changed
	// position detaches from the old spot and recurses once, now unattached, to attach at the new
	// one. A hide detaches from the current spot.
	if (this.embeddingLayout.getParent() != null) {
	    if (visible) {
		// 前回positionと異なるレイアウトか判定
		if (!this.previousPosition.equals(this.layoutPosition)) {
		    this.removeEmbedding(this.previousPosition);
		    this.setEmbeddingVisible(true);
		}
		return;
	    } else {
		// 現在のポジションのレイアウトを消す
		this.removeEmbedding(this.layoutPosition);
	    }
	}

	// 表示する場合
	if (visible) {
	    // For a self target, the WebView is collapsed to 1 pixel high and the embedding fills the
	    // container, and the navigator is dropped.
	    if (this.isSelfTarget()) {
		this.webView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
									   // できるだけ小さいレイアウト
									   1));
		this.webContainer.addView(this.embeddingLayout, new LinearLayout.LayoutParams(
												   LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		if (this.navigatorLayout != null) {
		    this.removeView(this.navigatorLayout);
		    this.navigatorLayout = null;
		}
	    } else if (this.extractTarget(this.layoutPosition)) {
		// AbsoluteLayoutで領域指定
		new Handler().postDelayed(new EmbeddingLayoutMessageRunnable(this), 500L);

		// A "target=" position lays the embedding over the WebView inside an AbsoluteLayout, after
		// EmbeddingLayoutMessageRunnable has been posted with a 500 ms delay.
		this.embedLayout.addView(this.embeddingLayout);
		this.webView.addView(this.embedLayout);
	    } else {
		// 画面下部に表示
		new Handler().postDelayed(new BottomLayoutMessageRunnable(this), 500L);

		// Any other position, such as "bottom", puts the embedding below the WebView in
		// webContainer, with BottomLayoutMessageRunnable posted 500 ms later.
		this.webContainer.addView(this.embeddingLayout, new LinearLayout.LayoutParams(
												     LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    }
	}
    }

    /**
     * Must be given the position the embedding was attached for, since that decides which
     * container it is removed from; the WebView gets its full size back either way.
     */
    private void removeEmbedding(final String pos) {
	if (this.extractTarget(pos)) {
	    this.embedLayout.removeView(this.embeddingLayout);
	    this.webView.removeView(this.embedLayout);
	} else {
	    this.webContainer.removeView(this.embeddingLayout);
	}
	this.webView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    }

    final boolean isSelfTarget() {
	// Compared ignoring case, so "blank", "_blank", "self", "_self" and e.g. "_SELF" all count; a
	// null position counts as not self.
	return "blank".equalsIgnoreCase(this.layoutPosition)
	    || "_blank".equalsIgnoreCase(this.layoutPosition)
	    || "self".equalsIgnoreCase(this.layoutPosition)
	    || "_self".equalsIgnoreCase(this.layoutPosition);
    }

    boolean extractTarget(final String pos) {
	// Searches for "target=" anywhere, ignoring case, and takes the id as everything after the
	// first seven characters, e.g. "target=map" gives targetId "map". pos must not be null.
	int index = pos.toLowerCase().indexOf("target=");
	if (index >= 0) {
	    this.targetId = pos.substring(7);
	    return true;
	}
	return false;
    }

    final String buildEmbeddingScript() {
	String script = "";
	// Opens an if block and leaves it unclosed, so callers append the else branch and the closing
	// brace. The id is spliced between single quotes as it stands.
	script += " if ( document.getElementById('" + this.targetId + "') != undefined && document.getElementById('" + this.targetId + "') != null) { ";
	script += "     var __left__   = document.getElementById('" + this.targetId + "').getBoundingClientRect().left;";
	script += "     var __top__    = document.getElementById('" + this.targetId + "').getBoundingClientRect().top;";
	script += "     var __width__  = document.getElementById('" + this.targetId + "').getBoundingClientRect().width;";
	script += "     var __height__ = document.getElementById('" + this.targetId + "').getBoundingClientRect().height;";
	// Reports the element's viewport rectangle with both flags false.
	script += "     _toto_interface_.setDivContentRect(__left__,__top__,__width__,__height__, false, false);";

	return script;
    }

    final void setEmbeddingLayout() {
	if (debugMode) {
	    System.out.println("call the setEmbeddingLayout.");
	}

	if (this.webView != null) {
	    String script = "";
	    script += this.buildEmbeddingScript();
	    script += " } else { console.debug('invalid oztotoframework.js error. setEmbeddingLayout()');";
	    // When the element is missing, zeros are reported with only the first flag true.
	    script += "    _toto_interface_.setDivContentRect(0,0,0,0,true,false);}";
	    // The script runs in the current page through a javascript: URL.
	    this.webView.loadUrl("javascript:" + script);
	} else {
	    if (debugMode) {
		System.out.println("webview is null.");
	    }
	}
    }

    final String buildBottomScript() {
	String script = "";
	// Only the top of the "__oz__div__" element is measured; left, width and height are sent as 0
	// with the second flag true.
	script += " if ( document.getElementById('__oz__div__') != undefined && document.getElementById('__oz__div__') != null) { ";
	script += "    var __top__    = document.getElementById('__oz__div__').getBoundingClientRect().top;";
	script += "    _toto_interface_.setDivContentRect(0,__top__,0,0,false,true);";

	return script;
    }

    final void setBottomLayout() {
	if (debugMode) {
	    System.out.println("call the BottomLayout.");
	}

	if (this.webView != null) {
	    String script = "";
	    script += this.buildBottomScript();
	    script += " } else { console.debug('invalid oztotoframework.js error. setBottomLayout()');";
	    // The fallback reports zeros with both flags true.
	    script += "    _toto_interface_.setDivContentRect(0,0,0,0,true,true);}";
	    this.webView.loadUrl("javascript:" + script);
	} else {
	    if (debugMode) {
		System.out.println("webview is null.");
	    }
	}
    }

    boolean isEmbeddingActive() {
	return this.embeddingActive;
    }

    public void updateLayout() {
	if (this.webView == null) {
	    return;
	}

	// Layout work is handed to the UI thread; nothing happens before the WebView exists.
	this.activity.runOnUiThread(new WebViewLayoutTask(this));
    }

    /**
     * A null or empty position becomes "bottom". The old position is copied to previousPosition
     * only once one has been set, so after the first call previousPosition is still "".
     */
    void setLayoutPosition(String layoutPosition) {
	// 未指定の場合はbottom扱い
	if (layoutPosition == null || "".equals(layoutPosition)) {
	    layoutPosition = "bottom";
	}

	// 新しいレイアウトをセットする前に前に設定されたレイアウトポジションを記憶
	if (this.layoutPosition != null) {
	    this.previousPosition = this.layoutPosition;
	}
	this.layoutPosition = layoutPosition;
    }

    void detachEmbedding() {
	// Restores the WebView's full size and clears embeddingActive without consulting
	// layoutPosition.
	this.webContainer.removeView(this.embeddingLayout);
	if (this.webView != null) {
	    this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	this.embeddingActive = false;
    }

    /* method for JSインターフェース. avoid the illegal cross-thread calling */
    final void setDivContentRect(int left, int top, int width, int height, boolean runLoadUrlSetDiv, boolean runLoadUrlSetBottom) {
	// Page JavaScript calls this off the UI thread, so the update is posted to the UI thread.
	// LayoutUpdateRunnable takes width and height before left and top.
	this.activity.runOnUiThread(new LayoutUpdateRunnable(this, runLoadUrlSetDiv, runLoadUrlSetBottom, width, height, left, top));
    }

    /**
     * Builds a fresh bar on each call: a dark vertical layout holding one centered row of five
     * icon buttons.
     */
    final LinearLayout createNavigator() {
	LinearLayout layout = new LinearLayout(this.activity);

	Drawable buttonBackground = this.activity.getResources().getDrawable(android.R.drawable.btn_default);
	// The row height follows the intrinsic height of the platform's default button drawable.
	int barHeight = buttonBackground.getIntrinsicHeight();

	layout.setBackgroundColor(Color.rgb(40, 40, 40));
	layout.setOrientation(LinearLayout.VERTICAL);

	LinearLayout upLayout = new LinearLayout(this.activity);
	upLayout.setOrientation(LinearLayout.HORIZONTAL);
	upLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	upLayout.setGravity(Gravity.CENTER);

	//0:ホーム 1:戻る 2:進む 3:更新 4:メニュー設定ボタン
	int buttonNum = 5;

	// Each button's state records its index, and all the buttons share one
	// NavigationClickListener.
	StatefulButton[] button = new StatefulButton[buttonNum];
	for (int i = 0; i < button.length; i++) {
	    button[i] = new StatefulButton(this.activity);
	    button[i].setState(i);

	    String src = "";
	    switch (i) {
	    case 0:
		src = "totoresource/home@2x.png";
		break;
	    case 1:
		src = "totoresource/prev@2x.png";
		if (this.webView != null) {
		    // Back and forward are enabled from the WebView's history at build time, so they
		    // change only when the bar is rebuilt.
		    button[i].setEnabled(this.webView.canGoBack());
		}
		break;
	    case 2:
		src = "totoresource/next@2x.png";
		if (this.webView != null) {
		    button[i].setEnabled(this.webView.canGoForward());
		}
		break;
	    case 3:
		src = "totoresource/refresh@2x.png";
		break;
	    case 4:
		src = "totoresource/menu@2x.png";
		break;
	    default:
		break;
	    }

	    Drawable d = null;
	    BitmapDrawable bd = null;
	    Bitmap bitmap = null;
	    try {
		// Icons are read from app assets after stripDensitySuffix; an unreadable asset is logged,
		// and that button keeps its default background.
		d = OZStorage.getDrawable(this.activity.getResources().getAssets().open(WebResourceUtil.stripDensitySuffix(src)));
		if (d instanceof BitmapDrawable) {
		    bd = (BitmapDrawable) d;
		    if (bd.getBitmap() != null) {
			bitmap = bd.getBitmap();
		    }
		}
		button[i].setBackgroundDrawable(d);
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    // OnClickListenerを設定
	    button[i].setOnClickListener(new NavigationClickListener(this));

	    LinearLayout buttonHolder = new LinearLayout(this.activity);

	    // The menu button goes into settingLayout rather than its own holder, so it can be shown
	    // or hidden separately.
	    if (i == buttonNum - 1) {
		// A view can have only one parent, so a settingLayout still held by the previous bar is
		// replaced with a new one.
		if (this.settingLayout.getParent() != null) {
		    this.settingLayout = new LinearLayout(this.activity);
		}
		// If a manifest is stored for the current URL, an explicit setting is written into its
		// settingEnabled, which then decides visibility below. With no manifest, the explicit
		// setting decides directly. When unset (-1), the button is hidden unless the manifest
		// enables it.
		if (this.navigatorMenuButton != -1) {
		    if (ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl()) != null) {
			ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl()).settingEnabled = this.navigatorMenuButton == 1;
		    } else {
			if (this.navigatorMenuButton == 1) {
			    this.settingLayout.setVisibility(View.VISIBLE);
			} else {
			    this.settingLayout.setVisibility(View.GONE);
			}
		    }
		} else {
		    this.settingLayout.setVisibility(View.GONE);
		}

		if (ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl()) != null && ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl()).settingEnabled) {
		    this.settingLayout.setVisibility(View.VISIBLE);
		} else if (ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl()) != null && !ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl()).settingEnabled) {
		    this.settingLayout.setVisibility(View.GONE);
		}
		buttonHolder = this.settingLayout;
	    }

	    // At densityDpi 600 or more, icons are scaled by 1.5, so a 40x40 bitmap gets 60x60;
	    // otherwise the bitmap's own size is used.
	    if (ViewerEnvironment.densityDpi >= 600) {
		// ナビゲータのボタンアイコンのサイズを150%拡大
		buttonHolder.addView(button[i], new LinearLayout.LayoutParams((int) (bitmap.getWidth() * 1.5F), (int) (bitmap.getHeight() * 1.5F)));
	    } else {
		// ナビゲータのボタンアイコンのサイズを画像アセットのものから同一のサイズとする
		buttonHolder.addView(button[i], new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
	    }
	    buttonHolder.setGravity(Gravity.CENTER);

	    // Each holder gets weight 1/5, so the five share the row evenly.
	    upLayout.addView(buttonHolder, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
									   FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f / buttonNum));
	    button[i].setGravity(Gravity.CENTER_VERTICAL);
	}

	layout.addView(upLayout, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, barHeight));

	return layout;
    }

    /**
     * Sets the menu button on the Navigator is visible or invisible
     *
     * @param visible
     */
    public void setNavigatorMenuButtonVisible(boolean visible) {
	// The 1 or 0 is recorded at once so isNavigatorMenuButtonVisible reflects it immediately,
	// while the view change runs on the UI thread.
	if (visible) {
	    this.navigatorMenuButton = 1;
	} else {
	    this.navigatorMenuButton = 0;
	}
	getActivity().runOnUiThread(new MenuButtonVisibilityTask(this, visible));
    }

    /**
     * @return
     */
    public boolean isNavigatorMenuButtonVisible() {
	// Returns false both when the button is hidden and when the setting was never made (-1).
	if (this.navigatorMenuButton == 1) {
	    return true;
	} else {
	    return false;
	}
    }

    final void navigatorAction(String key, String action) {
	this._totoInterface.navigatorAction(key, action);
    }

    final void loadHomePage(boolean visible) {
	new LoadTask(this).execute(visible);
    }

    public final boolean isNavigatorVisible() {
	// An explicit VISIBLE or INVISIBLE wins. DEFAULT, or any other value, uses the current URL's
	// manifest flag, or true while no manifest is stored.
	switch (this.navigatorVisibility) {
	case OZTotoWebView.NAVIGATOR_VISIBLE:
	    return true;
	case OZTotoWebView.NAVIGATOR_INVISIBLE:
	    return false;
	case OZTotoWebView.NAVIGATOR_DEFAULT:
	default:
	    Manifest manifest = ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl());
	    if (manifest == null) {
		return true;
	    }
	    return manifest.visible;
	}
    }

    public void setTotoWebViewListener(OZTotoWebViewListener listener) {
	this.listener = listener;
    }

    public OZTotoWebViewListener getOZTotoWebViewListener() {
	return this.listener;
    }

    /**
     * Returns this OZTotoWebView Activity.
     *
     * @return
     */
    public Activity getActivity() {
	return this.activity;
    }

    public void setNavigatorVisibility(int visibility) {
	if (this.navigatorVisibility != visibility) {
	    this.navigatorVisibility = visibility;
	}
	// NavigatorUpdater is posted even when the value did not change.
	getActivity().runOnUiThread(new NavigatorUpdater(this));
    }

    public int getNavigatorVisibility() {
	return this.navigatorVisibility;
    }

    public boolean canGoBack() {
	// Before buildLayout has created the WebView, canGoBack and canGoForward return false.
	if (this.webView != null) {
	    return this.webView.canGoBack();
	}
	return false;
    }

    public void goBack() {
	// Acts only when the WebView has history, and delegates the navigation to the bridge with a
	// key and a javascript: URL.
	if (this.webView.canGoBack()) {
	    this.navigatorAction("back", "javascript:history.back();");
	}
    }

    public boolean canGoForward() {
	if (this.webView != null) {
	    return this.webView.canGoForward();
	}
	return false;
    }

    public void goForward() {
	if (this.webView.canGoForward()) {
	    this.navigatorAction("forward", "javascript:history.forward();");
	}
    }

    public void refresh() {
	// Refresh, home and menu are passed to the bridge without any check.
	this.navigatorAction("refresh", "javascript:location.reload(true);");
    }

    public void goHome() {
	this.navigatorAction("home", "goHome");
    }

    public void menu() {
	this.navigatorAction("menu", "menu");
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(Activity _activity, int requestCode, int resultCode, Intent data) {
	// Forwarded only when the connected client is an OZViewer; otherwise the result is dropped.
	if ((getViewHost().getClient() != null) && (getViewHost().getClient() instanceof OZViewer)) {
	    ((OZViewer) getViewHost().getClient()).onActivityResult(_activity, requestCode, resultCode, data);
	}
    }

    /**
     *
     * @param mode
     */
    public static void setDebugMode(boolean mode) {
	OZTotoWebView.debugMode = mode;
    }

    /**
     * @return
     */
    public static boolean getDebugMode() {
	return OZTotoWebView.debugMode;
    }

    /**
     * 製品バージョンをUserAgentに付与する
     */
    private void configureUserAgent() {
	if ((this.getEngineVersion() == null) || (this.getProductVersion() == null)) {
	    loadVersionInfo();
	}
	String version = "";
	if (this.getProductVersion() != null) {
	    version = this.getProductVersion();
	}
	// The product version is appended, e.g. "... OZTotoFramework/2.0"; without a version the
	// suffix ends in a bare slash.
	String ua = this.webView.getSettings().getUserAgentString() + " OZTotoFramework/" + version;
	this.webView.getSettings().setUserAgentString(ua);
    }
    
    /**
     * Reads the whole stream with one read sized by available(), then expects
     * {"version":{"engine":...,"product":...}}. When the file can't be opened or read, or on a JSON
     * error, both fields stay null and the read is retried on the next configureUserAgent.
     */
    private void loadVersionInfo() {
	String contents = null;
	try {
	    InputStream inputStream = WebResourceUtil.openVersionScript(this.getContext());
	    if (inputStream == null) return;
	    byte[] buffer = new byte[inputStream.available()];
	    inputStream.read(buffer);
	    inputStream.close();
	    contents = new String(buffer, "UTF-8");
	} catch (IOException e) {
	    e.printStackTrace();
	}

	if (contents == null) return;
	try {
	    JSONObject properties = new JSONObject(contents).getJSONObject("version");
	    this.engineVersion = properties.get("engine").toString();
	    this.productVersion = properties.get("product").toString();
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    String getEngineVersion() {
	return engineVersion;
    }

    String getProductVersion() {
	return productVersion;
    }
}
