/*
 * Lists detected threats in a RecyclerView, one row per Items entry. bindThreat fills each row
 * from its Spyware: the app label, threat name and package name, plus the icon and update and
 * install times when the package is installed. The adapter has no constructor, so inflater,
 * packageManager, context and items must be assigned before rows are created or counted. Rows talk
 * back only through DetailsListener. The delete button reports with isUninstall true, while
 * scanNext steps through items in order and reports each with isUninstall false, keeping its place
 * in currentIndex and scanning.
 */
package melrarex.privacyprotector.microphoneblocker.utility.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.Spyware;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class DetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public LayoutInflater inflater;
    public PackageManager packageManager;

    public ArrayList<Items> items;

    /**
     * Index of the item most recently sent by scanNext; reset() puts it back to 0.
     */
    public int currentIndex;
    /**
     * False until scanNext sends its first item; tells scanNext whether to start at 0 or to
     * advance.
     */
    public boolean scanning;

    public Context context;
    public DetailsListener listener;

    /**
     * Holds the views of one adapter_malware_scan row so bindThreat can fill them without looking
     * them up again.
     */
    public class SpywareViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout installArea, packageArea, updateArea;
        public AppCompatImageView icon;
        public TextView titleView, nameView, subtitleView, subtitlePackageView, subtitleUpdateView, subtitleInstallView;
        public Button negButton, posButton;

        public SpywareViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.mIcon);
            titleView = itemView.findViewById(R.id.mTitle);
            nameView = itemView.findViewById(R.id.mName);
            subtitleView = itemView.findViewById(R.id.mSubtitle);
            subtitlePackageView = itemView.findViewById(R.id.mSubtitlePackage);
            subtitleUpdateView = itemView.findViewById(R.id.mSubtitleUpdate);
            subtitleInstallView = itemView.findViewById(R.id.mSubtitleInstall);
            packageArea = itemView.findViewById(R.id.mAreaPackage);
            updateArea = itemView.findViewById(R.id.mAreaUpdate);
            installArea = itemView.findViewById(R.id.mAreaInstall);
            negButton = itemView.findViewById(R.id.mButtonNeg);
            posButton = itemView.findViewById(R.id.mButtonPos);
        }
    }

    public interface DetailsListener {
        /**
         * isUninstall is true when the row's delete button was pressed and false when scanNext
         * requests the item; index is the adapter position.
         */
        void onDetailsAction(String packageName, int index, boolean isUninstall);
    }

    @Override
    public SpywareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_malware_scan, parent, false);
        return new SpywareViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every entry is built with ViewType.Threat, so this is 3 for each row; onCreateViewHolder
        // does not branch on it.
        return items.get(position).viewType.toInt();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Items item = items.get(position);

        // The cast holds because onCreateViewHolder only creates SpywareViewHolder.
        SpywareViewHolder spywareHolder = (SpywareViewHolder) holder;
        // The first row gets 10 dp of top padding and the last row 80 dp of bottom padding, and a
        // single item gets both. Middle rows get zero, which also clears padding left on a
        // recycled view.
        spywareHolder.itemView.setPadding(0, (position == 0 ? Utility.dpToPx(context, 10.0) : 0), 0, (position == getItemCount() - 1 ? Utility.dpToPx(context, 80.0) : 0));
        bindThreat(spywareHolder, item.getSpyware());

        spywareHolder.posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package comes from the item captured at bind time, but the position is read
                // at click time so it matches the row's current place in the list.
                onDetailsClick(item.getSpyware().getPkgName(), holder.getAdapterPosition());
            }
        });
    }

    /**
     * Shows the app label, threat name and package name. The icon and the update and install
     * times are read from the installed package; a package that is not installed shows none.
     */
    public final void bindThreat(SpywareViewHolder holder, Spyware spyware) {
        holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.accentRed));
        holder.titleView.setText(Utility.getAppLabel(context, spyware.getPkgName()));
        holder.nameView.setText(getThreatName(spyware));
        holder.nameView.setVisibility(View.VISIBLE);
        holder.subtitleView.setText(context.getString(R.string.text_threat));
        holder.negButton.setVisibility(View.GONE);
        holder.posButton.setText(context.getString(R.string.main_details_adapter_action_delete));
        holder.subtitlePackageView.setText(spyware.getPkgName());

        // Both lookups throw NameNotFoundException for a package that is not installed. The catch
        // then clears the icon and hides both date areas, so a recycled row shows none of the
        // previous app's values.
        try {
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(spyware.getPkgName()));
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(spyware.getPkgName(), 0);
            holder.subtitleUpdateView.setText(Utility.formatDateTime(context, pkgInfo.lastUpdateTime));
            holder.subtitleInstallView.setText(Utility.formatDateTime(context, pkgInfo.firstInstallTime));
            holder.updateArea.setVisibility(View.VISIBLE);
            holder.installArea.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            holder.icon.setImageDrawable(null);
            holder.updateArea.setVisibility(View.GONE);
            holder.installArea.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the Spyware's malware name, or "Malware" when that name is empty or reading it
     * throws, for example a null name failing on isEmpty.
     */
    public final String getThreatName(Spyware spyware) {
        try {
            String name = spyware.getMalwareName();
            if (!name.isEmpty())
                return name;
        } catch (Exception ignored) {
        }
        return "Malware";
    }

    public void reset() {
        currentIndex = 0;
        scanning = false;
    }

    /**
     * With three items, the first call sends index 0 and the next two send 1 and 2. The fourth
     * call runs past the end, resets and calls itself, which sends index 0 again, so the walk
     * wraps around. With no items it only resets and sends nothing.
     */
    public void scanNext() {
        if (!scanning) {
            // Not scanning yet, lets start now
            scanning = true;
            currentIndex = 0;

            if (items.size() > 0) {
                String packageName = items.get(currentIndex).getSpyware().getPkgName();
                onDetailsRequest(packageName, currentIndex);
                return;
            }
            reset();
            return;
        }

        // We have scanned already, lets check the next level
        currentIndex++;

        // Check for next index
        if (currentIndex < items.size()) {
            final String packageName = items.get(currentIndex).getSpyware().getPkgName();
            onDetailsRequest(packageName, currentIndex);
        } else {
            if (getItemCount() > 0) {
                reset();
                scanNext();
                return;
            }
            reset();
        }
    }

    public final void onDetailsRequest(String packageName, int index) {
        if (listener != null) listener.onDetailsAction(packageName, index, false);
    }

    public void onDetailsClick(String packageName, int index) {
        if (listener != null) listener.onDetailsAction(packageName, index, true);
    }

    /**
     * Pairs one Spyware with the view type its row uses; rows are built through ofThreat.
     */
    public static class Items {
        public enum ViewType {
            /**
             * Threat is the only view type, and its value 3 is what getItemViewType returns.
             */
            Threat(3);

            public final int value;

            ViewType(int value) {
                this.value = value;
            }

            public int toInt() {
                return value;
            }
        }

        public ViewType viewType;
        public Spyware spyware;

        public Items(ViewType viewType, Spyware spyware) {
            this.viewType = viewType;
            this.spyware = spyware;
        }

        public static Items ofThreat(Spyware threat) {
            return new Items(ViewType.Threat, threat);
        }

        public Spyware getSpyware() {
            return spyware;
        }
    }

}
