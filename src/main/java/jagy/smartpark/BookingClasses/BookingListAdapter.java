/*
 * Binds a list of bookings to recycled rows. onCreateViewHolder inflates a row, and
 * BookingViewHolder looks up its views once. onBindViewHolder casts back to that holder type and
 * fills it from the booking at that position. Tapping a row passes the bound booking to the
 * listener, and the row's status icon is tinted by the booking's status code.
 */
package jagy.smartpark.BookingClasses;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jagy.smartpark.R;
import jagy.smartpark.SmartPark;

import java.util.ArrayList;

/**
 * A {@link RecyclerView.Adapter} that shows bookings as rows with their times,
 * charge, address and a status colour.
 */
public class BookingListAdapter extends RecyclerView.Adapter {

    /**
     * The list rows are drawn from; getItemCount and each bind read it directly.
     */
    private ArrayList<SmartParkBooking> bookings;
    private final BookingListFragment.BookingListListener listener;

    public BookingListAdapter(ArrayList<SmartParkBooking> bookings, BookingListFragment.BookingListListener listener) {
        this.bookings = bookings;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
        return createBookingViewHolder(parent, viewType);
    }

    /**
     * viewType is not used: every row gets the same layout and holder type, which is what lets
     * onBindViewHolder cast without a check.
     */
    public BookingViewHolder createBookingViewHolder(ViewGroup parent,
                                                     int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.booking_list_row, parent, false);
        return new BookingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBookingViewHolder((BookingViewHolder)holder, position);
    }

    /**
     * The booking is stored on the holder before the click listener is set, and the listener reads
     * holder.booking at tap time, so a recycled row reports the booking bound to it last.
     */
    public void bindBookingViewHolder(final BookingViewHolder holder, int position) {
        holder.booking = bookings.get(position);
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBookingSelected(holder.booking);
            }
        });
        // Gives the day of the month, the short weekday and the 24-hour time, e.g. "05 Mon 14:30"
        // in an English locale.
        org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("dd EEE HH:mm");
        holder.startTimeText.setText(bookings.get(position).startDate.toString(formatter));
        holder.endTimeText.setText(bookings.get(position).endDate.toString(formatter));
        // The full double is shown, e.g. 1200.0 as "1200.0"; a null address shows as "null".
        holder.chargeText.setText(String.valueOf(bookings.get(position).charge.amount));
        holder.addressText.setText(String.valueOf(bookings.get(position).parkingAddress));
        // Codes 0 to 5 each pick one colour resource for the icon; any other code sets no filter.
        switch (bookings.get(position).status) {
            case 0:
                holder.statusImage.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.color_booking_unbooked));
                break;
            case 1:
                holder.statusImage.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.color_booking_booked));
                break;
            case 2:
                holder.statusImage.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.color_booking_current));
                break;
            case 3:
                holder.statusImage.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.color_booking_extended));
                break;
            case 4:
                holder.statusImage.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.color_booking_expired));
                break;
            case 5:
                holder.statusImage.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.color_booking_cancelled));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return bookings.size();
    }

    /**
     * Holds one row's views and the booking it currently shows.
     */
    public class BookingViewHolder extends RecyclerView.ViewHolder {
        public final View rowView;
        public final TextView startTimeText;
        public final TextView endTimeText;
        public final TextView addressText;
        public final TextView chargeText;
        public final ImageView statusImage;
        public SmartParkBooking booking;

        public BookingViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            startTimeText = itemView.findViewById(R.id.start_time_text);
            endTimeText = itemView.findViewById(R.id.end_time_text);
            addressText = itemView.findViewById(R.id.parking_location_address);
            chargeText = itemView.findViewById(R.id.charge_in_text);
            statusImage = itemView.findViewById(R.id.status_image);
        }
    }
}
