/*
 * Builds the detail screen for one parking, restaurant or petrol location in a RecyclerView.
 * createDetailViewHolder inflates one of four layouts chosen by view type: 200 is a title/content
 * row, 201 a section header, 202 a header with an action button and 203 a picture strip.
 * bindViewHolder then fills that layout from the location's fields. Parking locations get 15 rows,
 * while restaurants and petrol stations get 6. The share and error-report buttons forward the
 * parking location to the details listener with action codes 1 and 2. context is captured when a
 * holder is created, and getRowTitle reads it, so titles can only be built after at least one
 * holder exists.
 */
package jagy.smartpark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.PetrolLocation;
import jagy.smartpark.ParkingClasses.RestaurantLocation;
import jagy.smartpark.ParkingClasses.SmartParkLocation;

/**
 * Shows one location as a fixed list of rows whose meaning depends on locationType (0 parking, 1
 * restaurant, 2 petrol, 3 SmartPark parking, set by the constructors). getItemViewType, getItemCount, getRowTitle,
 * getRowContent and getHeaderText all switch on the same position numbers, so a row that is added
 * or moved must be changed in every one of them.
 */
public class ParkingDetailsAdapter extends RecyclerView.Adapter {

    /**
     * Only the parking constructor sets this field, and the other two location fields stay null.
     * Each content lookup must therefore read the field that matches locationType.
     */
    private ParkingLocation parkingLocation;
    private int locationType;
    private RestaurantLocation restaurantLocation;
    private PetrolLocation petrolLocation;
    /**
     * Set to null in onDetachedFromRecyclerView.
     */
    private DetailsFragment.OnDetailsFragmentInteractionListener listener;
    /**
     * Taken from the parent view in createDetailViewHolder. It stays null until the first holder
     * is created.
     */
    private Context context;

    public ParkingDetailsAdapter(ParkingLocation parkingLocation, DetailsFragment.OnDetailsFragmentInteractionListener listener) {
        this.parkingLocation = parkingLocation;
        // A SmartParkLocation is still stored as a ParkingLocation but gets type 3. Type 3 swaps
        // the error-report row at position 5 for the picture strip.
        locationType = parkingLocation instanceof SmartParkLocation ? 3 : 0;
        this.listener = listener;
    }

    public ParkingDetailsAdapter(RestaurantLocation restaurantLocation, DetailsFragment.OnDetailsFragmentInteractionListener listener) {
        this.restaurantLocation = restaurantLocation;
        locationType = 1;
        this.listener = listener;
    }

    public ParkingDetailsAdapter(PetrolLocation petrolLocation, DetailsFragment.OnDetailsFragmentInteractionListener listener) {
        this.petrolLocation = petrolLocation;
        locationType = 2;
        this.listener = listener;
    }

    /**
     * A value of exactly 0.0 gives an empty cell. Any other value is multiplied by 1000 and
     * truncated, so 2.5 with " mm" becomes "2500 mm" and 1.2 with " kg" becomes "1200 kg".
     */
    private String formatMeasure(double val, String unit) {
        if(val == 0.0)
            return "";
        else {
            return String.valueOf((int) (1000 * val)) + unit;
        }
    }

    /**
     * Positions 6 and 10 are the section headers for fares and dimensions. Positions 4 and 5 are
     * the captions of the action rows, and every other position gets an empty string.
     */
    private String getHeaderText(int position) {
        String headerText = "";

        switch (position) {
            case 6:
                headerText = SmartPark.getAppContext().getString(R.string.fares);
                break;
            case 10:
                headerText = SmartPark.getAppContext().getString(R.string.dimensions);
                break;
            case 4:
                headerText = SmartPark.getAppContext().getString(R.string.share_this_parking);
                break;
            case 5:
                headerText = SmartPark.getAppContext().getString(R.string.error_report);
                break;
        }

        return headerText;
    }

