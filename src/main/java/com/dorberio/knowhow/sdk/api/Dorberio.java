/*
 * Initializes a shared session, registers customers, asks the server whether a campaign may open
 * and shows campaign web pages in dialogs on an Activity. initializeSDK fills sdkSession with
 * client id, package, app id and SDK version, picks the API hosts from an optional region, then
 * queues the init GET on a four-thread executor. identify and checkOpen also use that executor,
 * while open and event run AsyncTasks whose results reach showDialog on the main thread. Event
 * handling first filters the session's campaigns locally by event code, then asks the server about
 * each candidate and shows the first accepted form after its trigger delay. All requests take
 * their headers from buildHeaders, and the listeners are static slots applied to each dialog
 * opened through showDialog.
 */
package com.dorberio.knowhow.sdk.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dorberio.knowhow.sdk.R;
import com.dorberio.knowhow.sdk.logging.Logger;
import com.dorberio.knowhow.sdk.model.Customer;
import com.dorberio.knowhow.sdk.model.FieldEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Static-only entry point, so every call shares sdkSession and the domains. Requests run on the
 * executor or in AsyncTasks; dialogs open on the main thread.
 */
public class Dorberio {

    /**
     * Host for the init and identify calls; applyDomains replaces it only when the chosen resource
     * string is non-empty.
     */
    private static String sophonDomain = "sophon.dorberio.com";
    private static String apiDomain = "api.dorberio.com";
    /**
     * One session for every static call and both task types; the values its getters return are
     * read each time a request is built, not captured at init.
     */
    static final SdkSession sdkSession = new SdkSession();
    /**
     * Runs init, identify and check-open requests; open and event go through AsyncTask instead.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4); // 复用线程池
    /**
     * Last dialog opened by showDialog; EventTask declines to show another while this one's
     * activity is alive, and preview dialogs are never stored here.
     */
    private static volatile WebPageDialog currentDialog;

    /**
     * Each setter replaces the single stored listener; the before-open, open and close slots are
     * null-checked at every call site, so passing null turns them off.
     */
    static OnBeforeOpenListener beforeOpenListener;
    static OnOpenListener openListener;
    static OnCloseListener closeListener;
    static OnPageCompleteListener pageCompleteListener;
    static OnCompleteListener completeListener;

    // API配置常量
    private static final Map<String, NctIdentity> apiConfigs = new HashMap<String, NctIdentity>(5) {
        {
            // All five APIs start at NctIdentity(0L, null); canInit compares the init entry's
            // getNct() with the current time, so with 0 any real clock value lets init through.
            put("init", new NctIdentity(0L, null));
            put("identify", new NctIdentity(0L, null));
            put("checkOpen", new NctIdentity(0L, null));
            put("distribute", new NctIdentity(0L, null));
            put("checkDistribute", new NctIdentity(0L, null));
        }
    };

    private Dorberio() {
    }

    public static void initializeSDK(@NonNull String appId, @NonNull Context context) {
        // These shorter overloads pass an empty options array, so only the varargs form can choose
        // a region and the default hosts otherwise stay.
        initializeSDK(appId, context, null, null);
    }

    public static void initializeSDK(@NonNull String appId, @NonNull Context context, Consumer<Void> completionCallback) {
        initializeSDK(appId, context, null, completionCallback);
    }

    public static void initializeSDK(@NonNull String appId, @NonNull Context context, String clientId) {
        initializeSDK(appId, context, clientId, null, new Object[0]);
    }

    public static void initializeSDK(@NonNull String appId,
                                     @NonNull Context context,
                                     String clientId,
                                     Consumer<Void> completionCallback) {
        initializeSDK(appId, context, clientId, completionCallback, new Object[0]);
    }

