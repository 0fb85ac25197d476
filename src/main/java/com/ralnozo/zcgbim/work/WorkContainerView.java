/*
 * Builds the work screen: an inflated layout with a native main panel and three WebViews (OA,
 * security, culture), switched by four header tabs. The constructor appends the user id and
 * encoded nickname to the culture page URL, binds the views, then checks in the background for an
 * unread culture notice. bindViews wires the tab handlers and parses the JSON config held in the
 * static URL field into the OA and security addresses. It then starts the login and permission
 * check and initialises the WebViews, which load the addresses just parsed. Worker threads fetch
 * from the server and post UI changes back through MainActivity.runOnUiThread, and the context is
 * cast to MainActivity throughout. The same object is exposed to page scripts as "wbn" and
 * receives file-chooser callbacks, which it passes on to MainActivity.
 */
package com.ralnozo.zcgbim.work;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.utils.TextCodec;
import com.ralnozo.zcgbim.util.dialog.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widgets on screen live in the inflated view field, not in this View itself. The unqualified
 * OnClickListener used below resolves to View.OnClickListener through inheritance.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WorkContainerView extends View implements FileChooserChromeClient.FileChooserCallback {

    /**
     * Inflated with a null parent, so the caller must add this root to its own hierarchy for
     * anything here to appear.
     */
    public View view;
    /**
     * Cast to MainActivity wherever the code needs runOnUiThread, the message badge, permission
     * requests or the file chooser.
     */
    private Context context;
    //是否用系统自带浏览器打开
    private boolean useBrowser = false;
    /**
     * Native panel for the sign tab; isShowMain reports whether it is visible.
     */
    private WorkMainView mainView;
    // 企业文化页面地址
    private String phoneListUrl = System.getProperty("zcgbim.server", "http://portal.example:8080/") + "phonelist.jsp";
    /**
     * Shown when the server reports ishong == 1, and hidden as soon as the culture tab is opened.
     */
    private TextView cultureTextView;

    // 企业平台接口地址
    private final String enterpriseBaseUrl = System.getProperty("zcgbim.server", "http://portal.example:8080/") + "Enterpriseplatform/";
    /**
     * parseUrlConfig overwrites this default with anBaoUrl, and optString yields an empty string
     * when that key is absent.
     */
    private String securityUrl = System.getProperty("zcgbim.server", "http://203.0.113.10/") + "m/";// 安保
    //是否使用OA
    private boolean oaEnabled = true;
    //OA地址
    private String oaAddress = "";
    // 外网地址
    private String outsideOaUrl = System.getProperty("zcgbim.server", "http://203.0.113.20:9955/");
    /**
     * JSON config string read by parseUrlConfig, so it must be set before construction. If it is
     * empty or invalid, the JSONObject constructor throws before any assignment, and every address
     * keeps its field default.
     */
    public static String URL = "";
    /**
     * Stays -1 until DoLogin succeeds and is appended to every main-panel URL. Because it is
     * static, every instance shares it.
     */
    public static int enterprise = -1;
    // 加载进度
    private RelativeLayout loadingLayout;
    // 无权限
    private ImageView noAuthorityImage;
    // 请求失败
    private ImageView errorImage;
    /**
     * Used only while the OA tab is selected; isCanGoBack and goBack route to it when currentTab
     * is 2.
     */
    private WebView oaWebView;
    /**
     * Security WebView, selected when currentTab is 3.
     */
    private WebView securityWebView;
    /**
     * Culture WebView, selected when currentTab is 4. It is also the only WebView the header back
     * button acts on.
     */
    private WebView cultureWebView;
    // 头部分栏
    private RelativeLayout typeLayout;
    private ImageView backButton;
    private ImageView signTab;
    private ImageView oaTab;
    private ImageView securityTab;
    private ImageView cultureTab;

    /**
     * Starts on the sign tab (1). For that tab isCanGoBack returns false and goBack does nothing,
     * because neither one handles id 1.
     */
    private int currentTab = 1;
    /**
     * Tab ids compared by isCanGoBack and goBack; each tab click handler writes one of them into
     * currentTab.
     */
    private final int signTabId = 1;
    private final int oaTabId = 2;
    private final int securityTabId = 3;
    private final int cultureTabId = 4;

    /**
     * Set from DoLogin's UserName and sent as loginUserName on main-panel URLs; it is empty until
     * the check succeeds.
     */
    public String username = "";

    /**
     * Order matters: the layout must be inflated before bindViews looks up its children. If the
     * nickname encoding throws, name stays empty, so a user id of 42 yields a culture URL ending
     * "?id=42&name=".
     */
    @SuppressLint("InflateParams")
    public WorkContainerView(Context context) {
        super(context);
        this.context = context;
        // A null root means the layout XML's root params only take effect once the caller attaches
        // the view.
        view = LayoutInflater.from(context).inflate(R.layout.work_main_layout, null);
        // Empty fallback kept when the account lookup or the encoding throws.
        String name = "";
        try {
            name = TextCodec.encode(AccountManager.getCurrentAccount().getNickname());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The query string is fixed here once, so later account changes do not reach this URL.
        phoneListUrl += "?id=" + AccountManager.getCurrentAccount().getUserId() + "&name=" + name;
        // 绑定控件
        bindViews();
        // 检查是否有文化通知
        checkCultureNotice();
    }

    /**
     * Called from worker threads, so the change is posted to the UI thread. It takes raw
     * visibility ints: 0 is View.VISIBLE and 8 is View.GONE.
     */
    private void setCultureTextshow(final int isvisibility) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure here is only logged, because the callers cannot handle it.
                    cultureTextView.setVisibility(isvisibility);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on a worker thread because Android forbids network calls on the main thread. The badge
     * is only ever turned on here, so any other ishong value leaves it in its layout state.
     */
    private void checkCultureNotice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlString = enterpriseBaseUrl + "number_gethong.action" +
                            "?userid=" + AccountManager.getCurrentAccount().getUserId();
                    // An empty response skips parsing, and the badge stays unchanged.
                    String result = HttpHelper.fetchUrl(urlString);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        // optInt returns 0 when ishong is absent, which counts as no notice.
                        int ishong = json.optInt("ishong");
                        if (ishong == 1) {
                            // 0 is View.VISIBLE.
                            setCultureTextshow(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The badge is hidden locally first so the UI reacts at once. The server call then runs in the
     * background and its response is ignored.
     */
    private void markCultureRead() {
        // 8 is View.GONE.
        setCultureTextshow(8);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlString = enterpriseBaseUrl + "number_updatehong.action" +
                        "?userid=" + AccountManager.getCurrentAccount().getUserId();
                // Fire-and-forget: a failed update only means the notice may show again on the
                // next launch check.
                HttpHelper.fetchUrl(urlString);
            }
        }).start();
    }

    /**
     * Fetches the pending approval count from the OA server and pushes it to both the main panel
     * and the activity's message badge. backToMain also calls it so the count refreshes on return.
     */
    public void onResume() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // oaAddress is prefixed directly, with no separator added, so it must already
                    // end where "Approval/" can follow.
                    String urlString = oaAddress + "Approval/GetCount?userId="
                            + AccountManager.getCurrentAccount().getUserId();
                    String result = HttpHelper.fetchUrl(urlString);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        // getInt throws if ReadyCount is missing or not numeric; the outer catch
                        // then skips the UI update. The variable is final because the UI runnable
                        // captures it.
                        final int readyCount = json.getInt("ReadyCount");
                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on the UI thread because both targets are views or
                                    // activity state.
                                    mainView.setWorkMainMendClockCount(readyCount);
                                    // 消息数
                                    SetCircular(readyCount);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        // 文化通知
        cultureTextView = (TextView) view.findViewById(R.id.change_work_culture_text);
        // tab
        typeLayout = (RelativeLayout) view.findViewById(R.id.change_work_type_linearlayout);
        // 左侧
        backButton = (ImageView) view.findViewById(R.id.btn_left);
        // Navigates only the culture WebView. Its visibility is driven by cultureWebView.canGoBack
        // in the culture tab handler and in onPageFinished.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    cultureWebView.goBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 签到
        signTab = (ImageView) view.findViewById(R.id.change_work_sign);
        // Sign tab: shows the native panel, hides all three WebViews and the loading overlay, and
        // makes the header transparent.
        signTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each tab handler sets currentTab first, so the back routing in isCanGoBack
                    // and goBack follows the visible tab.
                    currentTab = signTabId;
                    signTab.setBackgroundResource(R.drawable.change_work_sign_select);
                    oaTab.setBackgroundResource(R.drawable.change_work_oa_unselect);
                    securityTab.setBackgroundResource(R.drawable.change_work_security_unselect);
                    // The culture tab icon has a separate drawable for each selected tab, so it is
                    // reset on every switch.
                    cultureTab.setBackgroundResource(R.drawable.change_work_culture_sign);
                    backButton.setVisibility(View.GONE);
                    oaWebView.setVisibility(View.GONE);
                    securityWebView.setVisibility(View.GONE);
                    cultureWebView.setVisibility(View.GONE);
                    // Every tab switch hides the loading overlay, even if a page is still loading.
                    loadingLayout.setVisibility(View.GONE);
                    mainView.setVisibility(View.VISIBLE);
                    typeLayout.setBackgroundResource(R.color.touming);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // oa
        oaTab = (ImageView) view.findViewById(R.id.change_work_oa);
        // OA tab: shows oaWebView only and tints the header red.
        oaTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    currentTab = oaTabId;
                    signTab.setBackgroundResource(R.drawable.change_work_sign_red_unselect);
                    oaTab.setBackgroundResource(R.drawable.change_work_oa_red_select);
                    securityTab.setBackgroundResource(R.drawable.change_work_security_red_unselect);
                    cultureTab.setBackgroundResource(R.drawable.change_work_culture_oa);
                    backButton.setVisibility(View.GONE);
                    // The OA page is not reloaded here; it keeps whatever it loaded at init or on
                    // refresh.
                    oaWebView.setVisibility(View.VISIBLE);
                    securityWebView.setVisibility(View.GONE);
                    cultureWebView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    mainView.setVisibility(View.GONE);
                    typeLayout.setBackgroundResource(R.color.red);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 安保
        securityTab = (ImageView) view.findViewById(R.id.change_work_security);
        // Security tab: shows securityWebView only, with the darker red header.
        securityTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    currentTab = securityTabId;
                    signTab.setBackgroundResource(R.drawable.change_work_sign_red_unselect);
                    oaTab.setBackgroundResource(R.drawable.change_work_oa_red_unselect);
                    securityTab.setBackgroundResource(R.drawable.change_work_security_red_select);
                    cultureTab.setBackgroundResource(R.drawable.change_work_culture_security);
                    backButton.setVisibility(View.GONE);
                    oaWebView.setVisibility(View.GONE);
                    securityWebView.setVisibility(View.VISIBLE);
                    cultureWebView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    mainView.setVisibility(View.GONE);
                    typeLayout.setBackgroundResource(R.color.reddeep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 文化
        cultureTab = (ImageView) view.findViewById(R.id.change_work_culture);
        // Culture tab: reloads the phone-list page on every open and marks the notice as read.
        cultureTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    currentTab = cultureTabId;
                    signTab.setBackgroundResource(R.drawable.change_work_sign_culture);
                    oaTab.setBackgroundResource(R.drawable.change_work_oa_culture);
                    securityTab.setBackgroundResource(R.drawable.change_work_security_culture);
                    cultureTab.setBackgroundResource(R.drawable.change_work_culture);
                    // Checked before the reload below, so it reflects existing history;
                    // onPageFinished re-evaluates it once the new page has loaded.
                    if (cultureWebView.canGoBack()) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                    oaWebView.setVisibility(View.GONE);
                    securityWebView.setVisibility(View.GONE);
                    cultureWebView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    mainView.setVisibility(View.GONE);
                    typeLayout.setBackgroundResource(R.color.oa_blue);
                    // loadUrl pushes a new history entry, so earlier pages stay reachable with the
                    // back button.
                    cultureWebView.loadUrl(phoneListUrl);
                    // Opening the tab is the event that clears the notice, both locally and on the
                    // server.
                    markCultureRead();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 加载进度
        loadingLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayoutJiazai);
        // Tapping the overlay dismisses it, so a slow load never blocks the screen.
        loadingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.GONE);
            }
        });
        // 无权限
        noAuthorityImage = (ImageView) view.findViewById(R.id.work_main_no_authority);
        // 加载失败
        errorImage = (ImageView) view.findViewById(R.id.work_main_error);
        // The error image is shown when DoLogin returns nothing, and tapping it repeats the whole
        // permission check.
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkLogin();//重新登录
            }
        });
        // 主界面
        mainView = (WorkMainView) view.findViewById(R.id.work_main_view);
        // Main-panel item clicks land here. Check-in URLs must pass the mock-location, GPS and
        // phone-state checks before the detail activity opens with oaAddress prefixed.
        mainView.setWorkMainInterface(new WorkMainView.UrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                try {
                    // Parameters are joined with '&', so incoming URLs need a '?' already. For
                    // example, "Daka.aspx?a=1" becomes
                    // "Daka.aspx?a=1&enterprise=-1&token=…&loginUserName=" when clicked before
                    // login completes.
                    url += "&enterprise=" + enterprise + "&token="
                            + AccountManager.getCurrentAccount().getToken() + "&loginUserName=" + username;
                    // 判断点击的是否打卡功能
                    if (!TextUtils.isEmpty(url) && url.contains("Daka")) {
                        // 是否开启了模拟位置
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (Settings.Secure.getInt(context.getContentResolver(),
                                    Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0) {
                                // Blocks check-in and offers to open settings; it cannot be
                                // dismissed by touching outside.
                                ConfirmDialog confirmDialog = new ConfirmDialog(context,
                                        "您的模拟位置已打开，无法打卡，请先关闭，点击确定进行设置!", "取消", "确定");
                                confirmDialog.setCanceledOnTouchOutside(false);
                                confirmDialog.setRightClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Tries the developer-settings screen directly. If
                                            // starting it throws, for example because the
                                            // component is missing, the catch opens the general
                                            // settings screen instead.
                                            ComponentName componentName = new ComponentName("com.android.settings",
                                                    "com.android.settings.DevelopmentSettings");
                                            Intent intent = new Intent();
                                            intent.setComponent(componentName);
                                            intent.setAction("android.intent.action.View");
                                            context.startActivity(intent);
                                        } catch (Exception e) {
                                            Intent intent = new Intent(
                                                    android.provider.Settings.ACTION_SETTINGS);
                                            context.startActivity(intent);
                                        }
                                        // Dismissed after either path.
                                        confirmDialog.dismiss();
                                    }
                                });
                                confirmDialog.show();
                                // Aborts the click so the detail page is not opened.
                                return;
                            }
                        }
                        // 判断GPS是否开启
                        if (!isGpsEnabled()) {
                            new GpsDisabledDialog(context).show();
                            return;
                        }
                        // 请求读取手机状态权限
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions((MainActivity) context,
                                        new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                                return;
                            }
                        }
                    }
                    // The detail activity receives the full address and decides, through
                    // isUseBrowser, how to display it.
                    Intent intent = new Intent(context, WorkMainDetail.class);
                    intent.putExtra("loadUrl", oaAddress + url);
                    intent.putExtra("isUseBrowser", useBrowser);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 解析配置并检查权限
        parseUrlConfig();
        // Must run after parseUrlConfig, since the DoLogin URL is built from oaAddress, and after
        // all four status views are bound, since its callbacks toggle them.
        checkLogin();
        ((MainActivity) context).ensureImageDir();
        // 实例化Webview
        initOaWebView();
        // Initialised after parsing, so the WebView loads the config's security address and not
        // the field default.
        initSecurityWebView();
        // Culture WebView uses phoneListUrl, which the constructor completed before bindViews.
        initCultureWebView();
    }

    /**
     * 实例化Oa webview
     */
    private void initOaWebView() {
        // Starts from a clean state: clears cache and history, disables caching, enables
        // JavaScript and DOM storage, routes file inputs to the chooser callbacks, and loads
        // outsideOaUrl with its cparam query.
        oaWebView = (WebView) view.findViewById(R.id.webView1);
        // 清空Cache
        oaWebView.clearCache(true);
        oaWebView.clearHistory();
        oaWebView.setDrawingCacheEnabled(false);
        WebSettings webSetting = oaWebView.getSettings();
        // 不使用缓存
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置js可用
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        // 设定文件选择
        oaWebView.setWebChromeClient(new FileChooserChromeClient(this));
        // Also set on the security and culture WebViews in the same order.
        oaWebView.setWebViewClient(new WorkWebViewClient(context));
        // 添加js接口
        oaWebView.addJavascriptInterface(this, "wbn");
        oaWebView.loadUrl(outsideOaUrl);
        // With useBrowser on, every link is sent to an external activity and true is returned so
        // the WebView does not load it. If startActivity throws, the code falls through to the
        // default and the WebView loads the link itself.
        oaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (useBrowser) {
                        if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")
                                || url.startsWith("rtsp:")) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri uri = Uri.parse(url);//url为你要链接的地址
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The default returns false, so the WebView loads the URL.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This callback signature reports main-frame failures, which are replaced by the
                // bundled error page.
                oaWebView.loadUrl("file:///android_asset/workerror/error.html");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the overlay that refresh and checkLogin show, once any page in this
                // WebView finishes.
                loadingLayout.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * 实例化安保webview
     */
    @SuppressLint("NewApi")
    private void initSecurityWebView() {
        // Set up like the OA WebView, plus gb2312 as the default encoding for pages that declare
        // no charset, and a mixed-content mode.
        securityWebView = (WebView) view.findViewById(R.id.webView_security);
        // 清空Cache
        securityWebView.clearCache(true);
        securityWebView.clearHistory();
        securityWebView.setDrawingCacheEnabled(false);
        WebSettings webSetting = securityWebView.getSettings();
        // 不使用缓存
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置js可用
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDefaultTextEncodingName("gb2312");
        // setMixedContentMode exists only from API 21, hence this guard and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= 21) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // 设定文件选择
        securityWebView.setWebChromeClient(new FileChooserChromeClient(this));
        securityWebView.setWebViewClient(new WorkWebViewClient(context));
        // 添加js接口
        securityWebView.addJavascriptInterface(this, "wbn");
        // Loads the address from the config; if anBaoUrl was missing, this is an empty string.
        securityWebView.loadUrl(securityUrl);
        // Same external-browser routing and error-page handling as the OA client.
        securityWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (useBrowser) {
                        if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")
                                || url.startsWith("rtsp:")) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri uri = Uri.parse(url);//url为你要链接的地址
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces only the security page with the bundled error page; the other WebViews
                // are unaffected.
                securityWebView.loadUrl("file:///android_asset/workerror/error.html");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The overlay is shared, so a page finishing in any WebView hides it.
                loadingLayout.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * 实例化企业文化webview
     */
    private void initCultureWebView() {
        // Culture WebView: UTF-8 default encoding, and a wide viewport with overview mode so pages
        // are scaled to fit the screen width.
        cultureWebView = (WebView) view.findViewById(R.id.webView_culture);
        // 清空Cache
        cultureWebView.clearCache(true);
        cultureWebView.clearHistory();

        cultureWebView.setDrawingCacheEnabled(false);
        WebSettings webSetting = cultureWebView.getSettings();
        // 不使用缓存
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置js可用
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDefaultTextEncodingName("utf-8");

        // Respects the page's viewport meta tag instead of using the device width as the layout
        // width.
        webSetting.setUseWideViewPort(true);
        // Zooms out so the whole page width fits when first shown.
        webSetting.setLoadWithOverviewMode(true);

        // 设定文件选择
        cultureWebView.setWebChromeClient(new FileChooserChromeClient(this));
        cultureWebView.setWebViewClient(new WorkWebViewClient(context));
        // 添加js接口
        cultureWebView.addJavascriptInterface(this, "wbn");
        // First load at init; the culture tab handler reloads the same URL.
        cultureWebView.loadUrl(phoneListUrl);
        // Downloads are handed to whatever app handles ACTION_VIEW for the URL. If no app does,
        // the exception is only logged.
        cultureWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(url);//url为你要链接的地址
                    intent.setData(uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Here only links ending in ".txt" go external, whatever useBrowser says; all other links
        // load in place.
        cultureWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.endsWith(".txt")) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri uri = Uri.parse(url);//url为你要链接的地址
                        intent.setData(uri);
                        context.startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Failed loads show the bundled error page inside the culture WebView.
                cultureWebView.loadUrl("file:///android_asset/workerror/error.html");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingLayout.setVisibility(View.GONE);

                // Updated after every page so the header back button appears as soon as there is
                // history.
                if (cultureWebView.canGoBack()) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }

                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    private boolean isGpsEnabled() {
        // Returns true only when the secure provider list contains "gps" and LocationManager also
        // reports that provider enabled. A null list throws inside the try, so the method returns
        // false.
        try {
            String allowedProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (allowedProviders.contains("gps")) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when "gps" is absent or an exception occurred.
        return false;
    }

    /**
     * 隐藏LoadingLayout
     */
    private void hideLoading() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            // checkLogin's worker thread calls this, so the change is posted to the UI thread.
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 判断用户是否拥有权限
     */
    private void checkLogin() {
        // 进度框先显示
        loadingLayout.setVisibility(View.VISIBLE);
        // Must be called on the UI thread, because the overlay is shown synchronously. The worker
        // then asks DoLogin and picks one of three outcomes: Flag true shows the main panel, Flag
        // false shows the no-authority image, and an empty response shows the error image.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlString = oaAddress + "/Approval/DoLogin?userId="
                            + AccountManager.getCurrentAccount().getUserId();
                    // The path is added to oaAddress with a leading slash.
                    String result = HttpHelper.fetchUrl(urlString);
                    if (!TextUtils.isEmpty(result)) {
                        final JSONObject json = new JSONObject(result);
                        // Flag为true表示有权限
                        if (json.getBoolean("Flag")) {
                            // 企业标识
                            enterprise = json.getInt("Enterprise");
                            username = json.getString("UserName");
                            // 通知界面更改
                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 显示主界面
                                    mainView.setVisibility(View.VISIBLE);
                                    // 隐藏无权限和加载失败
                                    noAuthorityImage.setVisibility(View.GONE);
                                    errorImage.setVisibility(View.GONE);
                                }
                            });
                        } else {// 无权限
                            // 通知界面更改
                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 显示无权限，隐藏主界面及加载失败
                                    noAuthorityImage.setVisibility(View.VISIBLE);
                                    mainView.setVisibility(View.GONE);
                                    errorImage.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        // 通知界面更改
                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 显示加载失败，隐藏无权限及主界面
                                errorImage.setVisibility(View.VISIBLE);
                                noAuthorityImage.setVisibility(View.GONE);
                                mainView.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Parse errors and missing keys are only logged and leave the panels as they
                    // were. The hideLoading call after the catch still runs, so the overlay is
                    // dismissed on every path.
                    e.printStackTrace();
                }
                // 隐藏LoadingLayout
                hideLoading();
            }
        }).start();
    }

    /**
     * js点击主页返回按钮，返回当前view的主页界面
     */
    @JavascriptInterface
    public void backToMain() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            // JavaScript interface calls arrive off the UI thread, so the view changes are posted.
            // The call also refreshes the approval count through onResume.
            @Override
            public void run() {
                try {
                    securityWebView.setVisibility(View.GONE);
                    oaWebView.setVisibility(View.GONE);
                    mainView.setVisibility(View.VISIBLE);
                    onResume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 是否显示主界面
     *
     * @return true表示显示主界面
     */
    public boolean isShowMain() {
        // Reports whether the native panel is visible; the WebViews' state is not considered.
        if (mainView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * 解析服务端配置的URL
     */
    private void parseUrlConfig() {
        // Reads the static URL JSON. optBoolean and optString return false or an empty string for
        // missing keys, so an absent key clears the field instead of keeping its default.
        // outsideOaUrl is reset from outsideOaAddr before the query is appended, so calling this
        // again from refresh does not stack parameters.
        try {
            // 获取当前用户信息
            final UserInfo userInfo = AccountManager.getCurrentAccount();
            // If this throws, nothing below runs and all fields keep their previous values.
            JSONObject json = new JSONObject(URL);
            // 是否用系统自带浏览器打开
            useBrowser = json.optBoolean("isBrowser");
            // 是否使用在线办公
            oaEnabled = json.optBoolean("isOA");
            // oa的接口地址
            oaAddress = json.optString("oaAddr");
            // 安保
            securityUrl = json.optString("anBaoUrl");
            // oa的外网地址
            outsideOaUrl = json.optString("outsideOaAddr");
            // 解析参数
            JSONArray jsonArray = json.optJSONArray("cparam");
            String param = null;
            String value = "";
            String key = null;
            // optJSONArray returns null when cparam is missing or not an array, and then no query
            // is appended.
            if (null != jsonArray) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // json is reused for each element. getJSONObject throws on a non-object entry,
                    // which leaves a partial query built from the entries before it.
                    json = jsonArray.getJSONObject(i);
                    // Reset for each entry, so unrecognised names send an empty value.
                    value = "";
                    param = json.optString("value");
                    // 拼接不同的参数
                    if (param.equals("id")) {
                        value = userInfo.getUserId();
                    } else if (param.equals("login")) {
                        value = userInfo.getAccount();
                    } else if (param.equals("password")) {
                        // "password", "subdate" and "isstatus" always send an empty value.
                        value = "";
                    } else if (param.equals("gender")) {
                        // The empty-string prefix turns the gender into text.
                        value = "" + userInfo.getGender();
                    } else if (param.equals("nickname")) {
                        value = userInfo.getNickname();
                    } else if (param.equals("remark")) {
                        value = userInfo.getRemark();
                    } else if (param.equals("subdate")) {
                        value = "";
                    } else if (param.equals("headimg")) {
                        value = userInfo.getHeadImg();
                    } else if (param.equals("isstatus")) {
                        value = "";
                    } else if (param.equals("signature")) {
                        value = userInfo.getSignature();
                    } else if (param.equals("type")) {
                        // A fixed client type, not taken from the account.
                        value = "Android";
                    } else if (param.equals("token")) {
                        value = userInfo.getToken();
                    }
                    // The first entry opens the query with '?' and later ones use '&'. For
                    // example, entries {"key":"uid","value":"id"} and {"key":"t","value":"type"}
                    // for user 42 give "?uid=42&t=Android", so outsideOaAddr must carry no query
                    // of its own.
                    if (i == 0) {
                        outsideOaUrl += "?";
                    } else {
                        outsideOaUrl += "&";
                    }
                    key = json.optString("key");
                    // Uri.encode percent-escapes only the value; the key is appended as given.
                    outsideOaUrl += key + "=" + Uri.encode(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * js调用刷新OA webview
     */
    @JavascriptInterface
    public void refresh() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            // Triggered from page script: shows the overlay, re-parses the config so a changed URL
            // string takes effect, then reloads the OA and security pages. Their onPageFinished
            // callbacks hide the overlay.
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.VISIBLE);
                    parseUrlConfig();
                    oaWebView.loadUrl(outsideOaUrl);
                    securityWebView.loadUrl(securityUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 是否使用OA
     *
     * @return true表示使用
     */
    public boolean isUseOA() {
        // True unless the config set isOA to false or omitted it, because optBoolean defaults to
        // false; it also stays true if parsing failed.
        return oaEnabled;
    }

    /**
     * 判断当前webview能否返回
     *
     * @return 是否
     */
    public boolean isCanGoBack() {
        // Checks only the WebView for the current tab and returns false on the sign tab or after
        // an exception.
        boolean isBack = false;
        try {
            if (currentTab == oaTabId) {
                isBack = oaWebView.canGoBack();
            } else if (currentTab == securityTabId) {
                isBack = securityWebView.canGoBack();
            }else if(currentTab == cultureTabId){
                isBack = cultureWebView.canGoBack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isBack;
    }

    /**
     * 实现webview回退功能
     */
    public void goBack() {
        try {
            // Routed exactly like isCanGoBack, so callers should check that method first.
            if (currentTab == oaTabId) {
                oaWebView.goBack();
            } else if (currentTab == securityTabId) {
                securityWebView.goBack();
            }else if(currentTab == cultureTabId){
                cultureWebView.goBack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * js调用拨打电话
     *
     * @param phone 电话
     */
    @JavascriptInterface
    public void RingUp(final String phone) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            // Only URIs with the tel scheme are acted on, and VIEW opens the dialer rather than
            // placing the call. A bare number such as "12345" has no scheme and is ignored.
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(phone);
                    if (!"tel".equalsIgnoreCase(uri.getScheme())) {
                        return;
                    }
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * js调用返回手机桌面
     */
    @JavascriptInterface
    public void QuitWeb() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Brings the launcher to the front with a HOME intent; the activity is not
                    // finished.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * js点击OA的右上角添加日志或编辑信息键
     */
    @JavascriptInterface
    public void JumpURL() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            // Calls the OA page's own JumpURL function; WebView methods must run on the UI thread.
            @Override
            public void run() {
                try {
                    oaWebView.loadUrl("javascript: JumpURL()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 向页面传递用户ID和名称
     */
    @JavascriptInterface
    public void GetUserInfo() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            // Calls the OA page's SetUser function with the account id and nickname.
            // JSONObject.quote wraps each value in double quotes and escapes embedded quotes, so
            // id 42 and name user become SetUser("42","user").
            @Override
            public void run() {
                try {
                    String UserID = AccountManager.getCurrentAccount().getUserId();
                    String UserName = AccountManager.getCurrentAccount().getNickname();
                    // 转义为JS字符串字面量，防止脚本注入
                    oaWebView.loadUrl("javascript: SetUser(" + JSONObject.quote(UserID) + ","
                            + JSONObject.quote(UserName) + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 消息显示数
     */
    @JavascriptInterface
    public void SetCircular(final int count) {
        // Forwards the count to the activity's message badge. Any exception, including a failed
        // cast, is only logged.
        try {
            ((MainActivity) context).setMessageBadge(count);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single-URI file-chooser callback: stores the callback on the activity and opens its chooser,
     * which then delivers the picked file.
     */
    public void openFileChooserCallBack(ValueCallback<Uri> filePathCallback, String acceptType) {
        ((MainActivity) context).filePathCallback = filePathCallback;
        ((MainActivity) context).openFileChooser();

    }

    /**
     * Array form of the callback, kept in its own activity field, filePathCallbacks, so it does
     * not overwrite the single-URI one.
     */
    @Override
    public void openFileChooserCallBack1(ValueCallback<Uri[]> filePathCallback, String acceptType) {
        ((MainActivity) context).filePathCallbacks = filePathCallback;
        ((MainActivity) context).openFileChooser();

    }
}
