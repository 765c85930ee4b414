/*
 * Fills identical list rows from one of two sources. The first source is parking locations, given
 * to the two-argument constructor with mode 0. The second is item locations plus a logo map, given
 * with the caller's mode, usually 1 or 2. getItemCount and bindViewHolder both switch on mode. For
 * mode 0 they fall through to the item list when no parking list was given. Each bind stores the
 * shown location in the holder and installs a click listener. When the row is tapped, that
 * listener reads mode and the stored location.
 */
package jagy.smartpark;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jagy.smartpark.ParkingClasses.ItemLocation;
import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.PetrolLocation;

import java.util.ArrayList;
import java.util.Map;

public class ParkingListAdapter extends RecyclerView.Adapter {

    /**
     * Only the two-argument constructor sets this list; it stays null otherwise.
     */
    private ArrayList<ParkingLocation> parkingLocations;
    /**
     * Only the four-argument constructor sets this list, together with bitmaps.
     */
    private ArrayList<? extends ItemLocation> items;
    /**
     * Logos keyed by each item's operatorIcon and looked up when an item row is bound.
     */
    private Map<String, Bitmap> bitmaps;
    private final ParkingListFragment.OnListFragmentInteractionListener listener;
    /**
     * Each adapter keeps its own mode, which its click handlers also read.
     */
    private int mode;

    public ParkingListAdapter(int operationMode, Map<String, Bitmap> bitmaps,
                              ArrayList<? extends ItemLocation> locations, final ParkingListFragment.OnListFragmentInteractionListener listener) {
        this.items = locations;
        mode = operationMode;
        this.bitmaps = bitmaps;
        this.listener = listener;
    }

    /**
     * items and bitmaps stay null here, so the item branch in bindViewHolder is skipped.
     */
    public ParkingListAdapter(ArrayList<ParkingLocation> locations, final ParkingListFragment.OnListFragmentInteractionListener listener) {
        this.parkingLocations = locations;
        mode = 0;
        this.listener = listener;
    }

    public class ParkingViewHolder extends RecyclerView.ViewHolder {

        public final View rowView;
        public final ImageView availabilityIndicator;
        public final ImageView logoView;
        public final TextView nameText;
        public final TextView distanceText;
        public final TextView costText;
        public final TextView capacityText;
        public final FrameLayout capacityHolder;
        /**
         * Both location fields are filled during binding so that the click listener reports
         * whatever the row last showed.
         */
        public ParkingLocation parkingItem;
        public ItemLocation item;

        public ParkingViewHolder(View view) {
            super(view);
            rowView = view;
            availabilityIndicator = (ImageView) view.findViewById(R.id.list_availability_indicator);
            logoView = (ImageView) view.findViewById(R.id.logo);
            costText = (TextView) view.findViewById(R.id.cost);
            distanceText = (TextView) view.findViewById(R.id.dist);
            nameText = (TextView) view.findViewById(R.id.name);
            capacityText = (TextView) view.findViewById(R.id.capacity);
            capacityHolder = (FrameLayout) view.findViewById(R.id.capacity_holder);
        }

    }

    public ParkingViewHolder createParkingViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_parking_row, parent, false);
        return new ParkingViewHolder(view);
    }

    public void bindViewHolder(final ParkingViewHolder holder, int position) {
        switch(mode) {
            case 0:
                if(parkingLocations != null) {
                    holder.parkingItem = parkingLocations.get(position);

                    holder.costText.setText(parkingLocations.get(position).getFareLabel());
                    // rank is truncated to an int and shown in metres, so 123.7 appears as "123m".
                    holder.distanceText.setText(String.format("%dm", (int) parkingLocations.get(position).rank));
                    holder.nameText.setText(SmartPark.nullToEmpty(parkingLocations.get(position).name));
                    holder.capacityText.setText(String.format("%d", parkingLocations.get(position).capacity));

                    // Each availability status selects its own indicator colour.
                    switch (holder.parkingItem.currentStatus()) {
                        case Full:
                            holder.availabilityIndicator.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.colorFullParking));
                            break;
                        case Available:
                            holder.availabilityIndicator.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.colorAvailableParking));
                            break;
                        case Limited:
                            holder.availabilityIndicator.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.colorLimitedParking));
                            break;
                        case Unknown:
                            holder.availabilityIndicator.setColorFilter(ContextCompat.getColor(SmartPark.getAppContext(), R.color.colorUnknownParking));
                            break;
                    }
                }
                // no break: item locations are bound as well when present
            case 1:
            case 2:
                if(items != null) {
                    holder.item = items.get(position);
                    holder.costText.setText("");

                    Bitmap bitmap = bitmaps.get(items.get(position).operatorIcon);

                    if(bitmap != null) {
                        // The longer side is scaled to 200 pixels and the aspect ratio is kept.
                        // For example, a bitmap 100 wide and 50 high gives size 50, a new width of
                        // 50·200/50 = 200 and a new height of 50·200/100 = 100.
                        int size = Math.min(bitmap.getHeight(), bitmap.getWidth());
                        holder.logoView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, size * 200 / bitmap.getHeight(), size * 200 / bitmap.getWidth(), false));
                    } else {
                        // Clearing the logo keeps a recycled row from showing the previous item's
                        // logo.
                        holder.logoView.setImageDrawable(null);
                    }

                    // The distance is shown in kilometres with two decimals in the default locale,
                    // so 1.234 becomes "1.23km".
                    holder.distanceText.setText(String.format("%.2fkm", items.get(position).distance));
                    // Item rows have no capacity or availability, so those views are hidden.
                    holder.capacityHolder.setVisibility(View.GONE);
                    holder.availabilityIndicator.setVisibility(View.GONE);
                    holder.capacityText.setVisibility(View.GONE);

                    if(mode == 2) {
                        holder.nameText.setText(SmartPark.nullToEmpty(items.get(position).name));

                        // The exact-class check means a subclass of PetrolLocation does not match.
                        // When gasPrice is non-zero, the petrol title replaces the name with the
                        // price truncated to an int.
                        if(holder.item.getClass().equals(PetrolLocation.class) && ((PetrolLocation)holder.item).gasPrice != 0)
                            holder.nameText.setText(String.format(SmartPark.getAppContext().getString(R.string.regular_petrol_price_title), (int) ((PetrolLocation)holder.item).gasPrice));
                    } else {
                        holder.nameText.setText(SmartPark.nullToEmpty(items.get(position).name));
                    }
                }
                break;
        }

        // A new listener is installed on every bind. It reads mode and the holder's location when
        // the row is tapped, not when it is bound.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(mode) {
                    case 0:
                        if (listener != null) {
                            listener.onParkingLocationSelected(holder.parkingItem);
                        }
                        break;
                    case 1:
                    case 2:
                        listener.onItemLocationSelected(holder.item, mode);
                        break;

                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createParkingViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        int elementCount = 0;

        // In mode 0 without a parking list, control falls through to count the item list instead.
        switch(mode) {
            case 0:
                if(parkingLocations != null) {
                    elementCount = parkingLocations.size();
                    break;
                }
            case 1:
            case 2:
                if(items != null)
                    elementCount = items.size();
                break;
        }

        return elementCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ParkingViewHolder) holder, position);
    }

}