    public static void initializeSDK(@NonNull String appId,
                                     @NonNull Context context,
                                     String clientId,
                                     Consumer<Void> completionCallback,
                                     Object... option) {
        try {
            // The re-init gate runs before the Activity check, so a blocked re-init still calls
            // completionCallback, whereas a non-Activity context returns without calling it.
            if (!canInit()) {
                Logger.log("[SDK INIT]: Do not init again");
                // 如果SDK 已经初始化过，也需要调用回调
                if (completionCallback != null) {
                    Logger.log("[SDK INIT]: completionCallback execute");
                    completionCallback.accept(null);
                }
                return;
            }

            if (!(context instanceof Activity)) {
                Log.w("DORBERIO_SDK_LOG", "初始化sdk传入的 context 必须是Activity的子类，否则无法显示问卷弹框");
                return;
            }

            // An explicit non-empty clientId overrides the cached one; otherwise the cached id is
            // kept, and a random UUID is made only when none is cached.
            if (!isBlank(clientId)) {
                Log.i("DORBERIO_SDK_LOG", "[SDK INIT]: received clientId not empty, cache it: " + clientId);
                sdkSession.setClientId(clientId);
            }
            // 生成并缓存clientId
            if (isBlank(sdkSession.getClientId())) {
                String generatedClientId = UUID.randomUUID().toString();
                Log.i("DORBERIO_SDK_LOG", "[SDK INIT]: The clientId in the cache is empty, generate and cache: " + generatedClientId);
                sdkSession.setClientId(generatedClientId);
            }
            sdkSession.setPkgName(context.getPackageName());
            sdkSession.setAppId(appId);
            // 读取 meta-data 中的 SDK 版本号，缓存
            String appVersion;
            // The version comes from the manifest meta-data key x-sdk-version; only
            // NameNotFoundException takes the literal fallback, and any other exception here
            // reaches the outer catch, so init is never submitted.
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                appVersion = ai.metaData.getString("x-sdk-version");
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("DORBERIO_SDK_LOG", "getAppVersionName fail by:" + e.getLocalizedMessage());
                appVersion = "v3.4.3";
            }
            sdkSession.setSdkVersion(appVersion);
            // Hosts must be set before submitInit because requestInit reads sophonDomain only when
            // it runs on the pool thread.
            applyDomains(context, option);
            submitInit(completionCallback);
        } catch (Exception e) {
            // Any failure on this path is only logged and completionCallback is not called.
            Log.e("DORBERIO_SDK_LOG", "[SDK INIT]:初始化sdk失败,原因是：" + e.getLocalizedMessage());
        }
    }

    /**
     * 设置客户端ID
     *
     * @param clientId 客户端ID
     */
    public static void setClientId(String clientId) {
        try {
            // A null or empty id is rejected with an error log and the cached id stays unchanged.
            if (!isBlank(clientId)) {
                Logger.log("[SDK SET_CLIENT_ID]: received clientId not empty, cache it" + clientId);
                sdkSession.setClientId(clientId);
            } else {
                Log.e("DORBERIO_SDK_LOG", "[SDK SET_CLIENT_ID]: clientID is empty.");
            }
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[SDK SET_CLIENT_ID]:Failed to set clientId, Error:" + e.getLocalizedMessage());
        }
    }

    public static void setCheckOpenTimeout(long timeout) {
        try {
            // Accepts 1 through 300000 ms inclusive: 300000 is stored, while 0 or 300001 is only
            // logged and the previous timeout kept.
            if (timeout > 0 && timeout <= 5 * 60 * 1000) {
                Logger.log("[SDK SET_CHECK_OPEN_TIME_OUT]: Timeout set to " + timeout + " ms");
                sdkSession.setCheckOpenTimeout(timeout);
            } else {
                Log.e("DORBERIO_SDK_LOG", "[SDK SET_CHECK_OPEN_TIME_OUT]: " + "Invalid timeout value: " + timeout + ". " + "Must be > 0 && <= 5 * 60 * 1000");
            }
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[SDK SET_CHECK_OPEN_TIME_OUT]:Failed to set timeout. Timeout value: " + timeout + ". Error: " + e.getLocalizedMessage());
        }
    }

    // 提交初始化任务
    private static void submitInit(Consumer<Void> completionCallback) {
        // Returns at once; requestInit runs later on a pool thread and calls the callback there.
        executor.submit(() -> requestInit(completionCallback));
    }

    public static boolean isDebugMode() {
        return sdkSession.isInitialized();
    }

    public static void enableDebugMode() {
        sdkSession.markInitialized();
    }

    private static void setSophonDomain(String domain) {
        // Blank values are ignored, so an empty resource string keeps the current host.
        if (isBlank(domain)) {
            return;
        }
        sophonDomain = domain;
    }

    private static void setApiDomain(String domain) {
        if (isBlank(domain)) {
            return;
        }
        apiDomain = domain;
    }

    public static void onBeforeOpen(OnBeforeOpenListener onBeforeOpenListener) {
        beforeOpenListener = onBeforeOpenListener;
    }

    public static void onOpen(OnOpenListener onOpenListener) {
        openListener = onOpenListener;
    }

    public static void onClose(OnCloseListener onCloseListener) {
        closeListener = onCloseListener;
    }

    public static void onPageComplete(OnPageCompleteListener onPageCompleteListener) {
        pageCompleteListener = onPageCompleteListener;
    }

    public static void onComplete(OnCompleteListener onCompleteListener) {
        completeListener = onCompleteListener;
    }

    // SDK是否可以被初始化的判断
    private static boolean canInit() {
        // When enabled, init is allowed strictly after the init entry's timestamp; when disabled,
        // only once now reaches getNextEnabledTimestamp, e.g. a next-enabled time of 1000 allows
        // now 1000 but not 999.
        SdkStatus sdkStatus = sdkSession.getSdkStatus();
        long now = System.currentTimeMillis();
        if (sdkStatus.isEnabled()) {
            return now > apiConfigs.get("init").getNct();
        } else {
            Log.w("DORBERIO_SDK_LOG", "[SDK INIT]: sdk is not enabled,reason is: " + sdkStatus.getDisabledReason());
            return now >= sdkStatus.getNextEnabledTimestamp();
        }
    }

    public static void identify(@NonNull Customer customer) {
        identify(customer, null, null);
    }

    public static void identify(@NonNull Customer customer, Consumer<Void> successCallback) {
        identify(customer, successCallback, null);
    }

    public static void identify(@NonNull Customer customer,
                                Consumer<Void> successCallback,
                                Consumer<Exception> failedCallback) {
        // uid非空校验
        if (customer.getUid() == null) {
            // Only a null uid is rejected here, and then failedCallback runs synchronously on the
            // caller's thread; accepted calls run their callbacks later on a pool thread.
            Log.w("DORBERIO_SDK_LOG", "[SDK IDENTIFY]: uid is blank");
            if (failedCallback != null) {
                failedCallback.accept(new IllegalArgumentException("uid is blank"));
            }
            return;
        }
        executor.submit(() -> requestIdentify(customer, successCallback, failedCallback));
    }

    public static boolean checkOpen(@NonNull String campaignId, String customerUid) {
        // Blocks the calling thread until the server answers or the session's check-open timeout
        // passes; a timeout or any failure reads as false.
        return fetchOpenStatus(campaignId, customerUid);
    }

    private static boolean fetchOpenStatus(String campaignId, String customerUid) {
        Callable<JSONObject> fetchTask = () -> checkOpenRequest(campaignId, customerUid);
        Future<JSONObject> fetchFuture = executor.submit(fetchTask);
        try {
            // A TimeoutException, or getBoolean throwing because success is missing or not
            // boolean, lands in the catch below and yields false; a null response yields false
            // directly.
            JSONObject result = fetchFuture.get(sdkSession.getCheckOpenTimeout(), TimeUnit.MILLISECONDS);
            if (result == null) {
                return false;
            }
            return result.getBoolean("success");
        } catch (Exception e) {
            Log.w("DORBERIO_SDK_LOG", "[SDK CHECK]: 调用check 失败，原因是：" + e.getLocalizedMessage());
        }
        return false;
    }

    public static void open(@NonNull String campaignId,
                            Customer customer,
                            Map<String, Object> customerAttrValues,
                            @NonNull Context context) {
        // Nothing happens for a non-Activity context; otherwise OpenTask sends the distribute
        // request and shows the returned url.
        if (isNotActivity(context)) {
            return;
        }
        new OpenTask(campaignId, customer, customerAttrValues, context).execute();
    }

    public static void preview(@NonNull String formUrl,
                               @NonNull String backgroundColor,
                               @NonNull Context context) {
        if (isNotActivity(context)) {
            return;
        }
        // An empty URL is ignored without a log.
        if (formUrl.length() == 0) {
            return;
        }
        Log.d("DORBERIO_SDK_LOG", "Dorberio SDK version: " + sdkSession.getSdkVersion());
        // Preview dialogs get preview mode and a close button but are neither stored in
        // currentDialog nor wired to the open and close listeners.
        formUrl = appendQuery(formUrl, "mode=preview&closeable=1");
        try {
            Dialog dialog = new WebPageDialog(context, formUrl, backgroundColor);
            dialog.create();
        } catch (Throwable rex) {
            Log.e("DORBERIO_SDK_LOG", "preview failed ,cause by:" + rex.getLocalizedMessage());
        }
    }

    public static void event(@NonNull String eventCode, Map<String, Object> eventExtra, @NonNull Context context) {
        if (isNotActivity(context)) {
            return;
        }
        // EventTask picks at most one campaign for this event code and shows it after that
        // campaign's trigger delay.
        new EventTask(eventCode, eventExtra, context).execute();
    }

    private static void showDialog(String url, String campaignId, Map<String, Object> extra, Context context) {
        if (isNotActivity(context)) {
            return;
        }
        url = appendQuery(url, "closeable=1");
        String backgroundColor = sdkSession.findCampaignColor(campaignId);
        // 在打开弹框前触发 onBeforeOpen 回调
        if (beforeOpenListener != null) {
            // Fires before the dialog is built; extra is customerAttrValues for open and
            // eventExtra for events.
            beforeOpenListener.onBeforeOpen(campaignId, getCustomerUid(), extra);
        }
        WebPageDialog dialog = new WebPageDialog(context, url, backgroundColor);
        dialog.create();
        // The show and dismiss listeners are attached to this same dialog after create(); they
        // read the customer uid when they fire, not now.
        currentDialog = dialog;
        // 设置Dialog 打开监听器
        currentDialog.setOnShowListener(dialogInterface -> {
            if (openListener != null) {
                openListener.onOpen(campaignId, getCustomerUid(), extra);
            }
        });
        // 设置Dialog 关闭监听器
        currentDialog.setOnDismissListener(dialogInterface -> {
            if (closeListener != null) {
                closeListener.onClose(campaignId, getCustomerUid());
            }
        });
    }

    private static boolean isNotActivity(Context context) {
        if (context instanceof Activity) {
            return false;
        }
        // Returns true after logging for any non-Activity context, including null, so callers
        // abort before touching dialogs.
        Log.e("DORBERIO_SDK_LOG","[SDK preCheck]: 请传入正确的context来进行event调用");
        return true;
    }

    private static Map<String, String> buildHeaders(String token) {
        // Every request sends the package name, fixed referer and mode values and the SDK version
        // prefixed with a/; Authorization is added only when the token is not null.
        Map<String, String> headers = new HashMap<>(5);
        headers.put("x-identity", getPkgName());
        headers.put("x-referer", "android page");
        headers.put("x-req-mode", "a");
        headers.put("x-sdk-ver", "a/" + sdkSession.getSdkVersion());
        if (token != null) {
            headers.put("Authorization", token);
        }
        return headers;
    }

    @NonNull
    private static Map<String, Object> buildRequestBody(@NonNull String campaignId,
                                                        String customerUid,
                                                        String eventCode,
                                                        Map<String, Object> eventExtra) {
        Map<String, Object> data = new HashMap<>();
        // clientId and campaignId are always sent; customerUid and eventCode only when non-empty,
        // and extraAttrs only for a non-empty map, so check-open sends neither eventCode nor
        // extraAttrs.
        data.put("clientId", sdkSession.getClientId());
        data.put("campaignId", campaignId);
        if (!isBlank(customerUid)) {
            data.put("customerUid", customerUid);
        }
        if (!isBlank(eventCode)) {
            data.put("eventCode", eventCode);
        }
        // 如果customerAttrValues和eventExtra不为空时请求添加extraAttrs字段
        if (eventExtra != null && eventExtra.size() != 0) {
            data.put("extraAttrs", eventExtra);
        }
        return data;
    }

    private static String appendQuery(String formUrl, String query) {
        // A ? anywhere in the URL counts as an existing query, so the new part is joined with &.
        if (!formUrl.contains("?")) {
            return formUrl + "?" + query;
        }
        return formUrl + "&" + query;
    }

    // 初始化api域名
    private static void applyDomains(Context sdkContext, Object[] options) {
        if (options == null || options.length == 0) {
            return;
        }
        // Only the first option is read; String.valueOf turns null into "null", which like any
        // value other than usd or cny selects the prod resources.
        String region = String.valueOf(options[0]);
        if ("usd".equals(region)) {
            setSophonDomain(sdkContext.getString(R.string.sophon_usd));
            setApiDomain(sdkContext.getString(R.string.xm_usd));
        } else if ("cny".equals(region)) {
            setSophonDomain(sdkContext.getString(R.string.sophon_cny));
            setApiDomain(sdkContext.getString(R.string.xm_cny));
        } else {
            setSophonDomain(sdkContext.getString(R.string.sophon_prod));
            setApiDomain(sdkContext.getString(R.string.xm_prod));
        }
    }

    // 线程安全的获取token
    private static synchronized String getToken() {
        try {
            // Static synchronized, so it shares the class lock with getCustomer and the campaign
            // fetch; a failing read yields an empty string, which buildHeaders still sends as
            // Authorization because it is not null.
            return sdkSession.getToken();
        } catch (Exception e) {
            Log.w("DORBERIO_SDK_LOG", "Failed in synchronized get token:" + e.getLocalizedMessage());
        }
        return "";
    }

    static synchronized Customer getCustomer() {
        try {
            // A failing read gives null, which callers treat as having no customer uid.
            return sdkSession.getCustomer();
        } catch (Exception e) {
            Log.w("DORBERIO_SDK_LOG", "Failed in synchronized get customer:" + e.getLocalizedMessage());
        }
        return null;
    }

    public static String getPkgName() {
        return sdkSession.getPkgName();
    }

    private static boolean isBlank(String value) {
        // Only null and the zero-length string count as blank; a string of spaces passes.
        return value == null || value.length() == 0;
    }

    static void clearDialog() {
        // Only drops the reference so EventTask may show a new dialog; the dialog itself is not
        // dismissed.
        if (currentDialog != null) {
            currentDialog = null;
        }
    }

    static String getCustomerUid() {
        Customer customer = getCustomer();
        return customer != null ? customer.getUid() : null;
    }

    static NctIdentity getApiConfig(String apiName) {
        // Returns null for any name other than the five keys put in apiConfigs.
        return apiConfigs.get(apiName);
    }

    private static JSONObject checkOpenRequest(final String campaignId, final String customerUid) throws Exception {
        String url = String.format("https://%s/sdk/v2/", apiDomain);
        url += sdkSession.getAppId();
        url += "/check/open";
        Map<String, String> headers = buildHeaders(getToken());
        Map<String, Object> data = buildRequestBody(campaignId, customerUid, null, null);
        return HttpClient.httpPost(url, data, headers, CheckOpenKeyBuilder.INSTANCE);
    }

    private static void requestIdentify(final Customer customer,
                                        final Consumer successCallback,
                                        final Consumer failedCallback) {
        try {
            // Identify uses sophonDomain with an /api prefix, unlike the check and distribute
            // calls on apiDomain.
            String url = String.format("https://%s/api/sdk/v2/", sophonDomain);
            url += sdkSession.getAppId();
            url += "/identify";
            Map<String, String> headers = buildHeaders(getToken());
            Map<String, Object> data = new HashMap<>();
            data.put("clientId", sdkSession.getClientId());
            data.put("customerUid", customer.getUid());
            // Name, email and mobile are omitted when null, and attributes only sent when the map
            // is non-empty.
            if (customer.getName() != null) {
                data.put("customerName", customer.getName());
            }
            if (customer.getEmail() != null) {
                data.put("customerEmail", customer.getEmail());
            }
            if (customer.getMobile() != null) {
                data.put("customerMobile", customer.getMobile());
            }
            if (customer.getCustomerAttrs() != null && customer.getCustomerAttrs().size() != 0) {
                data.put("customerAttrValues", customer.getCustomerAttrs());
            }
            JSONObject json = HttpClient.httpPost(url, data, headers, new IdentifyInterceptor(customer));
            // A non-null response counts as success and a null one is reported as IOException, so
            // at most one callback runs; thrown errors go to failedCallback in the catch.
            if (successCallback != null && json != null) {
                successCallback.accept(null);
            }
            if (failedCallback != null && json == null) {
                failedCallback.accept(new IOException("Identify request failed. See the logs for details."));
            }
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[SDK IDENTIFY]: Request Error by: " + e.getLocalizedMessage());
            if (failedCallback != null) {
                failedCallback.accept(e);
            }
        }
    }

    // 后台发起初始化请求
    private static void requestInit(final Consumer completionCallback) {
        try {
            String url = String.format("https://%s/api/sdk/v2/", sophonDomain);
            url += sdkSession.getAppId();
            // The client id and the session's getCampaignsUpdatedAt value are sent as the
            // client_id and cua query parameters.
            url += "?client_id=" + sdkSession.getClientId();
            url += "&cua=" + sdkSession.getCampaignsUpdatedAt();
            Map<String, String> headers = buildHeaders(getToken());
            // The GET result is not used here; HttpClient gets InitInterceptor, and the callback
            // runs only if nothing above threw.
            HttpClient.httpGet(url, headers, InitInterceptor.INSTANCE);
            if (completionCallback != null) {
                Logger.log("[SDK INIT]: completionCallback execute");
                completionCallback.accept(null);
            }
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[SDK INIT]: Request init fail：" + e.getLocalizedMessage());
        }
    }

    static String getApiBaseUrl() {
        // Same prefix as checkOpenRequest; OpenTask and EventTask append the app id and their path
        // to it.
        return String.format("https://%s/sdk/v2/", apiDomain);
    }

    /**
     * 获取可以被事件触发的campaign，及其除页面的出现延迟外的额外出现延迟时间
     */
    static List<EventCampaign> getEventCampaigns(String eventCode) {
        // 存储返回结果的列表
        List<EventCampaign> eventCampaigns = new ArrayList<>();

        // 线程安全地获取问卷列表
        List<Campaign> campaigns;
        // Only the fetch holds the Dorberio.class lock (shared with getToken and getCustomer);
        // iteration runs outside it.
        synchronized (Dorberio.class) {
            try {
                // A failing read becomes an empty list, so no campaigns match and the event is
                // dropped.
                campaigns = sdkSession.getCampaigns();
            } catch (Exception e) {
                Log.w("DORBERIO_SDK_LOG", "Failed in synchronized get campaigns:" + e.getLocalizedMessage());
                campaigns = new ArrayList<>();
            }
        }

        // 遍历所有问卷
        for (Campaign campaign : campaigns) {
            // 获取问卷的触发条件列表
            List<TriggerCondition> triggerConditions = campaign.getTrigger().getConditions();
            // 遍历所有触发条件
            for (TriggerCondition trigger : triggerConditions) {
                // 检查事件类型是否为EVENT_RECEIVED
                if (!"EVENT_RECEIVED".equals(trigger.getEvent())) {
                    // Only EVENT_RECEIVED triggers take part; other trigger types are skipped.
                    continue;
                }

                // 获取页面显示延迟时间 (秒)
                long delaySeconds = trigger.getDelaySeconds();

                // 遍历事件条件列表
                List<EventCondition> eventConditions = trigger.getEventConditions();
                // Every matching condition adds an entry, so a campaign with two triggers naming
                // the same code appears twice, in campaign then trigger order, and EventTask tries
                // them in that order.
                for (EventCondition eventCondition : eventConditions) {
                    // The comparison is exact and case-sensitive, and eventCode must be non-null
                    // or this throws.
                    if (eventCode.equals(eventCondition.getEventCode())) {
                        // 添加到结果列表
                        eventCampaigns.add(new EventCampaign(campaign.getCampaignId(), delaySeconds));
                    }
                }
            }
        }

        Logger.log("[SDK EVENT]: eventCode = " + eventCode + ", found event campaigns=" + eventCampaigns);

        return eventCampaigns;
    }

    public interface OnCompleteListener {
        void onComplete(String campaignId, String uid);
    }

    public interface OnPageCompleteListener {
        void onPageComplete(String campaignId, String uid, List<FieldEntry> submitFieldValues);
    }

    /**
     * Called from the dialog's dismiss listener with the uid read at dismissal.
     */
    public interface OnCloseListener {
        void onClose(String campaignId, String uid);
    }

    /**
     * Called from the dialog's show listener with the same extra map given to onBeforeOpen.
     */
    public interface OnOpenListener {
        void onOpen(String campaignId, String uid, Map<String, Object> extra);
    }

    /**
     * Called before the dialog is constructed, so a listener runs even if building the dialog then
     * fails.
     */
    public interface OnBeforeOpenListener {
        void onBeforeOpen(String campaignId, String uid, Map<String, Object> extra);
    }

    /**
     * Sends the distribute request off the main thread and opens the returned url in onPostExecute
     * on the main thread, holding the Activity context until it finishes.
     */
    static class OpenTask extends AsyncTask<Object, Void, JSONObject> {
        private final String campaignId;
        private final Customer customer;
        private final Map<String, Object> customerAttrValues;
        @SuppressLint("StaticFieldLeak")
        private final Context context;

        public OpenTask(String campaignId, Customer customer, Map<String, Object> customerAttrValues, Context context) {
            this.campaignId = campaignId;
            this.customer = customer;
            this.customerAttrValues = customerAttrValues;
            this.context = context;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null result shows nothing; a response without a url string throws, clears the
            // dialog reference and logs.
            if (jsonObject != null) {
                try {
                    showDialog(jsonObject.getString("url"), campaignId, customerAttrValues, context);
                } catch (Exception e) {
                    clearDialog();
                    Log.e("DORBERIO_SDK_LOG", "[SDK OPEN]: PostExecute Error by:" + e.getLocalizedMessage());
                }
            }
        }

        @Override
        protected JSONObject doInBackground(Object[] params) {
            try {
                if (customer != null) {
                    // identify only queues its request on the executor, so the distribute request
                    // below does not wait for it to finish.
                    Dorberio.identify(customer);
                }
                String url = Dorberio.getApiBaseUrl() + Dorberio.sdkSession.getAppId() + "/distribute";
                Map<String, String> headers = Dorberio.buildHeaders(Dorberio.getToken());
                // The uid comes from the passed customer, not the session, and customerAttrValues
                // are sent as extraAttrs when non-empty.
                Map<String, Object> data = Dorberio.buildRequestBody(campaignId, customer == null ? null : customer.getUid(), null, customerAttrValues);
                return HttpClient.httpPost(url, data, headers, DistributeInterceptor.INSTANCE);
            } catch (Throwable rex) {
                Log.e("DORBERIO_SDK_LOG", "[SDK OPEN]: OpenTask error by:" + rex.getLocalizedMessage());
            }
            return null;
        }
    }

    /**
     * Chooses which campaign an event opens by asking the server about each local candidate, then
     * schedules the dialog on the main looper.
     */
    static class EventTask extends AsyncTask<Object, Void, EventCampaign> {

        private final String eventCode;
        private final Map<String, Object> eventExtra;
        @SuppressLint("StaticFieldLeak")
        private final Context context;

        public EventTask(String eventCode, Map<String, Object> eventExtra, Context context) {
            this.eventCode = eventCode;
            this.eventExtra = eventExtra;
            this.context = context;
        }

        @Override
        protected void onPostExecute(EventCampaign eventCampaign) {
            // Null means no candidate was accepted or the lookup failed, so nothing is scheduled.
            if (eventCampaign == null) {
                return;
            }
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                String campaignId = eventCampaign.getCampaignId();
                // The delay is delaySeconds in milliseconds, e.g. 3 gives 3000 ms; the check for a
                // live dialog happens when the delay ends, not when it is scheduled.
                handler.postDelayed(() -> {
                    if (currentDialog != null && currentDialog.isActivityAlive()) {
                        Logger.log("[SDK DIALOG]: Exists valid dialog for" + campaignId);
                        return;
                    }
                    showDialog(eventCampaign.getFormUrl(), eventCampaign.getCampaignId(), eventExtra, context);
                }, eventCampaign.getDelaySeconds() * 1000L);
            } catch (Throwable rex) {
                clearDialog();
                Log.e("DORBERIO_SDK_LOG", "[SDK EventTask]:EventTask error by:" + rex.getLocalizedMessage());
            }
        }

        @Override
        protected EventCampaign doInBackground(Object[] params) {
            // The key builder makes each request's key campaignId-eventCode.
            String url = Dorberio.getApiBaseUrl() + Dorberio.sdkSession.getAppId() + "/check/distribute";
            try {
                // 遍历所有可以被触发的问卷
                List<EventCampaign> eventCampaigns = Dorberio.getEventCampaigns(eventCode);
                // Candidates are asked one by one: the first with success true gets its form url
                // and ends the loop, null responses are skipped, and any exception abandons the
                // remaining ones.
                for (EventCampaign eventCampaign : eventCampaigns) {
                    String campaignId = eventCampaign.getCampaignId();
                    // The customer is re-read for each candidate, so every request carries the uid
                    // the session holds at that moment.
                    Customer customer = Dorberio.getCustomer();
                    String customerUid = customer != null ? customer.getUid() : null;
                    Map<String, String> headers = Dorberio.buildHeaders(Dorberio.getToken());
                    Map<String, Object> data = Dorberio.buildRequestBody(campaignId, customerUid, eventCode, eventExtra);
                    JSONObject jsonObject = HttpClient.httpPost(url, data, headers, CheckDistributeKeyBuilder.INSTANCE);
                    if (jsonObject == null) {
                        continue;
                    }
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        eventCampaign.setFormUrl(jsonObject.getString("url"));
                        return eventCampaign;
                    }
                }
            } catch (Exception e) {
                Log.e("DORBERIO_SDK_LOG", "[SDK EVENT]:发送event失败，原因是：" + e.getLocalizedMessage());
            }
            return null;
        }

    }

}