    /**
     * Row titles do not depend on the location type, except at position 1. The default case only
     * applies to a locationType outside 0–3, which none of the constructors set.
     */
    private String getRowTitle(int position) {
        String title = "";

        switch (position) {
            case 0:
                title = context.getString(R.string.name);
                break;
            case 1:
                switch(locationType) {
                    case 0:
                    case 3:
                        title = context.getString(R.string.capacity);
                        break;
                    case 1:
                    case 2:
                        title = context.getString(R.string.telephone);
                        break;
                    default:
                        title = context.getString(R.string.address);
                        break;
                }
                break;
            case 2:
                title = context.getString(R.string.address);
                break;
            case 3:
                title = context.getString(R.string.map_code);
                break;
            case 4:
                title = context.getString(R.string.timings);
                break;
            case 5:
                title = context.getString(R.string.website_link);
                break;
            case 7:
                title = context.getString(R.string.fare);
                break;
            case 8:
                title = context.getString(R.string.max_fare);
                break;
            case 9:
                title = context.getString(R.string.car_type);
                break;
            case 11:
                title = context.getString(R.string.length);
                break;
            case 12:
                title = context.getString(R.string.breadth);
                break;
            case 13:
                title = context.getString(R.string.height);
                break;
            case 14:
                title = context.getString(R.string.weight);
                break;
        }

        return title;
    }

    /**
     * Positions 7–14 read parkingLocation directly. They are only reached for types 0 and 3,
     * because getItemCount returns 6 for the other types. Positions 4 and 5 give an empty string
     * for parking types, whose rows at those positions are not content rows.
     */
    private String getRowContent(int position) {
        String value = "";

        switch (position) {
            case 0:
                switch (locationType) {
                    case 0:
                    case 3:
                        value = SmartPark.nullToEmpty(parkingLocation.name);
                        break;
                    case 1:
                        value = SmartPark.nullToEmpty(restaurantLocation.name);
                        break;
                    case 2:
                        value = SmartPark.nullToEmpty(petrolLocation.name);
                        break;
                }
                break;
            case 1:
                switch (locationType) {
                    case 0:
                    case 3:
                        value = String.valueOf(parkingLocation.capacity);
                        break;
                    case 1:
                        value = SmartPark.nullToEmpty(restaurantLocation.telephone);
                        break;
                    case 2:
                        value = SmartPark.nullToEmpty(petrolLocation.telephone);
                        break;
                }
                break;
            case 2:
                switch (locationType) {
                    case 0:
                    case 3:
                        value = SmartPark.nullToEmpty(parkingLocation.address);
                        break;
                    case 1:
                        value = SmartPark.nullToEmpty(restaurantLocation.address);
                        break;
                    case 2:
                        value = SmartPark.nullToEmpty(petrolLocation.address);
                        break;
                }
                break;
            case 3:
                switch (locationType) {
                    case 0:
                    case 3:
                        value = SmartPark.nullToEmpty(parkingLocation.mapCode);
                        break;
                    case 1:
                        value = SmartPark.nullToEmpty(restaurantLocation.mapCode);
                        break;
                    case 2:
                        value = SmartPark.nullToEmpty(petrolLocation.mapCode);
                        break;
                }
                break;
            case 4:
                switch (locationType) {
                    case 1:
                        value = restaurantLocation.getTimeRange();
                        break;
                    case 2:
                        value = petrolLocation.getTimeRange();
                        break;
                }
                break;
            case 5:
                switch (locationType) {
                    case 1:
                        value = restaurantLocation.shopUrl;
                        break;
                    case 2:
                        value = petrolLocation.shopUrl;
                        break;
                }
                break;
            case 7:
                value = "";
                // Fares are joined with no separator, so each fare's toString supplies its own
                // line breaks or spacing. An empty list leaves the cell blank.
                for (int i = 0; i < parkingLocation.fares.size(); i++)
                    value += parkingLocation.fares.get(i).toString();
                break;
            case 8:
                value = "";
                for (int i = 0; i < parkingLocation.maxFares.size(); i++)
                    value += parkingLocation.maxFares.get(i).toString();
                break;
            case 9:
                value = "";
                for (int i = 0; i < parkingLocation.sizeLimits.size(); i++)
                    value += getCarTypeText(parkingLocation.sizeLimits.get(i).ordinal()) + "\n";
                break;
            case 11:
                value = formatMeasure(parkingLocation.dimensions.length, " mm");
                break;
            case 12:
                value = formatMeasure(parkingLocation.dimensions.breadth, " mm");
                break;
            case 13:
                value = formatMeasure(parkingLocation.dimensions.height, " mm");
                break;
            case 14:
                value = formatMeasure(parkingLocation.dimensions.weight, " kg");
                break;
        }

        return value;
    }

