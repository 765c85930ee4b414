/*
 * Collects a card number, expiry date and CVC, then hands them with an optional booking to the
 * hosting MainActivity's processCardPayment and shows the outcome. onCreate reads the user and
 * booking from the arguments. onCreateView inflates the layout, attaches formatting watchers, and
 * wires both the CVC editor action and the register button to submit, which reads the three
 * fields. The fields and messageText are set only in onCreateView, so submit depends on the view
 * having been created. A result of 0 closes the screen by popping the back stack; codes 1 to 4
 * keep it open with a red error message.
 */
package jagy.smartpark.LoginClasses;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jagy.smartpark.BookingClasses.SmartParkBooking;
import jagy.smartpark.MainActivity;
import jagy.smartpark.R;
import jagy.smartpark.util.TextFormatWatcher;

public class CreditCardFragment extends Fragment
{
    private TextView messageText;
    private EditText numberInput;
    private EditText dateInput;
    private EditText cvcInput;

    /**
     * Read from the "user_info" argument. It stays null when there are no arguments, and then the
     * login label and saved-card hints are not filled in.
     */
    private SmartParkUser user;
    /**
     * Set only when the arguments hold "this_booking"; otherwise null is passed on to
     * processCardPayment.
     */
    private SmartParkBooking booking = null;

    private void submit()
    {
        int month, year;
        int card_result;

        // Spaces are stripped from all three inputs, so any spacing inserted by the formatting
        // watchers never reaches the payment call.
        String cvc = cvcInput.getText().toString().trim().replace(" ", "");
        String number = numberInput.getText().toString().trim().replace(" ", "");
        String date = dateInput.getText().toString().trim().replace(" ", "");

        // Only a five-character date such as "07/25" is processed; any other length returns with
        // no payment call and no message.
        if (date.length() == 5)
        {
            try
            {
                // Strips leading zeros before parsing, so "07/25" becomes "7/25", giving month 7
                // and year 25 + 2000 = 2025. For "00/25" the month part becomes empty, parseInt
                // throws, and the catch below shows the date error.
                date = date.replaceFirst("^0+(?!$)", "");
                month = Integer.parseInt(date.substring(0, date.indexOf("/")));
                year = Integer.parseInt(date.substring(date.indexOf("/") + 1, date.length()));
                year += 2000;

                // The returned code picks the feedback below; codes outside 0 to 4 change nothing
                // on screen.
                card_result = ((MainActivity)getActivity()).processCardPayment(number, month, year, cvc, booking);
                switch(card_result)
                {
                    case 0:
                        // On success this fragment is popped and any earlier error text is
                        // cleared.
                        getActivity().getSupportFragmentManager().popBackStack();
                        messageText.setText("");
                        break;

                    case 1:
                        messageText.setText(getContext().getString(R.string.cc_number_error));
                        messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMeterRed));
                        break;

                    case 2:
                        messageText.setText(getContext().getString(R.string.date_error));
                        messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMeterRed));
                        break;

                    case 3:
                        messageText.setText(getContext().getString(R.string.cvc_error));
                        messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMeterRed));
                        break;

                    case 4:
                        messageText.setText(getContext().getString(R.string.misc_error));
                        messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMeterRed));
                        break;

                        default:
                }
            }

            catch (NumberFormatException exception)
            {
                messageText.setText(getContext().getString(R.string.date_error));
                messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMeterRed));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            Bundle args = getArguments();
            user = args.getParcelable("user_info");

            if (args.containsKey("this_booking"))
            {
                booking = args.getParcelable("this_booking");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.credit_card_entry_fragment, container, false);
        TextView login_id = root.findViewById(R.id.credit_card_login_id);

        if (user != null)
        {
            login_id.setText("Login : " + user.login);
        }

        numberInput = root.findViewById(R.id.credit_card_number_entry);
        // The number and date fields each get a watcher with its own mode argument; the CVC field
        // has none.
        numberInput.addTextChangedListener(new TextFormatWatcher(1));

        dateInput = root.findViewById(R.id.credit_card_date_entry);
        dateInput.addTextChangedListener(new TextFormatWatcher(2));

        cvcInput = root.findViewById(R.id.credit_card_cvc_entry);
        TextView.OnEditorActionListener action_listener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Any editor action on the CVC field submits. Returning false leaves the event
                // unconsumed, so the default IME handling still runs.
                submit();
                return false;

            }
        };

        cvcInput.setOnEditorActionListener(action_listener);

        messageText = root.findViewById(R.id.credit_card_message_text);

        Button cancel = root.findViewById(R.id.credit_card_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button done = root.findViewById(R.id.credit_card_register_button);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
                // The keyboard is hidden after every press, whether submit succeeded or showed an
                // error.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        // A user with a stored card sees the masked last four digits and saved expiry only as
        // hints. The fields themselves stay empty, so submit still needs every value typed in.
        if ((user != null) && user.hasCard)
        {
            numberInput.setHint("**** **** **** " + user.lastFour);
            dateInput.setHint(user.expiry);
            cvcInput.setHint("***");
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
}
