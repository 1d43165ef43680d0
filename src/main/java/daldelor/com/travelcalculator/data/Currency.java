package daldelor.com.travelcalculator.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One currency code and its rate against the requested source, as listed in "currencyValueList".
 */
public class Currency implements Parcelable {
    private String name;
    private double value;

    public Currency(String name, double value) {
        this.name = name;
        this.value = value;
    }

    protected Currency(Parcel in) {
        name = in.readString();
        value = in.readDouble();
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Currency> CREATOR = new Creator<Currency>() {
        @Override
        public Currency createFromParcel(Parcel in) {
            return new Currency(in);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    };
}
