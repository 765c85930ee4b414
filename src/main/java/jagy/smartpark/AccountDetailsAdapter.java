/*
 * Supplies a RecyclerView with seven fixed account rows whose content depends only on position.
 * getItemViewType picks a layout code for each position. onCreateViewHolder inflates the matching
 * layout through createHolder, and onBindViewHolder passes the holder to bindHolder, which fills
 * its text and icon from rowTitle and rowIcon. The listener given to the constructor answers
 * whether the device location is known, supplies the user's phone for the login row and receives
 * row taps, and it is cleared on detach. createHolder also stores the parent's Context, which
 * rowTitle reads, so a holder must be created before any row is bound.
 */
package jagy.smartpark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Fixed seven-row account list. Row 0 is a header (type 100), or a switch row (102) when the
 * device's location is known. Row 1 is the login row (101) and rows 2 to 6 are button rows (103).
 * The codes 100 to 103 must match across getItemViewType, createHolder and AccountViewHolder.
 */
public class AccountDetailsAdapter extends RecyclerView.Adapter {

    /**
     * Set by the constructor and nulled in onDetachedFromRecyclerView. bindHolder's click handler
     * and rowTitle check it for null, but getItemViewType and the row 0 branch of bindHolder call
     * it directly.
     */
    private ParkingMapFragment.AccountDetailsListener listener = null;
    /**
     * Taken from the parent view on every createHolder call. rowTitle uses it for string lookups,
     * so it is null until the first holder has been created.
     */
    private Context context = null;

    public AccountDetailsAdapter(ParkingMapFragment.AccountDetailsListener listener) {
        this.setHasStableIds(true);
        this.listener = listener;
    }

    /**
     * Holds only the child views that its view type uses and leaves the rest null. For example, a
     * type 102 holder has no textView or iconView, so binding code must read only the fields set
     * for that row's type.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public TextView textView;
        public ImageView iconView;
        public Switch switchView;

        public AccountViewHolder(View view, int viewType) {
            super(view);
            rootView = view;

            switch (viewType) {
                case 100:
                    textView = (TextView) rootView.findViewById(R.id.account_details_text);
                    break;
                case 101:
                    textView = (TextView) rootView.findViewById(R.id.account_details_text);
                    iconView = (ImageView) rootView.findViewById(R.id.account_icon_field);
                    break;
                case 102:
                    switchView = (Switch) rootView.findViewById(R.id.account_details_switch);
                    break;
                case 103:
                    textView = (TextView) rootView.findViewById(R.id.account_details_text);
                    iconView = (ImageView) rootView.findViewById(R.id.account_icon_field);
                    break;
            }
        }
    }

    /**
     * Maps a view type code to its row layout and inflates it without attaching it to the parent,
     * as RecyclerView requires. An unknown code leaves resource at 0, and that value is passed to
     * inflate.
     */
    public AccountViewHolder createHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        int resource = 0;
        switch (viewType) {
            case 100:
                resource = R.layout.account_details_header_row;
                break;
            case 101:
                resource = R.layout.account_details_login_row;
                break;
            case 102:
                resource = R.layout.account_details_switch_row;
                break;
            case 103:
                resource = R.layout.account_details_button_row;
                break;
        }

        return new AccountViewHolder(LayoutInflater.from(context).inflate(resource, parent, false), viewType);

    }

    /**
     * Binds by position rather than by view type, so its cases must agree with getItemViewType.
     * Positions 1 to 6 are types 101 and 103, and both of those set textView and iconView.
     * position is final so that the click handler below reports the position the row was bound at.
     */
    public void bindHolder(AccountViewHolder holder, final int position) {
        if (holder.rootView != null) {

            switch (position) {
                case 0:
                    // The switch row exists only when hasDeviceLocation is true, the same test
                    // getItemViewType uses to choose 102, so switchView is non-null here.
                    if (listener.hasDeviceLocation()) {
                        // The handler only writes the switch's checked state to the debug log, and
                        // nothing else in this adapter reacts to the switch.
                        holder.switchView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Log.d("####", String.valueOf(holder.switchView.isChecked()));
                            }
                        });
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Row 1 shows the account text built from the user's phone, and rows 2 to 6
                    // show fixed titles.
                    holder.textView.setText(this.rowTitle(position));
                    // rowIcon gives -1 for row 6, so that row shows its layout's icon.
                    if (rowIcon(position) != -1) {
                        holder.iconView.setImageResource(this.rowIcon(position));
                    } else {
                        holder.iconView.setImageResource(R.drawable.ic_list_black_18dp);
                    }
                    break;
            }

            // Every row reports its position to onAccountRowSelected when tapped. The null check
            // covers taps after detach has cleared the listener.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onAccountRowSelected(position);
                    }
                }
            });
        }
    }
    @Override
    public int getItemViewType(int position) {
        // The default is the header code, which also covers position 0 when the location is not
        // known.
        int number = 100;
        switch (position) {
            case 0:
                // hasDeviceLocation is asked on each call, so row 0 can get a different type and
                // layout whenever RecyclerView asks for it again.
                if (listener.hasDeviceLocation()) {
                    number = 102;
                } else {
                    number = 100;
                }
                break;
            case 1:
                number = 101;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                number = 103;
                break;
        }
        return number;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to the typed factory, passing the same code that getItemViewType returned.
        return this.createHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder makes only AccountViewHolder instances.
        bindHolder((AccountViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        // After this, taps do nothing and rowTitle no longer builds the phone text for row 1.
        listener = null;
    }

    @Override
    public int getItemCount() {
        // The count is fixed, and positions 0 to 6 match the switch cases in getItemViewType,
        // bindHolder, rowTitle and rowIcon.
        return 7;
    }

    /**
     * Returns the label for a row. It is empty for row 0 and for any number outside 1 to 6.
     */
    private String rowTitle(int row) {
        String rowText = "";
        switch (row) {
            case 0: {
                break;
            }
            case 1:
                if (listener != null) {
                    // Formats the account_id resource through the application context, not the
                    // stored context field, with the listener's phone as the format argument.
                    rowText = String.format(SmartPark.getAppContext().getResources().getString(R.string.account_id), (listener.getUserPhone()));
                    break;
                }
                // without a listener, row 1 falls through to the current booking title
            case 2:
                rowText = context.getString(R.string.current_booking);
                break;
            case 3:
                rowText = context.getString(R.string.booking_history);
                break;
            case 4:
                rowText = context.getString(R.string.payment_setup);
                break;
            case 5:
                rowText = context.getString(R.string.delete_account);
                break;
            case 6:
                // This label is a literal rather than a string resource, so it does not change
                // with the locale.
                rowText = "Run required function";
                break;
        }
        return rowText;
    }

    /**
     * Returns a drawable id for rows 1 to 5. Row 0, row 6 and any other number give -1.
     */
    private int rowIcon(int row) {
        // -1 means no icon of its own; bindHolder gives it the layout's icon.
        int icon = -1;
        switch (row) {
            case 1:
                icon = R.drawable.blue_white_round_icon_small;
                break;
            case 2:
                icon = R.drawable.ic_open_in_browser_black_18dp;
                break;
            case 3:
                icon = R.drawable.ic_list_black_18dp;
                break;
            case 4:
                icon = R.drawable.ic_payment_black_18dp;
                break;
            case 5:
                icon = R.drawable.ic_delete_forever_black_18dp;
                break;
        }
        return icon;
    }
}
