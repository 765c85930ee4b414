/*
 * Takes a five-character SMS code and passes it with the navigation id to
 * MainActivity.activatePhone, or shows an error otherwise. onCreate reads the navigation id from
 * the arguments. onCreateView wires the editor action to submitCode and adds a cancel button and a
 * resend button, which returns to phone entry with the same navigation id. showError is public, so
 * the red error text can also be set from outside this fragment.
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

import jagy.smartpark.MainActivity;
import jagy.smartpark.R;
import jagy.smartpark.SmartPark;

public class VerificationFragment extends Fragment
{
    public TextView messageText;
    private int navigationId;

    private void submitCode(String buffer)
    {
        // Only the trimmed length is checked: "12345" is passed on, while "1234" shows the error.
        if(buffer.length() == 5)
        {
            ((MainActivity)getActivity()).activatePhone(buffer, navigationId);
        }

        else
        {
            showError();
        }
    }

    public void showError()
    {
        // messageText is null until onCreateView runs, so a call made before that does nothing.
        if (messageText != null)
        {
            messageText.setText(SmartPark.getAppContext().getString(R.string.incorrect_verification_code));
            messageText.setTextColor(ContextCompat.getColor(SmartPark.getAppContext(), R.color.colorMeterRed));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        navigationId = -1;

        Bundle args = getArguments();
        // Arguments are required here. Without a "navigation_id" key the id becomes 0, not -1.
        navigationId = args.getInt("navigation_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View codeView = inflater.inflate(R.layout.verification_entry, container, false);
        final EditText input = (EditText)codeView.findViewById(R.id.verification_input);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                String buffer = input.getText().toString().trim();

                try
                {
                    submitCode(buffer);
                }

                catch (NumberFormatException exception)
                {
                }

                return false;
            }
        });

        Button cancel = codeView.findViewById(R.id.verification_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        Button resendSMS = codeView.findViewById(R.id.resend_SMS_button);
        resendSMS.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // This fragment is popped and a login fragment is shown with the same navigation
                // id, so the phone number is entered again.
                getActivity().getSupportFragmentManager().popBackStack();
                ((MainActivity)getActivity()).showLoginFragment(navigationId);
            }
        });


        messageText = codeView.findViewById(R.id.verification_message);

        return codeView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
}
