// Stand-in for the wallet's payment service (the cashier that takes a lucky money's amount from the payer's
// account). The real service and its money can't be had here: orders are kept in memory, and every payment is
// answered unpaid (as when the user leaves the cashier without paying) unless a test's own call sets the answer.
package com.dorlaria.lmgift.pay;

import java.util.LinkedHashMap;
import java.util.Map;

public class WalletPay {

    /** The answer of the cashier to a payment. */
    public interface PayCallback {
        void onPayResult(long orderId, boolean paid);
    }

    private static final Map<Long, long[]> orders = new LinkedHashMap<>();
    private static long lastOrderId;
    private static boolean answerPaid;

    /** Only for a test's own call: whether the cashier answers the next payments paid. */
    public static synchronized void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /** A new unpaid order of the payer for the amount (in fen), shared out in a number of packets; its id. */
    public static synchronized long createOrder(long payerId, long amountFen, long count) {
        if (amountFen <= 0) {
            throw new IllegalArgumentException("amount " + amountFen);
        }
        lastOrderId++;
        orders.put(lastOrderId, new long[]{payerId, amountFen, 0, count});
        return lastOrderId;
    }

    /** Takes the payment of an order: the callback hears whether it was paid. */
    public static void pay(long orderId, PayCallback callback) {
        boolean paid;
        synchronized (WalletPay.class) {
            long[] order = orders.get(orderId);
            paid = order != null && (order[2] == 1 || answerPaid);
            if (paid) {
                order[2] = 1;
            }
        }
        callback.onPayResult(orderId, paid);
    }

    public static synchronized boolean isPaid(long orderId) {
        long[] order = orders.get(orderId);
        return order != null && order[2] == 1;
    }

    /** The amount (fen) of an order, 0 for an unknown one. */
    public static synchronized long getAmount(long orderId) {
        long[] order = orders.get(orderId);
        return order == null ? 0 : order[1];
    }

    /** The number of packets of an order, 0 for an unknown one. */
    public static synchronized long getCount(long orderId) {
        long[] order = orders.get(orderId);
        return order == null ? 0 : order[3];
    }

    /** Forgets all orders and answers unpaid again (a new process). */
    public static synchronized void reset() {
        orders.clear();
        lastOrderId = 0;
        answerPaid = false;
    }
}
