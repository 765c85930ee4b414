/*
 * Walks the SMS login from the account drawer: phone entry on LoginFragment, a five-digit code
 * checked on VerificationFragment, then the page the tapped row asked for. The code is read from
 * the rule's server, so a wrong code can be made by picking one that surely differs. Login is
 * expected to persist across app.restart(), and deleting the account is expected to clear it the
 * same way.
 */
package jagy.smartpark;

import static jagy.smartpark.RunningApp.rows;
import static jagy.smartpark.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import jagy.smartpark.BookingClasses.BookingListFragment;
import jagy.smartpark.LoginClasses.LoginFragment;
import jagy.smartpark.LoginClasses.PaymentChoiceFragment;
import jagy.smartpark.LoginClasses.VerificationFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Logging in by SMS code, and the account drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String PHONE = "09012345678";
    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Rows of the account drawer: row 1 shows the account id and rows 2 to 5 open the account
     * pages.
     */
    private List<View> accountRows() {
        return rows((RecyclerView) app.activity.findViewById(R.id.account_drawer));
    }

    @Test
    public void aTextedCodeLogsInAndGoesOnWhereTheLoginWasAskedFor() {
        // Tapping row 3 while logged out asks for a login before its page.
        app.click(accountRows().get(3));
        assertTrue(app.shown() instanceof LoginFragment);
        EditText phone = app.shown().getView().findViewById(R.id.login_input);
        phone.setText(PHONE);
        // Typed digits are regrouped with spaces as 3, 4 and 4.
        assertEquals("090 1234 5678", phone.getText().toString());

        app.click(app.shown().getView().findViewById(R.id.login_done));
        assertTrue(app.shown() instanceof VerificationFragment);
        String code = app.server.codeFor(PHONE);
        assertTrue(code.matches("[0-9]{5}"));

        // Picks whichever of two codes is not the real one, so this attempt always fails.
        app.enterCode(code.equals("11111") ? "22222" : "11111");
        assertEquals(app.activity.getString(R.string.incorrect_verification_code),
                text(app.shown().getView(), R.id.verification_message));
        assertNull(app.activity.user);

        app.enterCode(code);
        assertEquals(PHONE, app.activity.user.login);
        // After login the flow goes on to row 3's booking list instead of closing.
        assertTrue(app.shown() instanceof BookingListFragment);
        assertEquals(String.format(app.activity.getString(R.string.account_id), PHONE), text(accountRows().get(1), R.id.account_details_text));

        // Login survives a restart.
        app.restart();
        assertEquals(PHONE, app.activity.user.login);
    }

    @Test
    public void aWrongPhoneResendAndCancel() {
        app.click(accountRows().get(1));
        // Seven digits is too short, so the login page stays and shows its error message.
        app.enterPhone("0901234");
        assertEquals(app.activity.getString(R.string.login_error), text(app.shown().getView(), R.id.login_message));

        app.enterPhone(PHONE);
        // Resending the SMS goes back to the phone page, so the phone is entered again before
        // cancelling.
        app.click(app.shown().getView().findViewById(R.id.resend_SMS_button));
        assertTrue(app.shown() instanceof LoginFragment);

        app.enterPhone(PHONE);
        app.click(app.shown().getView().findViewById(R.id.verification_cancel));
        // Cancelling verification closes the whole login flow.
        assertNull(app.shown());

        RecyclerView options = (RecyclerView) app.activity.getSupportFragmentManager().findFragmentById(R.id.options_drawer).getView();
        // The options drawer's first row also opens login, through its register button.
        app.click(rows(options).get(0).findViewById(R.id.register_button));
        assertTrue(app.shown() instanceof LoginFragment);
        app.click(app.shown().getView().findViewById(R.id.login_cancel));
        assertNull(app.shown());
    }

    @Test
    public void accountRowsShowBookingsPaymentAndDeleteTheAccount() {
        app.click(accountRows().get(2));
        app.logIn(PHONE);
        // With no booking, row 2 only reports by message and pushes nothing.
        assertNull(app.shown());
        assertEquals(app.activity.getString(R.string.no_current_booking), app.lastMessage());

        app.click(accountRows().get(3));
        assertTrue(app.shown() instanceof BookingListFragment);
        // Back pops each pushed page before the next row is tapped, and idling lets the pop
        // finish.
        app.activity.onBackPressed();
        app.idle();

        app.click(accountRows().get(4));
        assertTrue(app.shown() instanceof PaymentChoiceFragment);
        app.activity.onBackPressed();
        app.idle();

        // Row 5 deletes the account and logs out at once; the id row then formats an empty id.
        app.click(accountRows().get(5));
        assertNull(app.activity.user);
        assertEquals(app.activity.getString(R.string.account_deleted), app.lastMessage());
        assertEquals(String.format(app.activity.getString(R.string.account_id), ""), text(accountRows().get(1), R.id.account_details_text));
        app.restart();
        assertNull(app.activity.user);
        assertNotNull(app.activity.getSupportActionBar());
    }
}
