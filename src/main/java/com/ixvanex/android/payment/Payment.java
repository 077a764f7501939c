/*
 * Runs an in-app sign-in and payment flow for a host Activity. auth, pay and Login_to_pay each
 * build a query string, store it in currentUrl and call open, which shows a full-screen WebView
 * overlay that loads that URL with a JavaScript bridge attached. Page results come back through
 * signInCallback and paymentCallback, are reshaped by the JSONParser_ methods into a
 * retCode/errorMessage/data envelope, and go to every registered callBackListener through
 * notifyCallBack's numeric codes. The serial1, serial2 and encUserId credentials live in a private
 * SharedPreferences file; isLogin treats all three non-empty as signed in, which lets auth answer
 * without a page and lets Login_to_pay go straight to payment. Orientation is forced to portrait
 * while a page is shown and set back to landscape afterwards when the host started in landscape.
 */
package com.ixvanex.android.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvanex.android.payment.common.CommonEncryption;
import com.ixvanex.android.payment.common.Util;
import com.ixvanex.android.payment.http.ErrorMessage;
import com.ixvanex.android.payment.http.Request;
import com.ixvanex.android.payment.webview.AndroidBridge;
import com.ixvanex.android.payment.webview.CreateWebView;
import com.ixvanex.android.payment.webview.WebViewChrome;
import com.ixvanex.android.payment.webview.WebViewClientClass;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends Activity, its view, dialog, toast and preference work goes through the
 * Activity passed to the constructor.
 */
@SuppressLint("NewApi")
public class Payment extends Activity {

