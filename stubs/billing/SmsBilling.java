package billing;

/**
 * Stand-in for the operator's SMS billing service, which can't be had here. It is not the real
 * service: it sends nothing and answers every purchase unpaid.
 */
public class SmsBilling {
    private boolean answered;
    private boolean paid;

    /**
     * Asks for count billing messages for the given item; the answer is read with isAnswered and
     * isPaid.
     */
    public void startPurchase(int item, int count) {
        paid = send(item, count);
        answered = true;
    }

    /**
     * The operator's answer to one purchase: never paid here.
     */
    protected boolean send(int item, int count) {
        return false;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isPaid() {
        return paid;
    }
}
