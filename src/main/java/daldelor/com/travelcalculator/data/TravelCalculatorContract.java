/*
 * Defines the names the app's content provider and database share: the content authority and one
 * URI path per table. For each of the trip, custom rate, expense and currency tables, it gives the
 * table name, column names, MIME type strings and a helper that appends a row id to the table URI.
 */
package daldelor.com.travelcalculator.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class TravelCalculatorContract {

    public static final String CONTENT_AUTHORITY = "daldelor.com.travelcalculator";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_TRIP = "trip";
    public static final String PATH_EXPENSE = "expense";
    public static final String PATH_CURRENCY = "currency";
    public static final String PATH_CUSTOM_RATE = "custom_rate";

    /**
     * Implementing BaseColumns gives each entry class the inherited _ID and _COUNT column names
     * alongside its own.
     */
    public static final class TripEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TRIP).build();
        /**
         * Directory MIME type, which here reads
         * vnd.android.cursor.dir/daldelor.com.travelcalculator/trip.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_TRIP;

        public static final String TABLE_NAME = "trip";

        public static final String COLUMN_NAME = "name";
        /**
         * order_index is also the column name used by the expense table.
         */
        public static final String COLUMN_INDEX = "order_index";
        public static final String COLUMN_BUDGET = "budget";
        public static final String COLUMN_BUDGET_CURRENCY = "currency_budget";
        public static final String COLUMN_CREATETIME = "createtime";

        /**
         * The currency_source and currency_destination names recur unchanged in the custom rate
         * and expense tables.
         */
        public static final String COLUMN_CURRENCY_SOURCE = "currency_source";
        public static final String COLUMN_CURRENCY_DESTINATION = "currency_destination";
        public static final String COLUMN_USE_CUSTOM_RATE = "use_custom_rate";

        public static Uri buildTripUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class CustomRateEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CUSTOM_RATE).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_CUSTOM_RATE;

        public static final String TABLE_NAME = "custom_rate";

        /**
         * The same trip_id column name is used by the expense table.
         */
        public static final String COLUMN_TRIP_ID = "trip_id";

        public static final String COLUMN_CURRENCY_SOURCE = "currency_source";
        public static final String COLUMN_CURRENCY_DESTINATION = "currency_destination";
        public static final String COLUMN_CURRENCY_RATE = "currency_rate";
        public static final String COLUMN_UPDATETIME = "updatetime";

        public static Uri buildCustomRateUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ExpenseEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_EXPENSE).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_EXPENSE;
        public static final String TABLE_NAME = "expense";

        public static final String COLUMN_TRIP_ID = "trip_id";
        public static final String COLUMN_INDEX = "order_index";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_CURRENCY_SOURCE = "currency_source";
        public static final String COLUMN_CURRENCY_DESTINATION = "currency_destination";
        public static final String COLUMN_CURRENCY_RATE = "currency_rate";
        public static final String COLUMN_DATETIME = "datetime";
        public static final String COLUMN_CATEGORY = "category";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_PAY_TYPE = "pay_type";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_LOCATION = "location";
        public static final String COLUMN_LOCATION_LATITUDE = "latitude";
        public static final String COLUMN_LOCATION_LONGITUDE = "longitude";
        public static final String COLUMN_PRICE = "price";
        public static final String COLUMN_TIMEZONE = "timezone";

        public static Uri buildExpenseUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class CurrencyEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CURRENCY).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_CURRENCY;
        /**
         * Only the currency entry also defines a single-item MIME type, using the
         * vnd.android.cursor.item prefix.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_CURRENCY;

        public static final String TABLE_NAME = "currency";

        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_DATE = "date";

        public static final String COLUMN_QUOTES = "quotes";

        public static Uri buildCurrencyUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
