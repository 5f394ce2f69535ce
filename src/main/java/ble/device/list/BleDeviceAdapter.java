/*
 * Shows Bluetooth LE devices in a RecyclerView, one row per entry in a list the adapter reads
 * live. Binding fills each row's name and address and sets a click handler that passes the row
 * position to an optional listener.
 */
package ble.device.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallerex.R;
import com.vallerex.bean.BleDeviceBean;
import com.vallerex.listener.ItemClickListener;

import java.util.List;

public class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.BleDeviceViewHolder> {

    /**
     * The list is held by reference, so the count and bindings always reflect its current
     * contents.
     */
    public final List<BleDeviceBean> devices;
    /**
     * This is optional; while it is null, clicks are ignored.
     */
    public ItemClickListener itemClickListener;

    public BleDeviceAdapter(List<BleDeviceBean> devices) {
        this.devices = devices;
    }

    @Override
    public BleDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ble_device, parent, false);
        return new BleDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BleDeviceViewHolder holder, int position) {
        BleDeviceBean device = devices.get(position);
        holder.addressText.setText(device.getAddress());
        holder.nameText.setText(device.getName());
        // The lambda captures the position at bind time, so the listener receives that value until
        // the row is bound again.
        holder.layout.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onClickItem(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Caches the row's views, so findViewById runs once per holder rather than on every bind.
     */
    public static class BleDeviceViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public TextView nameText;
        public TextView addressText;

        public BleDeviceViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ll_layout);
            nameText = itemView.findViewById(R.id.tv_ble_name);
            addressText = itemView.findViewById(R.id.tv_ble_address);
        }
    }
}