    /**
     * Ordinals 0, 1 and 2 map to labels, and any other ordinal gives an empty string.
     */
    private String getCarTypeText(int i) {
        String carType = "";

        switch (i) {
            case 0:
                carType = SmartPark.getAppContext().getString(R.string.unknown);
                break;
            case 1:
                carType = SmartPark.getAppContext().getString(R.string.box_ok);
                break;
            case 2:
                carType = SmartPark.getAppContext().getString(R.string.rv_ok);
                break;
        }

        return carType;
    }

    public class DetailViewHolder extends RecyclerView.ViewHolder {
        public final View rowView;
        public TextView titleText;
        public TextView contentText;
        public TextView headerText;
        public ImageButton shareButton;

        public ImageView picture1;
        public ImageView picture2;
        public ImageView picture3;

        /**
         * Only the views used by this view type are looked up, and the rest stay null. A holder
         * must therefore be bound with the same type it was created for, which RecyclerView
         * guarantees through getItemViewType.
         */
        public DetailViewHolder(View view, int viewType) {
            super(view);
            rowView = view;

            switch (viewType) {
                case 200:
                    titleText = (TextView) rowView.findViewById(R.id.detail_row_title);
                    contentText = (TextView) rowView.findViewById(R.id.detail_row_content);
                    break;
                case 201:
                    headerText = (TextView) rowView.findViewById(R.id.detail_header);
                    break;
                case 202:
                    headerText = (TextView) rowView.findViewById(R.id.detail_share_text);
                    shareButton = (ImageButton) rowView.findViewById(R.id.detail_share_button);
                    break;
                case 203:
                    picture1 = (ImageView) rowView.findViewById(R.id.pic1);
                    picture2 = (ImageView) rowView.findViewById(R.id.pic2);
                    picture3 = (ImageView) rowView.findViewById(R.id.pic3);
                    break;
            }
        }
    }

    public DetailViewHolder createDetailViewHolder(ViewGroup parent, int viewType) {
        // Stored for getRowTitle, which calls context.getString during binding.
        context = parent.getContext();
        View view = null;
        int resource = 0;

        // getItemViewType only returns 200–203, so one of these cases always chooses the layout.
        switch (viewType) {
            case 200:
                resource = R.layout.details_row;
                break;
            case 201:
                resource = R.layout.details_header;
                break;
            case 202:
                resource = R.layout.details_share;
                break;
            case 203:
                resource = R.layout.details_images;
                break;
        }

        // attachToRoot is false because RecyclerView adds the row to the list itself.
        view = LayoutInflater.from(context).inflate(resource, parent, false);
        return new DetailViewHolder(view, viewType);
    }

