/*
 * Offers a choice between card payment and Android Pay, marks the current choice, and hands the
 * selection to MainActivity. onCreate reads the current payment id and an optional booking from
 * the arguments. onCreateView registers this fragment as the check listener of both radio buttons.
 * When a button becomes checked, onCheckedChanged pops this fragment, records the matching payment
 * id and opens the next step with the booking.
 */
package jagy.smartpark.LoginClasses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import jagy.smartpark.BookingClasses.SmartParkBooking;
import jagy.smartpark.MainActivity;
import jagy.smartpark.R;

public class PaymentChoiceFragment extends Fragment implements CompoundButton.OnCheckedChangeListener
{
    /**
     * 400 when no arguments are given; the code pairs 401 with the card button and 402 with the
     * Android Pay button. With arguments that lack "payment_id", getInt yields 0, which highlights
     * neither button.
     */
    private int paymentId = 400;
    private SmartParkBooking booking;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch(buttonView.getId())
        {
            case R.id.button_cc_payment:
            // Unchecking events are ignored, so only the button that becomes checked acts. The pop
            // is requested before the choice is recorded and the card entry screen is shown.
            if (isChecked)
            {
                getActivity().getSupportFragmentManager().popBackStack();
                ((MainActivity)getActivity()).setPaymentChoice(401);
                ((MainActivity)getActivity()).showCreditCardFragment(booking);
            }
            break;

            case R.id.button_android_pay_payment:
            if (isChecked)
            {
                getActivity().getSupportFragmentManager().popBackStack();
                ((MainActivity)getActivity()).setPaymentChoice(402);
                ((MainActivity)getActivity()).handleAndroidPay(booking);
            }
            break;

            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            Bundle args = getArguments();
            paymentId = args.getInt("payment_id");

            if (args.containsKey("this_booking"))
            {
                booking = args.getParcelable("this_booking");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.payment_choice_fragment, container, false);

        RadioButton cc = root.findViewById(R.id.button_cc_payment);
        cc.setOnCheckedChangeListener(this);

        RadioButton android_pay = root.findViewById(R.id.button_android_pay_payment);
        android_pay.setOnCheckedChangeListener(this);

        // Only the background marks the stored choice and the checked state is left alone, so no
        // listener callback fires here.
        switch(paymentId)
        {
            case 401:
            cc.setBackgroundResource(R.drawable.frame_background_lightblue_xml);
            break;

            case 402:
            android_pay.setBackgroundResource(R.drawable.frame_background_lightblue_xml);
            android_pay.requestFocus();
            break;

            default:
        }

        Button cancel = root.findViewById(R.id.payment_choice_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
}
