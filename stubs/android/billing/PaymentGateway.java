package billing;

/**
 * Stand-in for the billing service that card and Android Pay payments are asked through, which
 * is not rebuilt here. It declines every payment; only a test's own call to setApproving(true)
 * makes it approve.
 */
public final class PaymentGateway {

    private static boolean approving = false;

    private PaymentGateway() {
    }

    public static void setApproving(boolean approve) {
        approving = approve;
    }

    public static boolean requestPayment(String method) {
        return approving;
    }
}
