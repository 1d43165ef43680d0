package daldelor.com.travelcalculator.expense;

/**
 * One row of the expense list as ExpenseAdapter keeps it: id, stored order_index and the
 * pending-delete flag.
 */
public class Expense {
    private long id;
    private int index;
    private String title;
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

    public String getTitle() {
        return title;
    }
}
