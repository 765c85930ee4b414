/*
 * Shows the user's bookings in a list, with an error view for the empty case. onCreate takes the
 * bookings and the user from the arguments, and onCreateView inflates the layout and makes a swipe
 * ask MainActivity to reload. onComplete builds the list once rootView exists, first from
 * onActivityCreated and again from onRefreshComplete. Row taps go to the host activity, which
 * onAttach requires to implement BookingListListener.
 */
package jagy.smartpark.BookingClasses;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jagy.smartpark.Callback;
import jagy.smartpark.LoginClasses.SmartParkUser;
import jagy.smartpark.MainActivity;
import jagy.smartpark.R;

import java.util.ArrayList;

/**
 * A fragment showing the user's bookings, refreshable by swiping down.
 */
public class BookingListFragment extends Fragment implements Callback {
    private BookingListListener listener;

    /**
     * Starts empty, so with no "booking_list" argument onComplete shows the error view.
     */
    private ArrayList<SmartParkBooking> bookings = new ArrayList<>();
    private SmartParkUser user;
    private RelativeLayout errorView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;

    /**
     * Does nothing until onCreateView has set rootView. Each run sets a new layout manager and,
     * when bookings are present, a new adapter. An empty or null list shows the error view
     * stretched to fill its parent. Otherwise user must be non-null, since user.login is read only
     * when bookings is non-empty, and a null login also shows the error view.
     */
    @Override
    public void onComplete() {
        if (rootView != null) {
            errorView = rootView.findViewById(R.id.error_view);
            TextView errorText = rootView.findViewById(R.id.blank_error);
            errorText.setText(R.string.booking_blank_error);

            RecyclerView list = rootView.findViewById(R.id.list);
            Context context = list.getContext();
            list.setLayoutManager(new LinearLayoutManager(context));

            if (bookings == null || bookings.size() == 0 || user.login == null) {
                errorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                list.setAdapter(new BookingListAdapter(bookings, listener));
            }
        }
    }

    /**
     * Stops the swipe spinner and rebuilds the list; it is ignored before the view exists.
     */
    public void onRefreshComplete() {
        if (refreshLayout != null) {
            ((MainActivity)getActivity()).logDebug("#####  END SWIPE");
            refreshLayout.setRefreshing(false);
            onComplete();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The view exists by now, so this first call fills the list.
        onComplete();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Throws if the host activity does not implement BookingListListener, since row taps are sent
     * there.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BookingListListener) {
            listener = (BookingListListener) context;
        } else {
            throw new RuntimeException(context.toString()
            + " must implement OnBookingListInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            // Both values are read only when the list key is present; otherwise user stays null.
            if (args.containsKey("booking_list")) {
                bookings = args.getParcelableArrayList("booking_list");
                user = args.getParcelable("user_object");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.booking_list_fragment, container, false);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_view);
        // A swipe asks MainActivity to reload the bookings under the "update_booking_list" tag,
        // and the spinner keeps turning until onRefreshComplete runs.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity)getActivity()).logDebug("#####  SWIPED");
                ((MainActivity)getActivity()).loadUserBookings("update_booking_list");
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        // After detach the listener is null, so a list built then would pass a null listener to
        // its adapter.
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface BookingListListener {
        /**
         * Called by BookingListAdapter with the booking of the tapped row.
         */
        void onBookingSelected(SmartParkBooking booking);
    }
}
