/*
 * Lets the user enter a phone number. When it has the expected length, the number is stored on
 * MainActivity and the activity is asked to send an SMS code. onCreate reads a navigation id from
 * the arguments. onCreateView attaches a formatting watcher and routes both the editor action and
 * the done button to submitLogin, which passes that id on to sendSmsCode. The cancel button pops
 * this fragment.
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
import jagy.smartpark.util.TextFormatWatcher;

public class LoginFragment extends Fragment
{
    private TextView messageText;
    /**
     * -1 when the fragment has no arguments. With arguments but no "navigation_id" key,
     * Bundle.getInt gives 0.
     */
    private int navigationId;

    private void submitLogin(String buffer)
    {
        // The length check runs on the trimmed text with its spaces still present, so the 13
        // counts any spaces the watcher inserted. Spaces are removed only after the check passes,
        // and the result is stored on the activity before sendSmsCode is called.
        if (buffer.length() == 13)
        {
            buffer = buffer.replace(" ", "");
            ((MainActivity)getActivity()).unverifiedPhone = buffer;
            ((MainActivity)getActivity()).sendSmsCode(navigationId);
        }

        else if (messageText != null)
        {
            // The error text and colour come from the application context. The null check covers
            // calls made before onCreateView has set messageText.
            messageText.setText(SmartPark.getAppContext().getString(R.string.login_error));
            messageText.setTextColor(ContextCompat.getColor(SmartPark.getAppContext(), R.color.colorMeterRed));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        navigationId = -1;

        if (getArguments() != null)
        {
            Bundle args = getArguments();
            navigationId = args.getInt("navigation_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View phoneView = inflater.inflate(R.layout.login_entry, container, false);
        final EditText input = phoneView.findViewById(R.id.login_input);
        input.addTextChangedListener(new TextFormatWatcher(0));
        TextView.OnEditorActionListener action_listener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                String buffer = input.getText().toString().trim();
                // A NumberFormatException from submitLogin is ignored. False is returned either
                // way, so the editor action is not consumed.
                try
                {
                    submitLogin(buffer);
                }

                catch (NumberFormatException exception)
                {
                }

                return false;
            }
        };

        input.setOnEditorActionListener(action_listener);

        Button cancel = phoneView.findViewById(R.id.login_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
                // The keyboard is hidden with the input's window token after the pop is requested.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        Button done = phoneView.findViewById(R.id.login_done);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitLogin(input.getText().toString().trim());
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        messageText = phoneView.findViewById(R.id.login_message);

        return phoneView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
}
