/*
 * Fills rows of a list from an ArrayList of Actors entries. getView inflates a row only when no
 * recycled view is given and caches its child views in an ActorViewHolder stored as the view's
 * tag. Every call then loads the entry's logo and banner with Glide and writes its name and
 * description. The list passed to the constructor is shared with the ArrayAdapter superclass,
 * which uses it for the count, and this class indexes into it by position.
 */
package melrarex.privacyprotector.microphoneblocker.utility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import melrarex.privacyprotector.microphoneblocker.R;

/**
 * Binds each Actors entry to a row; the constructor sets items, and inflater and layoutId must
 * both be set before the first getView call.
 */
public class ActorAdapter extends ArrayAdapter<Actors> {
    public ArrayList<Actors> items;
    public LayoutInflater inflater;
    public int layoutId;
    /**
     * The holder field only ever holds the one from the latest getView call; it is reassigned on
     * every call and not kept per row.
     */
    public ActorViewHolder viewHolder;

    public static class ActorViewHolder {
        public ImageView appLogo, banner, installButton;
        public TextView appName, appDescription;
    }

    protected ActorAdapter(Context context, ArrayList<Actors> items) {
        // The resource id 0 given to the superclass is never used for inflating, because getView
        // is overridden and inflates layoutId itself.
        super(context, 0, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows inflate the layout and look up child views. Recycled rows reuse the holder
        // stored in their tag, so every bind must overwrite what the previous item left in those
        // views.
        if (convertView == null) {
            viewHolder = new ActorViewHolder();
            // With a null root, layout params in the row layout's root element are not applied by
            // the inflater.
            convertView = inflater.inflate(layoutId, null);

            viewHolder.appLogo = convertView.findViewById(R.id.applogo);
            viewHolder.banner  = convertView.findViewById(R.id.banner);
            viewHolder.installButton = convertView.findViewById(R.id.installbtn);
            viewHolder.appName = convertView.findViewById(R.id.appname1);
            viewHolder.appDescription = convertView.findViewById(R.id.appdescription);

            convertView.setTag(viewHolder);
        }
        else viewHolder = (ActorViewHolder)convertView.getTag();

        // Both images are requested on every bind, including for recycled rows, so a reused row
        // always gets the current item's images.
        Glide.with(getContext())
                .load(items.get(position).getImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(viewHolder.appLogo);

        // DiskCacheStrategy.ALL keeps both the downloaded source and the center-cropped result on
        // disk, so scrolling back to a row reloads it from cache.
        Glide.with(getContext())
                .load(items.get(position).getBannerimage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(viewHolder.banner);
        // Both texts are set on every bind, so a recycled row never keeps the previous entry's
        // name or description.
        viewHolder.appName.setText(items.get(position).getName());

        viewHolder.appDescription.setText(items.get(position).getdescription());
        return convertView;
    }

}