    /**
     * Static, so setTestMode changes it for every instance; each path below is appended to it only
     * when a URL is built, so a mode switch affects URLs built afterwards.
     */
    private static String baseUrl = "https://store-m.giftstore.example";
    /**
     * Computed from the initial baseUrl at class load and not kept in step with it, which is why
     * setTestMode assigns it explicitly in both modes.
     */
    private static String loginUrl = baseUrl + "/sdk/apiStoreInAppLoginInfo.do";
    private static String authPath = "/userCertificationMain.do";
    private static String productPath = "/fulleText/productLookup.do";
    private static String paymentPath = "/paymentRequest/paymentRequest.do";
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * this object. It receives the product lookup reply that Request sends for getProducts, turns
     * msg.obj's text into the envelope, delivers it as callback code 2, then restores landscape if
     * needed.
     */
    private Handler responseHandler = new Handler() {
        public void handleMessage(Message msg) {
            String data = msg.obj.toString();
            notifyCallBack(2, JSONParser_products(data));
            if (isLandscape) {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                );
            }
        }
    };

    /**
     * Points at the most recently constructed Payment; close, selfclose, the dialog and the bridge
     * reach it through this field, so a second Payment takes over those calls.
     */
    private static Payment instance;
    /**
     * Non-null while an overlay is attached. close and selfclose set it to null after removing the
     * view, so a repeated close finds nothing to remove and fires no second callback.
     */
    private static LinearLayout rootLayout = null;
    private WebView webView;

    private ProgressBar progressBar;
    private TextView titleView;
    private LinearLayout backButton;
    private LinearLayout closeButton;

    private Activity activity;

    // 1: authentication, 2: payment
    private int requestType;

    /**
     * Set by open and cleared by close and selfclose before their UI-thread removal runs; status()
     * reports it.
     */
    private boolean isOpen = false;
    /**
     * URL the next open() loads. auth, getProducts, pay and Login_to_pay overwrite it before use.
     */
    private String currentUrl = "";

    /**
     * Kept in registration order; adding the same listener twice means it is notified twice.
     */
    private final List<callBackListener> callBackListeners = new LinkedList<>();

    /*AutoLogin Task*/
    private volatile boolean autoLoginInProgress = false;
    /**
     * Starts true, so Culture_Log output appears until setTestMode(false) is called.
     */
    private boolean testMode = true;
    private String logTag = "GiftStore_LOG";
    /**
     * Read once in the constructor. Each finished or cancelled flow restores landscape only when
     * this is true.
     */
    private boolean isLandscape = false;
    /**
     * True while Login_to_pay waits for sign-in; it makes signInCallback relaunch pay with
     * pendingPayArgs instead of reporting the sign-in.
     */
    private boolean pendingPay = false;
    /**
     * Written by the auto-login thread from the server reply and read by Login_to_pay as a custId
     * fallback; volatile because it is written off the UI thread.
     */
    private volatile String encUserKey = "";
    /**
     * Holds the eight pay arguments in pay's parameter order, saved by Login_to_pay for the
     * relaunch after sign-in.
     */
    private String[] pendingPayArgs = new String[8];

    /**
     * Records the starting orientation, registers itself as the static instance, constructs Util
     * with the host and asks for READ_PHONE_STATE. It does not wait for the permission answer.
     */
    public Payment(Activity activity) {
        Log.i("payment", "Payment");
        this.activity = activity;
        isLandscape = false;
        if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
        Payment.instance = this;
        currentUrl = baseUrl;
        new Util(this.activity);
        requestREADPermission();
    }

    /**
     * Requests READ_PHONE_STATE with request code 0 only when not granted. When the system reports
     * that a rationale should be shown, a toast also says that payment needs the permission.
     */
    public void requestREADPermission() {
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_PHONE_STATE)) {
                // 이전에 사용자가 거절한적이 있을때
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 0);
                Toast.makeText(activity, "권한에 동의하셔야 결제가 정상적으로 진행됩니다.", Toast.LENGTH_SHORT).show();
            } else {
                // 첫 Request
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 0);
            }
        }
    }


    /**
     * Only forwards to the superclass; the permission request above is made on the host Activity,
     * so the result is delivered to the host.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Posts the change through runOnUiThread so it may be called from a non-UI thread.
     */
    public void setTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
            }
        });
    }

    /**
     * Switches both static URLs, then always calls get_AutoLogin, so this call is what may restore
     * saved credentials. In test mode loginUrl keeps the same value it has in live mode while
     * baseUrl moves to the test host.
     */
    public void setTestMode(boolean isTestMode) {
        Culture_Log("isTestMode\t\t" + String.valueOf(isTestMode));
        if (isTestMode) {
            baseUrl = "https://teststore.giftstore.example";
            loginUrl = "https://store-m.giftstore.example/sdk/apiStoreInAppLoginInfo.do";
        } else {
            baseUrl = "https://store-m.giftstore.example";
            loginUrl = baseUrl + "/sdk/apiStoreInAppLoginInfo.do";
        }
        testMode = isTestMode;
        get_AutoLogin();
    }

    public void addcallBackListener(callBackListener callBackListener) {
        callBackListeners.add(callBackListener);
    }

    /**
     * Removes one entry equal to the argument, if present.
     */
    public void removecallBackListener(callBackListener callBackListener) {
        callBackListeners.remove(callBackListener);
    }

    /**
     * Code mapping: 1 sign-in, 2 products, 3 payment, 5 open (data ignored), 6 close, 7 history, 8
     * alert status; any other code reaches no listener. Null entries are skipped, and listeners
     * run on whichever thread calls this.
     */
    private void notifyCallBack(int funcname, String data) {
        for (callBackListener listener : callBackListeners) {
            if (listener != null) {
                switch (funcname) {
                    case 1: {
                        listener.signInCallBack(data);
                        break;
                    }
                    case 2: {
                        listener.productsCallBack(data);
                        break;
                    }
                    case 3: {
                        listener.paymentCallBack(data);
                        break;
                    }
                    case 5: {
                        listener.openCallBack();
                        break;
                    }
                    case 6: {
                        listener.closeCallBack(data);
                        break;
                    }
                    case 7: {
                        listener.historyCallBack(data);
                        break;
                    }
                    case 8: {
                        listener.alertStatusCallBack(data);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callers must set currentUrl and requestType first. The open callback fires before any view
     * exists, then portrait is forced and the views come from CreateWebView.
     */
    private void open() {
        notifyCallBack(5, "");
        isOpen = true;
        activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        );
        CreateWebView webview = new CreateWebView(activity);

        rootLayout = webview.getView();
        webView = webview.getWebView();
        titleView = webview.getTitle();
        progressBar = webview.getProgressBar();
        backButton = webview.getBackButton();
        closeButton = webview.getCloseButton();

        // Must follow the view assignments, because initializeWebView passes progressBar to the
        // chrome client.
        initializeWebView(webView);
        setClick();
    }

    /**
     * The back button goes to pageBack. The close button closes at once during sign-in and asks
     * for confirmation through exitGameDialog during payment.
     */
    private void setClick() {
        //앱의 클릭 방지
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageBack();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requestType == 1) {
                    Payment.instance.close();
                } else if (requestType == 2) {
                    exitGameDialog();
                }
            }
        });
    }

    /**
     * Removes the overlay with no callback and no orientation change, for flows whose result was
     * already reported. The removal runs on the UI thread, so isOpen is false before the view is
     * gone.
     */
    private void selfclose() {
        isOpen = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootLayout != null) {
                    webView.clearHistory();
                    ((ViewManager) rootLayout.getParent()).removeView(rootLayout);
                    rootLayout = null;
                }
            }
        });
    }

    /**
     * Same as selfclose but reports a user cancel as callback 6 and restores landscape. Both
     * happen only if the overlay was still attached, so repeated calls report the cancel once.
     */
    public void close() {
        isOpen = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootLayout != null) {
                    webView.clearHistory();
                    ((ViewManager) rootLayout.getParent()).removeView(rootLayout);
                    rootLayout = null;
                    // A null message makes getResultData take the text ErrorMessage gives for
                    // 9999; data is sent as an empty string.
                    notifyCallBack(6, getResultData(null, "9999", null));
                    if (isLandscape) {
                        activity.setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        );
                    }
                }
            }
        });
    }

    /**
     * On the payment result page it only shows a toast and does nothing else. Otherwise sign-in
     * closes at once and payment asks for confirmation; any other requestType does nothing.
     */
    public void exitGameDialog() {
        if (!isPaymentResultPage()) {
            if (requestType == 1) {
                Payment.instance.close();
            } else if (requestType == 2) {
                exitDialog("결제취소", "결제를 취소하시겠습니까?");
            }
        }
    }

    /**
     * Yes restores landscape if needed and closes through the static instance, which fires the
     * cancel callback. No just dismisses the dialog.
     */
    private void exitDialog(String title, String msg) {
        new AlertDialog.Builder(activity)

                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                .setMessage(msg).setPositiveButton("네", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isLandscape) {
                            activity.setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            );
                        }
                        instance.close();
                    }

                })
                .setNegativeButton("아니오", null).show();
    }

    /**
     * Blocked on the result page and on step2 pages, each with a toast. Otherwise it steps back
     * inside the WebView, or, with no history left, leaves the flow the way the close button does.
     * Both paths send callback 7 with the back-forward list index.
     */
    public void pageBack() {
        if (!isPaymentResultPage()) {
            if (checkUseBack()) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    historyJSON(webView.copyBackForwardList().getCurrentIndex());
                } else {
                    // At the first history entry the listener gets {"count":"0"} just before the
                    // exit path runs.
                    historyJSON(webView.copyBackForwardList().getCurrentIndex());
                    if (requestType == 1) {
                        Payment.instance.close();
                    } else if (requestType == 2) {
                        exitGameDialog();
                    }
                }

            }
        }
    }

    /**
     * Matches the substring cmd=paymentResult in the current URL and shows a toast as a side
     * effect, so each call made on that page shows it again. A null WebView or URL counts as not
     * on the result page.
     */
    private boolean isPaymentResultPage() {
        boolean result = false;
        if (webView != null) {
            String url = webView.getUrl();
            if (url != null) {
                if (url.contains("cmd=paymentResult")) {
                    Toast.makeText(activity, "결제완료 되어 취소하실 수 없습니다.\n확인버튼을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns false, with a toast, only when the URL contains cmd=step2. A null WebView or URL
     * allows going back.
     */
    private boolean checkUseBack() {
        boolean result = true;
        if (webView != null) {
            String url = webView.getUrl();
            if (url != null) {
                if (url.contains("cmd=step2")) {
                    result = false;
                    Toast.makeText(activity, "현재 페이지는 뒤로 가실수 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return result;
    }

    /**
     * The index is sent as a string, e.g. index 2 gives {"count":"2"}. If JSON building fails the
     * listener gets an empty string, and landscape is restored either way.
     */
    private void historyJSON(int index) {
        String json = "";
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("count", index + "");
            json = jsonObject.toString();
        } catch (JSONException e) {
        }

        notifyCallBack(7, json);
        if (isLandscape) {
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            );
        }
    }

    public boolean status() {
        return isOpen;
    }

    /**
     * Attaches the chrome client and the page client, enables JavaScript and the wide viewport,
     * and exposes an AndroidBridge for the static instance under the JavaScript name cland_bridge.
     * The URL is loaded last, so the clients and the bridge are in place before the first page
     * runs.
     */
    @SuppressLint("JavascriptInterface")
    private void initializeWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webView.setWebChromeClient(new WebViewChrome(activity, this, progressBar));
        webView.setWebViewClient(new WebViewClientClass(activity, this, webView));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.addJavascriptInterface(new AndroidBridge(instance), "cland_bridge");

        webView.loadUrl(currentUrl);
    }

    //JavaScript 를 통해 받은 인증 callback
    public void signInCallback(String result) {
        // Parsing comes first in both branches because JSONParser_auth also saves serial1, serial2
        // and encUserId, which the relaunched pay reads back.
        String callback = JSONParser_auth(result);
        Culture_Log(" signincallback   ");

        // When Login_to_pay started the sign-in, its result is not reported. The sign-in overlay
        // is removed and pay is queued on the UI thread behind that removal, using the saved
        // arguments and the newly stored credentials.
        if (pendingPay) {
            instance.selfclose();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If interrupted during this pause, pay is not called and the payment page
                        // never opens.
                        Thread.sleep(50);
                        pay(pendingPayArgs[0], pendingPayArgs[1], pendingPayArgs[2], pendingPayArgs[3], pendingPayArgs[4], pendingPayArgs[5], pendingPayArgs[6], pendingPayArgs[7]);
                    } catch (InterruptedException e) {
                    }

                }
            });
        } else {
            // Plain sign-in: the reshaped result goes out as callback 1, then landscape is
            // restored and the overlay removed without the cancel callback.
            notifyCallBack(1, callback);
            if (isLandscape) {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                );
            }
            instance.selfclose();
        }
    }

    //JavaScript 를 통해 받은 결제 callback
    public void paymentCallback(String result) {
        // JSONParser_pay also refreshes the stored credentials. The listener then gets callback 3
        // and the overlay is removed without the cancel callback.
        String callback = JSONParser_pay(result);
        notifyCallBack(3, callback);
        if (isLandscape) {
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            );
        }
        instance.selfclose();
    }

    /**
     * With all three credentials stored, it answers at once with callback 1 carrying userKey,
     * serial1 and serial2 and opens no page; here userKey holds encUserId, while the page path
     * fills userKey from custId. Otherwise the sign-in page opens.
     */
    public void auth(String exSubCpCode) {
        requestType = 1;

        StringBuilder sb = new StringBuilder();


        if (!getSerial1().equals("")
                && !getSerial2().equals("")
                && !getEncUserId().equals("")
                ) {
            JSONObject data = null;
            try {
                data = new JSONObject();
                data.put("userKey", getEncUserId());
                data.put("serial1", getSerial1());
                data.put("serial2", getSerial2());
                JSONObject ret_Json = new JSONObject();

                ret_Json.put("data", data);
                String callback = ret_Json.toString();

                notifyCallBack(1, callback);
            } catch (JSONException e) {
            }
        } else {
            try {
                // If toQueryParam throws, the query stops at the parts already appended and the
                // page opens anyway.
                sb.append(Request.toQueryParam("exSubCpCode", exSubCpCode));
                sb.append("&");
                sb.append(Request.toQueryParam("deviceInfo", Build.SERIAL));
                sb.append("&");
                // Spelled Inapp here, while Login_to_pay's sign-in branch sends InApp.
                sb.append(Request.toQueryParam("location", "Inapp"));
            } catch (Exception e) {
            }
            String query = sb.toString();

            currentUrl = baseUrl + authPath + "?" + query;
            Culture_Log(" AUth  : " + currentUrl);
            open();
        }
    }

    /**
     * Fetches products over HTTP without opening a page; the reply reaches responseHandler as
     * callback 2. The URL embeds exSubCpCode without encoding, while the encoded pair is sent as
     * the request data, and currentUrl is overwritten too.
     */
    public void getProducts(String exSubCpCode) {
        String data = "";
        data += Request.toQueryParam("exSubCpCode", exSubCpCode);
        currentUrl = baseUrl + productPath + "?exSubCpCode=" + exSubCpCode;
        ReqData(currentUrl, data, responseHandler);
    }

    /**
     * Clears any pending relaunch and opens the payment page. custId and the normalized phone
     * number pass through CommonEncryption, the stored serials and encUserId are sent as read, and
     * the amount argument is sent under the name type.
     */
    public void pay(String payKey, String custId, String productId, String exSubCpCode, String amount, String phoneNo, String userControlCode, String packageName) {
        Culture_Log("payKey\t\t" + payKey);
        Culture_Log("productId\t\t" + productId);
        Culture_Log("exSubCpCode\t\t" + exSubCpCode);
        Culture_Log("memberControlCode\t\t" + userControlCode);
        Culture_Log("packageName\t\t" + packageName);

        pendingPay = false;
        requestType = 2;

        StringBuilder sb = new StringBuilder();

        String deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A null phone becomes a fixed placeholder number. Each +82 is replaced by 0, e.g.
        // +821012345678 becomes 01012345678.
        if (phoneNo == null) {
            phoneNo = "01000000000";
        } else if (phoneNo.contains("+82")) {
            phoneNo = phoneNo.replaceAll("\\+82", "0");
        }

        // ANDROID_ID, a dot, then the phone with a leading 010 rewritten to +8210, e.g.
        // 01012345678 gives <id>.+821012345678. Numbers not starting with 010 are appended
        // unchanged.
        String machineNo = deviceID + "." + phoneNo.replaceFirst("^010", "\\+8210");

        // An exception from encryption or encoding cuts the query at that point, and the page
        // still opens with what was appended.
        try {
            String serialNo1 = getSerial1();
            String serialNo2 = getSerial2();
            String encUserId = getEncUserId();
            String location = "InApp";

            // IAuto is sent only when all three stored credentials are non-empty.
            if (serialNo1.equals("")
                    || serialNo2.equals("")
                    || encUserId.equals("")
                    ) {
                location = "InApp";
            } else {
                location = "IAuto";
            }
            sb.append(Request.toQueryParam("payKey", payKey));
            sb.append("&");
            sb.append(Request.toQueryParam("custId", CommonEncryption.encrypt(custId)));
            sb.append("&");
            sb.append(Request.toQueryParam("code", productId));
            sb.append("&");
            sb.append(Request.toQueryParam("exSubCpCode", exSubCpCode));
            sb.append("&");
            sb.append(Request.toQueryParam("type", amount));
            sb.append("&");
            sb.append(Request.toQueryParam("mobileNo", CommonEncryption.encrypt(phoneNo)));
            sb.append("&");
            sb.append(Request.toQueryParam("deviceInfo", Build.SERIAL));
            sb.append("&");
            sb.append(Request.toQueryParam("serial1", serialNo1));
            sb.append("&");
            sb.append(Request.toQueryParam("serial2", serialNo2));
            sb.append("&");
            sb.append(Request.toQueryParam("encUserId", encUserId));
            sb.append("&");
            sb.append(Request.toQueryParam("machineNo", machineNo));
            sb.append("&");
            sb.append(Request.toQueryParam("location", location));
            sb.append("&");
            sb.append(Request.toQueryParam("memberControlCode", userControlCode));
            sb.append("&");
            sb.append(Request.toQueryParam("packageName", packageName));
        } catch (Exception e) {

        }

        String query = sb.toString();
        currentUrl = baseUrl + paymentPath + "?" + query;

        open();
    }

    /**
     * Saves the arguments and sets pendingPay before checking isLogin. When signed in, it builds
     * the same query pay builds and opens the payment page. Otherwise it opens the sign-in page,
     * and signInCallback later calls pay with the saved arguments.
     */
    public void Login_to_pay(String payKey, String custId, String productId, String exSubCpCode, String amount, String phoneNo, String userControlCode, String packageName) {
        Culture_Log("Login_to_pay\t\tStart!!!\t\t");
        pendingPayArgs[0] = payKey;
        pendingPayArgs[1] = custId;
        pendingPayArgs[2] = productId;
        pendingPayArgs[3] = exSubCpCode;
        pendingPayArgs[4] = amount;
        pendingPayArgs[5] = phoneNo;
        pendingPayArgs[6] = userControlCode;
        pendingPayArgs[7] = packageName;

        pendingPay = true;
        if (isLogin()) {
            Culture_Log("pay      Start!!!\t\t");
            pendingPay = false;
            requestType = 2;
            StringBuilder sb = new StringBuilder();

            String deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Same phone normalization and machineNo rule as pay.
            if (phoneNo == null) {
                phoneNo = "01000000000";
            } else if (phoneNo.contains("+82")) {
                phoneNo = phoneNo.replaceAll("\\+82", "0");
            }

            String machineNo = deviceID + "." + phoneNo.replaceFirst("^010", "\\+8210");

            try {
                String serialNo1 = getSerial1();
                String serialNo2 = getSerial2();
                String encUserId = getEncUserId();
                // Starts from IAuto here, unlike pay, but ends with the same value for the same
                // stored credentials.
                String location = "IAuto";

                if (serialNo1.equals("")
                        || serialNo2.equals("")
                        || encUserId.equals("")
                        ) {
                    location = "InApp";
                }

                sb.append(Request.toQueryParam("payKey", pendingPayArgs[0]));
                sb.append("&");
                // An empty or null custId falls back to encUserKey from auto-login, or to the
                // stored encUserId when that is empty, before encryption; pendingPayArgs[1] holds
                // the same string as custId.
                if (custId != null && !custId.equals("")) {
                    sb.append(Request.toQueryParam("custId", CommonEncryption.encrypt(pendingPayArgs[1])));
                } else {
                    sb.append(Request.toQueryParam("custId", CommonEncryption.encrypt(encUserKey.equals("") ? getEncUserId() : encUserKey)));
                }
                sb.append("&");
                sb.append(Request.toQueryParam("code", pendingPayArgs[2]));
                sb.append("&");
                sb.append(Request.toQueryParam("exSubCpCode", pendingPayArgs[3]));
                sb.append("&");
                sb.append(Request.toQueryParam("type", pendingPayArgs[4]));
                sb.append("&");
                sb.append(Request.toQueryParam("mobileNo", CommonEncryption.encrypt(phoneNo)));
                sb.append("&");
                sb.append(Request.toQueryParam("deviceInfo", Build.SERIAL));
                sb.append("&");
                sb.append(Request.toQueryParam("serial1", serialNo1));
                sb.append("&");
                sb.append(Request.toQueryParam("serial2", serialNo2));
                sb.append("&");
                sb.append(Request.toQueryParam("encUserId", encUserId));
                sb.append("&");
                sb.append(Request.toQueryParam("machineNo", machineNo));
                sb.append("&");
                sb.append(Request.toQueryParam("location", location));
                sb.append("&");
                sb.append(Request.toQueryParam("memberControlCode", pendingPayArgs[6]));
                sb.append("&");
                sb.append(Request.toQueryParam("packageName", pendingPayArgs[7]));
            } catch (Exception e) {
            }
            String query = sb.toString();

            currentUrl = baseUrl + paymentPath + "?" + query;

            Culture_Log(baseUrl + paymentPath);
            open();
        } else {
            Culture_Log("Login   Start!!!\t\t");
            // requestType 1 means the close button and back-at-first-page exit without
            // confirmation during this sign-in, even though a payment follows.
            requestType = 1;
            StringBuilder sb = new StringBuilder();

            try {
                sb.append(Request.toQueryParam("exSubCpCode", exSubCpCode));
                sb.append("&");
                sb.append(Request.toQueryParam("deviceInfo", Build.SERIAL));
                sb.append("&");
                sb.append(Request.toQueryParam("location", "InApp"));
            } catch (Exception e) {
            }

            String query = sb.toString();

            currentUrl = baseUrl + authPath + "?" + query;
            Culture_Log("Pay  : " + currentUrl);
            open();
        }
    }

    /**
     * Signed in means all three stored values are non-empty; logout and a failed auto-login clear
     * them.
     */
    public boolean isLogin() {
        String encUserId = getEncUserId();
        String serialNo1 = getSerial1();
        String serialNo2 = getSerial2();
        if (serialNo1.equals("")
                || serialNo2.equals("")
                || encUserId.equals("")
                ) {
            return false;
        } else
            return true;
    }

    /**
     * Reads a keep-login flag and number from another package's SharedPreferences through
     * createPackageContext. If the flag is set, the number is non-empty and the user is not
     * already signed in, a background thread posts to loginUrl and stores the returned
     * credentials. autoLoginInProgress stays true until that thread finishes, which
     * getAutoLogin_ing exposes.
     */
    private void get_AutoLogin() {
        autoLoginInProgress = true;
        Context 			c 		= null;
        SharedPreferences 	pref 	= null;
        boolean 	LoginFlag = false;
        String 		LoginNo = "";
        try {
            // If that package is not installed, the flag stays false and no request is made.
            c 		= activity.createPackageContext(	"com.ixvanex.android", Context.CONTEXT_IGNORE_SECURITY);
            pref 	= c.getSharedPreferences(			"ClandStoreSdkLogin", Context.MODE_PRIVATE);
            LoginFlag 	= pref.getBoolean("StoreLoginKeepFlag", false);
            LoginNo 	= pref.getString("StoreLoginKeepNo", "");
            pref.getString("serialNo1", "");
            pref.getString("serialNo2", "");
            pref.getString("encUserKey", "");
        } catch (PackageManager.NameNotFoundException e1) {
            autoLoginInProgress = false;
        }

        if (LoginFlag
                && !"".equals(LoginNo)
                && !isLogin()) {

            // Copied into a final local so the anonymous thread can capture it.
            final String storedKeepNo = LoginNo;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    Log.d("Culture_Log\tLogin\t:\t","Start");
                    String packageName	=	activity.getApplicationContext().getPackageName();
                    String ip = getLocalIpAddress();
                    String uuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

                    List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();

                    urlParameters.add(new BasicNameValuePair("IP", ip));
                    urlParameters.add(new BasicNameValuePair("EncUserKey", storedKeepNo));
                    urlParameters.add(new BasicNameValuePair("PakageName", packageName));
                    urlParameters.add(new BasicNameValuePair("UUID", uuid));


                    // A new client for each attempt, shut down in the finally block.
                    HttpClient httpclient = new DefaultHttpClient();
                    try {

                        HttpPost httppost = new HttpPost(loginUrl);
                        httppost.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

                        HttpResponse response = httpclient.execute(httppost);
                        HttpEntity resEntity = response.getEntity();

                        // data's text is parsed as JSON again, and a missing field throws
                        // JSONException, which the catch below turns into cleared credentials.
                        if (resEntity != null) {
                            Log.d("Culture_Log\tRESPONSE\tresEntity\t:","Success");
                            String str = EntityUtils.toString(resEntity, "UTF-8");
                            Culture_Log("RESPONSE\t\treceived");
                            JSONObject jsonObj = new JSONObject(str);
                            JSONObject data 	= new JSONObject(jsonObj.getString("data"));
                            String appCode  = data.getString("appCode");
                            encUserKey 			= data.getString("encUserKey");
                            // The reply's userId is stored under the encUserId key.
                            saveInfos(data.getString("serialNo1"), data.getString("serialNo2"), data.getString("userId"));
                        } else {
                            saveInfos("",""	,"");
                            Log.d("Culture_Log\tRESPONSE\tresEntity\t:","Failed");
                        }
                    } catch (Exception e) {
                            Log.d("Culture_Log\tRESPONSE\tresEntity\t:", "" + e.toString());
                        // Any failure, including a network error, writes empty credentials, so
                        // isLogin becomes false.
                        saveInfos("", "", "");
                    }finally{
                            Log.d("Culture_Log\tRESPONSE\tfinally\t:", isLogin()+"");
                        httpclient.getConnectionManager().shutdown();
                        // Cleared only after the credentials are written, so a caller that sees
                        // false can read the final values.
                        autoLoginInProgress = false;
                    }
                }
            };

            thread.start();
        }else{
            autoLoginInProgress = false;
        }
    }

    /**
     * Takes the first non-loopback address, IPv6 included, and lets an address on an interface
     * whose name starts with eth replace it, so the last such eth address wins. With no match, or
     * on SocketException, it returns N/A.
     */
    private String getLocalIpAddress(){
        String ip="N/A";
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {

                        if(ip.equals("N/A"))
                            ip=inetAddress.getHostAddress();
                        else if(intf.getName().startsWith("eth"))
                            ip=inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getLocalIpAddress()","getLocalIpAddress Exception:"+ex.toString());
        }
        return ip;
    }

    /**
     * Clears only the three stored credentials; encUserKey and any open overlay stay as they are.
     */
    public void logout() {
        saveInfos("", "", "");
    }

    /**
     * Wraps status as {"status":...} and sends it as callback 8; if JSON building fails the
     * listener gets an empty string.
     */
    public void alertStatusJSON(String status) {
        String json = "";
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("status", status);
            json = jsonObject.toString();
        } catch (JSONException e) {
        }

        notifyCallBack(8, json);
    }

    /**
     * A new Request is created for each call, and its reply goes to resHandler.
     */
    private void ReqData(String url, String requestData, Handler resHandler) {
        Request request = new Request(activity);
        request.send(url, requestData, resHandler);
    }

    /**
     * A missing or mistyped field throws, and the listener gets the envelope with empty data plus
     * whatever code and message were read before the failure. code is zero-padded to four digits,
     * e.g. 0 becomes 0000 and 12 becomes 0012. Credentials are saved only when every field parsed,
     * and encUserId is saved but not returned.
     */
    private String JSONParser_auth(String res) {

        JSONObject jsonObject = null;
        String retCode = "";
        String errorMessage = "";
        Culture_Log("   data    ");
        try {
            jsonObject = new JSONObject(res);
            retCode = String.format("%04d", jsonObject.getInt("code"));
            errorMessage = jsonObject.getString("message");
            JSONObject data = jsonObject.getJSONObject("data");
            String userId = data.getString("custId");
            String cashAmount = data.getString("amount");
            String safeAmount = data.getString("safeAmount");
            String certNo = data.getString("certNo");
            String birthSex = data.getString("birthSex");
            String encUserId = data.getString("encUserId");
            String serial1 = data.getString("serial1");
            String serial2 = data.getString("serial2");

            jsonObject = new JSONObject();
            jsonObject.put("userKey", userId);
            jsonObject.put("cashAmount", cashAmount);
            jsonObject.put("safeAmount", safeAmount);
            jsonObject.put("certNo", certNo);
            jsonObject.put("serial1", serial1);
            jsonObject.put("serial2", serial2);
            jsonObject.put("birthSex", birthSex);

            saveInfos(serial1, serial2, encUserId);

        } catch (JSONException e) {
            return getResultData(null, retCode, errorMessage);
        }

        return getResultData(jsonObject, retCode, errorMessage);
    }

    /**
     * Same envelope rules as JSONParser_auth. An empty amount or safeAmount is reported as 0, and
     * credentials are saved before the output object is built.
     */
    private String JSONParser_pay(String res) {

        JSONObject jsonObject = null;
        String retCode = "";
        String errorMessage = "";

        try {
            jsonObject = new JSONObject(res);
            retCode = String.format("%04d", jsonObject.getInt("code"));
            errorMessage = jsonObject.getString("message");
            JSONObject data = jsonObject.getJSONObject("data");
            String controlCode = data.getString("controlCode");
            String cashAmount = data.getString("amount");
            String safeAmount = data.getString("safeAmount");
            String serial1 = data.getString("serial1");
            String serial2 = data.getString("serial2");
            String encUserId = data.getString("encUserId");

            if (cashAmount.equals(""))
                cashAmount = "0";
            if (safeAmount.equals(""))
                safeAmount = "0";

            saveInfos(serial1, serial2, encUserId);

            jsonObject = new JSONObject();
            jsonObject.put("controlCode", controlCode);
            jsonObject.put("cashAmount", cashAmount);
            jsonObject.put("safeAmount", safeAmount);

        } catch (JSONException e) {
            return getResultData(null, retCode, errorMessage);
        }

        return getResultData(jsonObject, retCode, errorMessage);
    }

    /**
     * Parse errors are swallowed: the code and message read so far are kept, and a missing array
     * leaves data as an empty string.
     */
    private String JSONParser_products(String res) {

        JSONArray jsonArray = null;
        String retCode = "";
        String errorMessage = "";

        try {
            JSONObject json = new JSONObject(res);
            retCode = String.format("%04d", json.getInt("code"));
            errorMessage = json.getString("message");
            jsonArray = json.getJSONArray("data");
        } catch (JSONException e) {
        }
        return getResultData(jsonArray, retCode, errorMessage);
    }


    /**
     * Builds {retCode, errorMessage, data}. A null or empty message is replaced by ErrorMessage's
     * text for retCode, and null data becomes an empty string. If JSON building fails, the result
     * is an empty string.
     */
    private String getResultData(Object dataObject, String retCode, String errorMessage) {
        String returnData = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("retCode", retCode);
            if (errorMessage == null || errorMessage.equals("")) {
                ErrorMessage errorMsg = new ErrorMessage();
                errorMessage = errorMsg.getMessage(retCode);
                jsonObject.put("errorMessage", errorMessage);
            } else {
                jsonObject.put("errorMessage", errorMessage);
            }
            if (dataObject != null) {
                jsonObject.put("data", dataObject);
            } else {
                jsonObject.put("data", "");
            }
            returnData = jsonObject.toString();
        } catch (JSONException e) {
        }
        return returnData;
    }

    /**
     * commit writes synchronously, so isLogin, auth and the payment builders see the new values
     * right after this returns.
     */
    private void saveInfos(String serialNo1, String serialNo2, String encUserId) {
        SharedPreferences prefs = activity.getSharedPreferences("IxvaNex_SDK_Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serial1", serialNo1);
        editor.putString("serial2", serialNo2);
        editor.putString("encUserId", encUserId);
        editor.commit();
        Log.d(" SaveInfo ", "Saved!!!!!");
    }

    /**
     * Each getter reads the preferences again, so values written by the auto-login thread show up
     * on the next call; a missing key gives an empty string.
     */
    public String getEncUserId() {
        SharedPreferences prefs = activity.getSharedPreferences("IxvaNex_SDK_Settings", MODE_PRIVATE);
        return prefs.getString("encUserId", "");
    }

    public String getSerial1() {
        SharedPreferences prefs = activity.getSharedPreferences("IxvaNex_SDK_Settings", MODE_PRIVATE);
        return prefs.getString("serial1", "");
    }

    public String getSerial2() {
        SharedPreferences prefs = activity.getSharedPreferences("IxvaNex_SDK_Settings", MODE_PRIVATE);
        return prefs.getString("serial2", "");
    }

    /**
     * True from the start of get_AutoLogin until its network attempt finishes or it decides none
     * is needed.
     */
    public boolean getAutoLogin_ing() {

        return autoLoginInProgress;
    }

    /**
     * Logs only while testMode is true.
     */
    private void Culture_Log(String Message) {
        if (testMode) {
            Log.d(logTag, Message);
        }
    }
}
