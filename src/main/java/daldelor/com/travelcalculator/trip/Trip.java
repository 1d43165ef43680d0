package daldelor.com.travelcalculator.trip;

/**
 * One trip row. TripHelper fills every field from the selected trip's row; TripAdapter keeps only
 * id, order_index and the pending-delete flag.
 */
public class Trip {
    private long id;
    private int index;
    String name;
    double budgetValue;
    String budgetCurrency;
    String sourceCurrency;
    String destinationCurrency;
    boolean useCustomRate;
    public boolean isRemove = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public double getBudgetValue() {
        return budgetValue;
    }

    public String getBudgetCurrency() {
        return budgetCurrency;
    }

    public String getSourceCurrency() {
        return sourceCurrency;
    }

    public String getDestinationCurrency() {
        return destinationCurrency;
    }

    public boolean isUseCustomRate() {
        return useCustomRate;
    }
}
