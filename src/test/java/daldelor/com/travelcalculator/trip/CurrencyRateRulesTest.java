/*
 * Tests how TripHelper and CurrencyRateHelper answer rate requests through a Handler whose replies
 * are copied into a list. In these checks a reply with what 0 is a success and what 1 a failure,
 * and its Bundle carries currencyRate, category, updateTime or currencyValueList. A quote already
 * stored in the provider is answered synchronously, so handler.hasMessages(0) is true right after
 * the call. A missing quote is fetched off the main thread, stored, then posted, so the tests wait
 * with idleUntil. The last test sends the service to a port nothing listens on, so every request
 * fails.
 */
package daldelor.com.travelcalculator.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import daldelor.com.travelcalculator.data.Currency;
import daldelor.com.travelcalculator.data.CurrencyRateHelper;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.CurrencyEntry;

import static daldelor.com.travelcalculator.AppTestSupport.context;
import static daldelor.com.travelcalculator.AppTestSupport.idleUntil;
import static daldelor.com.travelcalculator.AppTestSupport.pointCurrencyServiceAt;
import static daldelor.com.travelcalculator.AppTestSupport.selectNewTrip;
import static daldelor.com.travelcalculator.AppTestSupport.serviceRate;
import static daldelor.com.travelcalculator.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rate rules the currency pages rest on: stored versus fetched quotes, custom rates, no service. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyRateRulesTest {
    private final Context app = context();
    private final TripHelper helper = TripHelper.getInstance();
    /**
     * Holds copies of every reply in arrival order; tests index into it, so each reply's position
     * matters.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * Bound to the main looper, so replies are handled only while idleUntil runs that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied with Message.obtain because the looper recycles the original after
            // handleMessage returns, which would clear its data.
            replies.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    /**
     * Number of stored currency rows for one source code; 0 or 1 is what these tests expect.
     */
    private int storedRows(String source) {
        Cursor cursor = app.getContentResolver().query(CurrencyEntry.CONTENT_URI, null, "source=?", new String[]{source}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void storedQuotesAnswerAtOnceOthersAreFetchedAndStored() throws Exception {
        // a stored row wins over the service, even with a quote the service would not give
        ContentValues row = new ContentValues();
        row.put(CurrencyEntry.COLUMN_SOURCE, "USD");
        row.put(CurrencyEntry.COLUMN_TIMESTAMP, 1700000000L);
        row.put(CurrencyEntry.COLUMN_DATE, "2023-11-14");
        row.put(CurrencyEntry.COLUMN_QUOTES, "{\"USDJPY\":150.5}");
        // This USD row holds only a USDJPY quote of 150.5, so an answer of exactly 150.5 proves
        // the stored row was used rather than a fetch.
        app.getContentResolver().insert(CurrencyEntry.CONTENT_URI, row);
        // Category 3 is passed through and must come back unchanged in the reply.
        helper.requestCurrencyRate(app, "USD", "JPY", 3, handler);
        // A queued message immediately after the call means the reply was sent before
        // requestCurrencyRate returned.
        assertTrue("sent on the calling thread", handler.hasMessages(0));
        idleUntil(() -> replies.size() == 1);
        assertEquals(150.5, replies.get(0).getData().getDouble("currencyRate"), 0);
        assertEquals(3, replies.get(0).getData().getInt("category"));
        assertEquals("2023-11-14", replies.get(0).getData().getString("updateTime"));

        // none stored for EUR: fetched in the background, then stored and answered at once
        helper.requestCurrencyRate(app, "EUR", "JPY", 4, handler);
        // No message yet, because EUR has no stored row and the answer waits for the background
        // fetch.
        assertFalse(handler.hasMessages(0));
        idleUntil(() -> replies.size() == 2);
        assertEquals(0, replies.get(1).what);
        assertEquals(serviceRate("EUR", "JPY"), replies.get(1).getData().getDouble("currencyRate"), 0);
        assertEquals("2025-02-28", replies.get(1).getData().getString("updateTime"));
        // Exactly one EUR row is stored after the fetch.
        assertEquals(1, storedRows("EUR"));
        // With the EUR row now stored, the list is answered at once, and the row count staying at
        // 1 below shows nothing was fetched or inserted again.
        helper.requestCurrencyValueList(app, "EUR", handler);
        assertTrue(handler.hasMessages(0));
        idleUntil(() -> replies.size() == 3);
        List<Currency> list = replies.get(2).getData().getParcelableArrayList("currencyValueList");
        // The list has one Currency per entry of getCurrencyShowList, each valued at the
        // serviceRate from EUR.
        assertEquals(helper.getCurrencyShowList().length, list.size());
        for (Currency currency : list) {
            assertEquals(serviceRate("EUR", currency.getName()), currency.getValue(), 0);
        }
        assertEquals(1, storedRows("EUR"));
    }

    @Test
    public void customRateWinsOverOnlineForItsPair() throws Exception {
        // Keeps the new trip's id for the custom-rate setters below.
        long trip = selectNewTrip("Tokyo", "JPY", "USD", 0);
        CurrencyRateHelper rates = CurrencyRateHelper.getInstance();
        rates.requestCurrencyRate(app, "JPY", "USD", handler);
        idleUntil(() -> replies.size() == 1);
        // getCurrencyRate is compared with the service rate rounded to four decimals, e.g.
        // 0.006712 × 10000 = 67.12, rounded to 67, giving 0.0067.
        double online = Math.round(serviceRate("JPY", "USD") * 10000) / 10000.0;
        assertEquals(online, rates.getCurrencyRate(app), 0);

        // Storing a custom rate alone changes nothing until the trip's use-custom flag is set.
        helper.setTripCustomCurrencyRate(app, trip, "JPY", "USD", 0.5);
        assertEquals("custom rate off", online, rates.getCurrencyRate(app), 0);
        helper.setTripUseCustomCurrencyRate(app, trip, true);
        assertEquals(0.5, rates.getCurrencyRate(app), 0);
        helper.setTripCustomCurrencyRate(app, trip, "JPY", "USD", 0.6);
        assertEquals("a new custom rate replaces the old", 0.6, rates.getCurrencyRate(app), 0);
        // No new request follows this currency change, so the value compared is still the online
        // JPY to USD quote, and the JPY/USD custom rate no longer applies.
        helper.setTripCurrency(app, trip, "JPY", "EUR");
        assertEquals("no custom rate for this pair", online, rates.getCurrencyRate(app), 0);
    }

    @Test
    public void unreachableServiceRepliesWhat1() throws Exception {
        // Port 0 takes a free loopback port; closing the socket leaves a port with no listener, so
        // connections to it are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closedPort = socket.getLocalPort();
        socket.close();
        pointCurrencyServiceAt("http://127.0.0.1:" + closedPort + "/api/live?format=1&access_key=test");
        // GBP has no stored row, so both requests go to the unreachable service.
        helper.requestCurrencyRate(app, "GBP", "USD", 2, handler);
        helper.requestCurrencyValueList(app, "GBP", handler);
        idleUntil(() -> replies.size() == 2);
        // Both replies fail: the rate reply still echoes category 2, the list reply is empty, and
        // nothing is stored for GBP.
        assertEquals(1, replies.get(0).what);
        assertEquals(2, replies.get(0).getData().getInt("category"));
        assertEquals(1, replies.get(1).what);
        assertEquals(0, replies.get(1).getData().getParcelableArrayList("currencyValueList").size());
        assertEquals(0, storedRows("GBP"));
    }
}
