/*
 * Supplies an AdapterView with command rows. Each row is a card with a numbered left label, right
 * text and a progress bar, all taken from the status stored on the command. Rows are recycled
 * through a ViewHolder kept in the view tag. A DummyCommand entry keeps its slot in the list but
 * hides its card.
 */
package com.dortarix.staging.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dortarix.staging.R;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.subcommand.DummyCommand;

import java.util.ArrayList;
import java.util.List;

public class CommandListAdapter extends BaseAdapter {

    private ArrayList<Command> commandList;
    private final Context context;

    public CommandListAdapter(Context context) {
        super();
        this.context = context;
        this.commandList = new ArrayList<>();
    }

    /**
     * Replaces the contents in place and sends no change notification. Passing in the list
     * returned by getItemList would clear it before copying, which leaves it empty.
     */
    public void setData(List<Command> data) {
        commandList.clear();
        commandList.addAll(data);
    }

    @Override
    public int getCount() {
        return commandList.size();
    }

    @Override
    public Command getItem(int position) {
        return commandList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable when rows are inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows are inflated and have their views looked up; a recycled row reuses the
        // holder stored in its tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_command, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Command command = commandList.get(position);

        if(command instanceof DummyCommand) {
            // INVISIBLE rather than GONE keeps the row's height, so the placeholder still takes up
            // its slot.
            holder.card.setVisibility(View.INVISIBLE);
            return convertView;
        }

        // Visibility must be restored here because a recycled view may come from a hidden
        // placeholder row.
        holder.card.setVisibility(View.VISIBLE);
        // Numbering is 1-based and falls back to the command name when left is null or empty. For
        // example, position 0 holding a wifi command with no status is formatted with 1 and
        // "wifi".
        holder.textLeft.setText(context.getString(R.string.commandlist_left, position + 1, TextUtils.isEmpty(command.getLeft()) ? command.getName() : command.getLeft()));
        holder.textRight.setText(command.getRight());
        // A progress of -1 means indeterminate, so a determinate value is written only for other
        // values.
        holder.progressBar.setIndeterminate(command.getProgress() == -1);
        if(command.getProgress() != -1)
            holder.progressBar.setProgress(command.getProgress());

        return convertView;
    }

    public void add(Command command) {
        commandList.add(command);
    }

    /**
     * Returns the live backing list, so changes made through it alter the rows directly.
     */
    public ArrayList<Command> getItemList() {
        return commandList;
    }

    public static final class ViewHolder {
        CardView card;
        TextView textLeft;
        TextView textRight;
        ProgressBar progressBar;

        ViewHolder(View v) {
            card = v.findViewById(R.id.card);
            textLeft = v.findViewById(R.id.textLeft);
            textRight = v.findViewById(R.id.textRight);
            progressBar = v.findViewById(R.id.progress);
        }
    }
}
