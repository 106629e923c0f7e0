/*
 * Queues statistic counters and V3 event maps in memory and pushes them in batches through
 * OapiRequest to "statistic.push". Each counter increment hops to a new thread and ends in the
 * synchronized increment(String, int, long), which appends a StatEvent, raises a persisted count
 * of unsent events and starts a Timer task calling sendData every 10 seconds until the queue
 * empties. V3 events pass through mExecutorService into mEventsV3 and go out after a 10 second
 * window or at once. mTimer, mExecutorService and mSharedPrefs are only read here and must be
 * assigned before the first event. Session, first-day, screen-page and daily video helpers build
 * on SharedPrefs.
 */
package com.galbeto.core.utils.statistics.base;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.galbeto.core.BuildConfig;
import com.galbeto.core.application.BaseApp;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.oapi.OapiSession;
import com.galbeto.core.utils.DateTime;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.Statistic;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BaseStatistic {
    /**
     * Persisted count of counter events queued but not yet confirmed: each queued event adds 1 and
     * each successful push subtracts the number it carried, so a value left after a restart shows
     * events that were never confirmed.
     */
    private static final String KEY_POSSIBLY_LOST_EVENTS = "KEY_POSSIBLY_LOST_EVENTS";

    /**
     * Page codes stored in OapiSession.PageOnScreen; 0 means no tracked page, and pageCloseStat
     * turns each code into its matching close event.
     */
    public static final int ON_SCREEN_TRY_LOGOUT = 1; // страница "Попытка выйти"
    public static final int ON_SCREEN_CAPTCHA = 2; // страница с капчей
    public static final int ON_SCREEN_RECOVER = 3; // страница "Восстановления" пароля
    public static final int ON_SCREEN_FOUND = 4; // страница "Мы нашли твою пару"
    public static final int ON_SCREEN_MISS_INFO = 5; // страница "Не хватает данных"

    protected static final int PUSH_ACTIVE_CLICK_TRACK = 30000;
    public static final int FIELD_FIRST_OPEN = 1; // запуск приложения первый раз
    public static final int FIELD_TRY_LOGOUT_CLOSED = 222; // событие: закрытие страницы
                                                           // "Попытка выйти"
    public static final int FIELD_CAPTCHA_CLOSE = 223; // событие: закрытие страницы с капчей
    public static final int FIELD_RECOVER_CLOSE = 224; // событие: закрытие страницы
                                                        // "Восстановление пароля"
    public static final int FIELD_MISS_INFO_CLOSE = 225; // событие: закрытие страницы
                                                         // "Не хватает данных"
    public static final int FIELD_USER_FOUND_CLOSE = 226; // событие: закрытие страницы
                                                          // "мы нашли вашу пару"

    // фотографии в профиле
    public static final int FIELD_PHOTOS_UPLOAD_TOTAL = 574; // количество загруженных фотографий
                                                             // любого типа
    public static final int FIELD_PHOTOS_UPLOAD_GALLERY = 575; // количество загруженных фотографий,
                                                             //  добавленных из галереи
    public static final int FIELD_PHOTOS_UPLOAD_SELFIE = 576; // количество загруженных фотографий
                                                              //  с верификацией (селфи)

    public static final int FIELD_FUNNEL_FIRST_OPEN = 2186;

    public static final int FIELD_OPEN = 42; //количество открытий

    // Рекламный экран
    public static final int FIELD_ADVERT_NEW_START_LOAD = 1006; //начало загрузки рекламы
    public static final int FIELD_ADVERT_NEW_ERROR = 1007; //неуспешную загрузку рекламы
    public static final int FIELD_ADVERT_NEW_NEED_BUT_CANT = 1008;
    public static final int FIELD_ADVERT_NEW_LOADED = 1009; //успешную загрузку рекламы
    public static final int FIELD_ADVERT_NEW_TRY_SHOW = 1010; //попытки показа рекламы
    public static final int FIELD_ADVERT_NEW_SHOW = 1011; //успешные показы рекламы
    public static final int FIELD_ADVERT_NEW_CARDS_SHOWED = 1012;

    /**
     * Prefixes joined with a caller suffix and an optional milestone tag, e.g.
     * "unity_video_stats_" + "x" + "_3".
     */
    private static final String FIELD_VIDEO_STATS = "unity_video_stats_";
    private static final String FIELD_VIDEO_STATS_SHOW = "unity_video_stats_show_";

    protected static Statistic instance;

    protected Timer mTimer;
    /**
     * True while a repeating Timer task is scheduled; read and written under this object's lock,
     * so at most one task is scheduled at a time.
     */
    protected boolean timerEnable = false;
    protected Handler mPushActiveClickHandler = new Handler(Looper.getMainLooper());

    /**
     * Потоки, запущенные методами increment, по их идентификатору. Поток удаляется
     * отсюда после завершения.
     */
    private Map<String, Thread> mThreads = new ConcurrentHashMap<>();

    /**
     * True while a delayed V3 send is pending, so events added in that window ride along instead
     * of scheduling another send.
     */
    private boolean isEventsOnDelay;

    /**
     * Drops the finished thread's entry; the map only tracks running threads and nothing in this
     * class waits on them.
     */
    private ThreadStatisticsCallback mThreadCallback = id -> {
        if (mThreads != null && mThreads.size() > 0 && mThreads.get(id) != null) {
            mThreads.remove(id);
        }
    };

    /**
     * Executor, в котором события V3 добавляются в очередь и отправляются.
     */
    protected ExecutorService mExecutorService;

    /**
     * The thread keeps the caller off this object's lock. With an int field, increment(field, 1,
     * 0) binds to the int overload taking a long, so a second thread is started that turns the
     * field into its decimal string; timestamp 0 means server time.
     */
    public void increment(final int field) {
        final String id = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(field, 1, 0);
            mThreadCallback.onDone(id);
        });
        mThreads.put(id, thread);
        thread.start();
    }

    public void increment(final int field, final int value) {
        final String id = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(field, value, 0);
            mThreadCallback.onDone(id);
        });
        mThreads.put(id, thread);
        thread.start();
    }

    public void increment(final int field, final int value, final long timestamp) {
        final String id = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            // "" + field gives the decimal form, e.g. 1006 becomes "1006", which is the field name
            // sent to the server.
            increment("" + field, value, timestamp);
            mThreadCallback.onDone(id);
        });

        mThreads.put(id, thread);
        thread.start();
    }

    /**
     * A String field with int arguments binds straight to the synchronized increment(String, int,
     * long), so only one extra thread is used here.
     */
    public void increment(final String field) {
        final String id = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(field, 1, 0);
            mThreadCallback.onDone(id);
        });
        mThreads.put(id, thread);
        thread.start();
    }

    public void increment(final String field, final int value) {
        final String id = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(field, value, 0);
            mThreadCallback.onDone(id);
        });
        mThreads.put(id, thread);
        thread.start();
    }

    /**
     * The event is appended under this object's lock and a delayed send is started if none is
     * pending; any exception in the task is swallowed, so a failed add leaves no trace.
     */
    public void addEventV3(final HashMap<String, String> event) {
        mExecutorService.execute(() -> {
            try {
                synchronized (BaseStatistic.this) {
                    mEventsV3.add(event);
                }
                sendEventsDelayed();
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Triggers an immediate push of the whole queue, including events still waiting in a delayed
     * window; that window's later run sends whatever is left.
     */
    public void addEventV3WithoutDelay(final HashMap<String, String> event) {
        mExecutorService.execute(() -> {
            try {
                synchronized (BaseStatistic.this) {
                    mEventsV3.add(event);
                }
                sendEvents();
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * A new scheduled pool is created per window; shutdown() right after schedule() refuses new
     * tasks but by default still lets the already delayed one run, after which the pool ends.
     * Example: events added at 0 s and 4 s both go out in the send at 10 s.
     */
    private synchronized void sendEventsDelayed() {
        if (isEventsOnDelay) {
            return;
        }
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        executor.schedule(() -> {
                sendEvents();
                isEventsOnDelay = false;
        }, 10000, TimeUnit.MILLISECONDS);
        executor.shutdown();
        isEventsOnDelay = true;
    }

    /**
     * The snapshot fixes the batch, so events added while the request is in flight are not part of
     * it and stay queued for a later send. The batch goes out as one JSON array of string maps in
     * "fields".
     */
    private synchronized void sendEvents() {
        if (mEventsV3.isEmpty()) {
            return;
        }
        Gson gson = new Gson();
        final List<HashMap<String, String>> sentEvents = new ArrayList<>(mEventsV3);
        String eventsString = gson.toJson(sentEvents);
        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("client", "MeetingSM");
        params.put("fields", eventsString);
        params.put("uuid", getDeviceId());
        params.put("adv_id", CoreApp.getGoogleAid());
        params.put("app_build", BuildConfig.VERSION_NAME);
        params.put("app_version", BuildConfig.VERSION_CODE);
        OapiRequest request = new OapiRequest(
                "statistic.push", params, 3);
        request.dontRestoreTokenWithWebView().setNoRetry().send(new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                // The sent events are removed only on success, one queued copy each. After an
                // error they stay queued for the next send.
                synchronized (BaseStatistic.this) {
                    for (HashMap<String, String> sent : sentEvents) {
                        mEventsV3.remove(sent);
                    }
                }
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                Log.e("push", "error");
            }
        });
    }

    /**
     * Counter queue; read and changed only while holding this object's lock.
     */
    private List<StatEvent> mEvents = new ArrayList<>();
    private List<HashMap<String, String>> mEventsV3 = new ArrayList<>();

    /**
     * A timestamp of 0 or below is replaced with DateTime.getServerTimestamp(). Example:
     * increment("42", 1, 0) queues StatEvent("42", 1, server time), raises the unsent count by 1
     * and makes sure the 10 second timer runs.
     */
    public synchronized void increment(final String field, final int value, final long timestamp) {
        long time = timestamp;
        if (time <= 0)
            time = DateTime.getServerTimestamp();
        mEvents.add(new StatEvent(field, value, time));
        incrementEvents(1);
        sendDataDelayed();
    }

    /**
     * First run after 10 s, then every 10 s, each sending the whole queue under the lock. When
     * sendData finds the queue empty it returns false, the task cancels itself and clears
     * timerEnable, so the next increment schedules a new task.
     */
    private synchronized void sendDataDelayed() {
        if (timerEnable){
            return;
        }
        mTimer.schedule( new TimerTask() {
            @Override
            public void run() {

                synchronized (BaseStatistic.this) {
                    if (!sendData()){
                        // Cancels only this TimerTask; mTimer stays usable for the next schedule.
                        cancel();
                        timerEnable = false;
                    }
                }

            }
        }, 10000, 10000);
        timerEnable = true;
    }

    protected SharedPreferences mSharedPrefs;

    public void setSharedPrefs(SharedPreferences sharedPrefs) {
        mSharedPrefs = sharedPrefs;
    }

    /**
     * No-op until setSharedPrefs has been called; the count survives restarts because it is stored
     * rather than kept in memory.
     */
    public void incrementEvents(int count) {
        if (mSharedPrefs == null) return;
        int events = mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
        mSharedPrefs.edit().putInt(KEY_POSSIBLY_LOST_EVENTS, events + count).apply();
    }

    public void decrementEvent(int count) {
        if (mSharedPrefs == null) return;
        int events = mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
        mSharedPrefs.edit().putInt(KEY_POSSIBLY_LOST_EVENTS, events - count).apply();
    }

    public int getPossiblyLostEvents() {
        return mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
    }

    /**
     * Returns false only for an empty queue and true once a request is started, whatever its
     * outcome. Fields, values and timestamps go out as three comma-joined lists aligned by
     * position; events ("42", 1, t1) and ("1006", 2, t2) give fields "42,1006", values "1,2" and
     * timestamps "t1,t2".
     */
    public synchronized boolean sendData() {
        if (mEvents.isEmpty()) {
            return false;
        }
        final int eventsCount = mEvents.size();
        final List<StatEvent> sentEvents = new ArrayList<>(mEvents);

        ArrayList<String> fieldsList = new ArrayList<>();
        ArrayList<String> valuesList = new ArrayList<>();
        ArrayList<String> timestampsList = new ArrayList<>();

        for (StatEvent event : mEvents) {
            fieldsList.add(event.getName());
            valuesList.add(String.valueOf(event.getValue()));
            timestampsList.add(String.valueOf(event.getTimestamp()));
        }
        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("client", "MeetingSM");
        params.put("fields", TextUtils.join(",", fieldsList));
        params.put("values", TextUtils.join(",", valuesList));
        params.put("timestamps", TextUtils.join(",", timestampsList));
        params.put("uuid", getDeviceId());
        params.put("adv_id", BaseApp.getGoogleAid());
        params.put("app_build", BuildConfig.VERSION_NAME);
        params.put("app_version", BuildConfig.VERSION_CODE);

        final OapiRequest request = new OapiRequest(
                "statistic.push", params
        );

        request.dontRestoreTokenWithWebView().setNoRetry().send(new OapiRequest.OapiCallback() {


            @Override
            public void onSuccess(JsonElement result) {
                synchronized (BaseStatistic.this) {
                    // Removes the sent snapshot only; events queued during the request stay for
                    // the next run.
                    mEvents.removeAll(sentEvents);
                }
                // eventsCount is the snapshot size, so the stored count drops by exactly what this
                // request carried.
                decrementEvent(eventsCount);
            }


            // On error the events stay queued and the stored count is unchanged, so the next timer
            // run sends them again.
            @Override
            public void onError(OapiRequest.OapiError error) {
            }
        });

        return true;
    }


    /**
     * Returns "" for null or empty input. The loop appends every item but the last followed by the
     * separator, then the last alone; ["a", "b", "c"] with "," gives "a,b,c", and a single item
     * gives just that item.
     */
    public String joinArrayListString(ArrayList<String> stringsAr, String separator) {
        if (stringsAr == null || stringsAr.size() == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        final int itemsCount = stringsAr.size();
        final int lastIndex = itemsCount - 1;
        int i;

        /* Iterate through the values to build the joined string. */
        for (i = 0; i < lastIndex; i++) {
            sb.append(stringsAr.get(i));
            sb.append(separator);
        }
        sb.append(stringsAr.get(i));

        return sb.toString();
    }


    /**
     * Once the KEY_FIRST_SESSION lock is set the answer is false for good. Otherwise a stored
     * close date more than 600 s old sets the lock and returns false, while a newer one is deleted
     * and the session still counts as first; no stored date also gives true. Example: closed at
     * 1000, now 1700 gives 700 > 600, so false; now 1500 gives 500, so true.
     */
    public boolean isFirstSession() {
        if (SharedPrefs.getPersistInstance().isLock(SharedPrefs.KEY_FIRST_SESSION)) {
            return false;
        }
        long lastDate = SharedPrefs.getPersistInstance().getLastCloseDate();
        long current = System.currentTimeMillis() / 1000;

        if (lastDate > 0) {
            if ((current - lastDate) > 10 * 60) {
                SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_FIRST_SESSION);
                return false;
            } else {
                SharedPrefs.getPersistInstance().removeLastCloseDate();
            }
        }
        return true;
    }

    /**
     * Stores seconds, the same unit isFirstSession compares against.
     */
    public void saveLastCloseDate() {
        long date = System.currentTimeMillis() / 1000;
        SharedPrefs.getPersistInstance().saveLastCloseDate(date);
    }

    /**
     * The first call stores the current time in seconds; later calls return that value, since only
     * 0 (absent) triggers a write.
     */
    public long firstOpenDate() {
        long firstOpenDate = SharedPrefs.getPersistInstance().getFirstOpenDate();

        if (firstOpenDate == 0) {
            firstOpenDate = System.currentTimeMillis() / 1000;
            SharedPrefs.getPersistInstance().setFirstOpenDate(firstOpenDate);
        }
        return firstOpenDate;
    }

    /**
     * True while under 86400 s have passed since first open; the very first call returns true
     * because firstOpenDate has just been set to now.
     */
    public boolean isFirstDay() {
        long current = System.currentTimeMillis() / 1000;
        long firstDate = firstOpenDate();

        return (current - firstDate) < 3600 * 24;
    }

    /**
     * Known page names set their code; any other name, e.g. "home", resets the page to 0.
     */
    public void webStat(String page) {
        switch (page) {
            case "recover":
                setOnScreenPage(ON_SCREEN_RECOVER);
                break;
            case "miss":
                setOnScreenPage(ON_SCREEN_MISS_INFO);
                break;
            case "found":
                setOnScreenPage(ON_SCREEN_FOUND);
                break;
            case "captcha":
                setOnScreenPage(ON_SCREEN_CAPTCHA);
                break;
            default:
                clearOnScreen();
        }
    }

    public void setOnScreenPage(int page) {
        OapiSession.getInstance().PageOnScreen = page;
    }

    /**
     * Emits the close event for the tracked page, then always resets to 0, so a second call
     * without a new page sends nothing; code 0 or an unknown code sends no event.
     */
    public void pageCloseStat() {
        final int page = OapiSession.getInstance().PageOnScreen;
        switch (page) {
            case ON_SCREEN_MISS_INFO:
                increment(FIELD_MISS_INFO_CLOSE);
                break;
            case ON_SCREEN_CAPTCHA:
                increment(FIELD_CAPTCHA_CLOSE);
                break;
            case ON_SCREEN_TRY_LOGOUT:
                increment(FIELD_TRY_LOGOUT_CLOSED);
                break;
            case ON_SCREEN_RECOVER:
                increment(FIELD_RECOVER_CLOSE);
                break;
            case ON_SCREEN_FOUND:
                increment(FIELD_USER_FOUND_CLOSE);
                break;
        }
        clearOnScreen();
    }

    public void clearOnScreen() {
        OapiSession.getInstance().PageOnScreen = 0;
    }

    /**
     * Cached in the regular, not the persist, file; when absent, e.g. after clear() on that
     * instance, a new id is taken from CoreApp.getDeviceId_2() and stored.
     */
    public static String getDeviceId() {
        String id = SharedPrefs.getInstance().get(SharedPrefs.KEY_DEVICE_ID);
        if (id == null) {
            id = CoreApp.getDeviceId_2();
            SharedPrefs.getInstance().set(SharedPrefs.KEY_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * Returns lowercase hex, two digits per byte: 0xFF & b makes the byte unsigned and the loop
     * pads, so 0x0a gives "a" and then "0a". getBytes() uses the platform default charset, and ""
     * comes back if MD5 is unavailable.
     */
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Counts videos per local calendar day: a stored day that differs from today restarts the
     * count at 1. Every call bumps the plain counters; the 1st, 3rd and 5th calls of the day add
     * "_1", "_3" and "_5", and every call from the 10th on adds "_10", so a third call today
     * increments the plain and "_3" fields.
     */
    public void videoStats(String suffix) {
        Date now = new Date();
        String dateStr = DateFormat.format("yyyy-MM-dd", now).toString();
        String lastDate = SharedPrefs.getInstance().get(SharedPrefs.KEY_VIDEO_STATS_DAY);
        int cnt = 0;
        if (lastDate != null && lastDate.equals(dateStr)) {
            cnt = SharedPrefs.getInstance().getInt(SharedPrefs.KEY_VIDEO_STATS_CNT, 0);
        }
        cnt++;
        SharedPrefs.getInstance().set(SharedPrefs.KEY_VIDEO_STATS_CNT, cnt);
        SharedPrefs.getInstance().set(SharedPrefs.KEY_VIDEO_STATS_DAY, dateStr);

        incrementVideoStats(suffix, "");
        if (cnt == 1) {
            incrementVideoStats(suffix, "_1");
        } else if (cnt == 3) {
            incrementVideoStats(suffix, "_3");
        } else if (cnt == 5) {
            incrementVideoStats(suffix, "_5");
        } else if (cnt >= 10) {
            incrementVideoStats(suffix, "_10");
        }
    }

    /**
     * Each call increments two fields, the suffix-specific one and the shared "common" one.
     */
    private void incrementVideoStats(String suffix, String type) {
        increment(FIELD_VIDEO_STATS + suffix + type);
        increment(FIELD_VIDEO_STATS + "common" + type);
    }

    /**
     * Same pair of suffix and "common" fields for shows, without daily milestones.
     */
    public void incrementVideoShows(String suffix) {
        increment(FIELD_VIDEO_STATS_SHOW + suffix);
        increment(FIELD_VIDEO_STATS_SHOW + "common");
    }
}