    public void bindViewHolder(final DetailViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case 200:
                // The map-code row resizes its icon to 40×40 pixels, vertically centred on the
                // right with a 4-pixel right margin. The holder does not keep this view, so it is
                // looked up again on every bind.
                if(position == 3) {
                    ImageView mapCodeImage = (ImageView) holder.rowView.findViewById(R.id.map_code_image);
                    FrameLayout.LayoutParams parms=new FrameLayout.LayoutParams(40, 40, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    parms.setMargins(0, 0, 4, 0);
                    mapCodeImage.setLayoutParams(parms);
                }

                holder.titleText.setText(getRowTitle(position));
                holder.contentText.setText(getRowContent(position));

                // Linkify scans the content for phone numbers and makes them tappable. The test
                // passes for every type except 0, so it also runs on the capacity row of type 3.
                if(position == 1 && locationType > 0)
                    Linkify.addLinks(holder.contentText, Linkify.PHONE_NUMBERS);

                break;
            case 201:
                holder.headerText.setText(getHeaderText(position));
                break;
            case 202:
                holder.headerText.setText(getHeaderText(position));

                // Action rows (202) only occur for types 0 and 3, so parkingLocation is set
                // whenever these buttons exist. Position 4 shares the location (action 1) and
                // position 5 reports an error (action 2).
                switch (position) {
                    case 4:
                        holder.shareButton.setImageResource(R.drawable.share_icon);
                        holder.shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listener.onParkingAction(1, parkingLocation);
                            }
                        });
                        break;
                    case 5:
                        holder.shareButton.setImageResource(R.drawable.camera_icon);
                        holder.shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listener.onParkingAction(2, parkingLocation);
                            }
                        });
                        break;
                }
                break;
            case 203:
                // Each picture is made 30% of the screen height tall, and its width keeps the
                // bitmap's aspect ratio. For example, on a 1920-pixel-tall screen an 800×600
                // bitmap gets height 576 and width 1920·30·800/(600·100) = 768.
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager winManager = (WindowManager) SmartPark.getAppContext().getSystemService(Context.WINDOW_SERVICE);

                winManager.getDefaultDisplay().getMetrics(metrics);

                // Only a SmartParkLocation carries pictures. Any picture that is null, or whose
                // bitmap is null, is skipped and keeps its layout defaults.
                if(parkingLocation instanceof SmartParkLocation) {
                    if(((SmartParkLocation) parkingLocation).picture1 != null && ((SmartParkLocation) parkingLocation).picture1.bitmap != null) {
                        holder.picture1.setImageBitmap(((SmartParkLocation) parkingLocation).picture1.bitmap);
                        holder.picture1.getLayoutParams().height = (metrics.heightPixels * 30)/100;
                        holder.picture1.getLayoutParams().width = (metrics.heightPixels * 30 * ((SmartParkLocation) parkingLocation).picture1.bitmap.getWidth()) /
                                (((SmartParkLocation) parkingLocation).picture1.bitmap.getHeight() * 100);
                    }

                    if(((SmartParkLocation) parkingLocation).picture2 != null && ((SmartParkLocation) parkingLocation).picture2.bitmap != null) {
                        holder.picture2.setImageBitmap(((SmartParkLocation) parkingLocation).picture2.bitmap);
                        holder.picture2.getLayoutParams().height = (metrics.heightPixels * 30)/100;
                        holder.picture2.getLayoutParams().width = (metrics.heightPixels * 30 * ((SmartParkLocation) parkingLocation).picture2.bitmap.getWidth()) /
                                (((SmartParkLocation) parkingLocation).picture2.bitmap.getHeight() * 100);
                    }

                    if(((SmartParkLocation) parkingLocation).picture3 != null && ((SmartParkLocation) parkingLocation).picture3.bitmap != null) {
                        holder.picture3.setImageBitmap(((SmartParkLocation) parkingLocation).picture3.bitmap);
                        holder.picture3.getLayoutParams().height = (metrics.heightPixels * 30)/100;
                        holder.picture3.getLayoutParams().width = (metrics.heightPixels * 30 * ((SmartParkLocation) parkingLocation).picture3.bitmap.getWidth()) /
                                (((SmartParkLocation) parkingLocation).picture3.bitmap.getHeight() * 100);
                    }
                }

        }
    }

    /**
     * Every row is type 200 unless listed here. Positions 6 and 10 are headers for all types.
     * Positions 4 and 5 are action rows for type 0, while type 3 has an action row at 4 and
     * pictures at 5.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 200;
        switch (locationType) {
            case 0:
                switch (position) {
                    case 6:
                    case 10:
                        viewType = 201;
                        break;
                    case 4:
                    case 5:
                        viewType = 202;
                        break;
                }
                break;
            case 1:
            case 2:
                switch (position) {
                    case 6:
                    case 10:
                        viewType = 201;
                        break;
                }
                break;
            case 3:
                switch (position) {
                    case 4:
                        viewType = 202;
                        break;
                    case 5:
                        viewType = 203;
                        break;
                    case 6:
                    case 10:
                        viewType = 201;
                        break;

                }
                break;
            default:
                switch (position) {
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                        viewType = 201;
                        break;
                }
                break;
        }

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDetailViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // The starting value of 1 only survives for a locationType outside 0–3.
        int elementCount = 1;
        switch (locationType) {
            case 0:
            case 3:
                elementCount = 15;
                break;
            case 1:
            case 2:
                elementCount = 6;
                break;

        }

        return elementCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DetailViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops the listener reference once the list lets go of this adapter.
        listener = null;
    }
}
