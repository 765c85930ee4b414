/*
 * Drives the payment setup screens in a running app. Before each test, the account drawer's fifth
 * row is clicked and a user logs in, which leaves the payment choice screen shown. The tests then
 * pick an option, enter card details, and read the messages and the user's payment type. Whether a
 * payment passes depends on PaymentGateway.setApproving, which each test turns on partway through,
 * so the declined path runs first.
 */
package jagy.smartpark;

import static jagy.smartpark.RunningApp.rows;
import static jagy.smartpark.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import billing.PaymentGateway;
import jagy.smartpark.LoginClasses.CreditCardFragment;
import jagy.smartpark.LoginClasses.PaymentChoiceFragment;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Setting up payment: the payment choice, Android Pay and the card screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own RunningApp.
     */
    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * The fifth drawer row leads to the login; once logged in, the payment choice must be on
     * screen.
     */
    @Before
    public void logIn() {
        app.click(rows((RecyclerView) app.activity.findViewById(R.id.account_drawer)).get(4));
        app.logIn("09012345678");
        assertTrue(app.shown() instanceof PaymentChoiceFragment);
    }

    /**
     * Runs app.idle after checking the option, so the choice has taken effect before the test
     * looks at the screen.
     */
    private void choose(int option) {
        ((RadioButton) app.shown().getView().findViewById(option)).setChecked(true);
        app.idle();
    }

    /** Types a card on the card screen and registers it; gives the message shown. */
    private String enterCard(String number, String expiry, String cvc) {
        View card = app.shown().getView();
        ((EditText) card.findViewById(R.id.credit_card_number_entry)).setText(number);
        ((EditText) card.findViewById(R.id.credit_card_date_entry)).setText(expiry);
        ((EditText) card.findViewById(R.id.credit_card_cvc_entry)).setText(cvc);
        app.click(card.findViewById(R.id.credit_card_register_button));
        return text(card, R.id.credit_card_message_text);
    }

    @Test
    public void androidPayIsDeclinedUnlessTheBillingServiceApproves() {
        choose(R.id.button_android_pay_payment);
        // Without approval, choosing Android Pay closes the choice screen, shows the declined
        // message and sets payment type 400.
        assertNull(app.shown());
        assertEquals(app.activity.getString(R.string.android_pay_declined), app.lastMessage());
        assertEquals(400, app.activity.user.paymentType);

        PaymentGateway.setApproving(true);
        // The choice screen is reopened so the option can be chosen again, this time with approval
        // on.
        app.activity.handlePaymentChoice(null);
        app.idle();
        choose(R.id.button_android_pay_payment);
        assertEquals(app.activity.getString(R.string.android_pay_approved), app.lastMessage());
        assertEquals(402, app.activity.user.paymentType);

        app.activity.handlePaymentChoice(null);
        app.idle();
        // On reopening, the Android Pay button is drawn with the light blue frame background.
        assertEquals(R.drawable.frame_background_lightblue_xml,
                shadowOf(app.shown().getView().findViewById(R.id.button_android_pay_payment).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theCardScreenGroupsChecksAndKeepsAnApprovedCard() {
        choose(R.id.button_cc_payment);
        assertTrue(app.shown() instanceof CreditCardFragment);
        // The last two digits of next year keep the expiry in the future whatever year the test
        // runs.
        String nextYear = String.valueOf(DateTime.now().getYear() + 1).substring(2);

        // Ten digits fail the number check. The next three fail on an expiry already past, on
        // month 13, and on a two-digit CVC. With every field valid, the gateway is still declining
        // and gives misc_error.
        assertEquals(app.activity.getString(R.string.cc_number_error), enterCard("4242424242", "12" + nextYear, "123"));
        assertEquals(app.activity.getString(R.string.date_error), enterCard("4242424242424242", "0120", "123"));
        assertEquals(app.activity.getString(R.string.date_error), enterCard("4242424242424242", "13" + nextYear, "123"));
        assertEquals(app.activity.getString(R.string.cvc_error), enterCard("4242424242424242", "12" + nextYear, "12"));
        assertEquals(app.activity.getString(R.string.misc_error), enterCard("4242424242424242", "12" + nextYear, "123"));
        // After a register attempt, the entries show the number in groups of four and the expiry
        // as MM/YY.
        assertEquals("4242 4242 4242 4242", text(app.shown().getView(), R.id.credit_card_number_entry));
        assertEquals("12/" + nextYear, text(app.shown().getView(), R.id.credit_card_date_entry));

        PaymentGateway.setApproving(true);
        enterCard("4242424242424242", "12" + nextYear, "123");
        // An approved card closes the screen.
        assertNull(app.shown());

        app.activity.showCreditCardFragment(null);
        app.idle();
        // Reopened, the screen keeps the card only as hints: the number masked except its last
        // four digits, and the expiry.
        assertEquals("**** **** **** 4242", ((EditText) app.shown().getView().findViewById(R.id.credit_card_number_entry)).getHint().toString());
        assertEquals("12/" + nextYear, ((EditText) app.shown().getView().findViewById(R.id.credit_card_date_entry)).getHint().toString());
        app.click(app.shown().getView().findViewById(R.id.credit_card_cancel_button));
        assertNull(app.shown());
    }
}
