/*
 * Binds a list of MangaModel to rows and, while isLoading is true, adds one loading row after
 * them. getItemViewType picks the kind by position, and that kind chooses the layout in
 * onCreateViewHolder. The adapter keeps the caller's list reference, so rows the screens add show
 * up once they notify the adapter. A long press shows the row's description as a tooltip over
 * toolTipLayout, and any earlier tooltip from this adapter is removed first.
 */
package man.appworld.vi.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import man.appworld.AppCommon;
import man.appworld.fifteen.R;
import man.appworld.module.MangaModel;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

/**
 * One row a manga (name, chapter, views and date) and, while isLoading is true, a load-more row
 * after the last one. A long press shows the manga's description as a tooltip.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_MANGA = 0;
    private static final int TYPE_LOADING = 1;

    /**
     * True while more pages may come; the screens clear it at the last page.
     */
    public boolean isLoading = true;

    private final Activity activity;
    private final ArrayList<MangaModel> arrManga;
    private final int mode;
    private final ToolTipRelativeLayout toolTipLayout;
    private ToolTipView toolTipView;

    public MangaAdap(Activity activity, ArrayList<MangaModel> arrManga, int mode, ToolTipRelativeLayout toolTipLayout) {
        this.activity = activity;
        this.arrManga = arrManga;
        this.mode = mode;
        this.toolTipLayout = toolTipLayout;
    }

    @Override
    public int getItemCount() {
        // For example, five mangas with isLoading true give six items, and position 5 is the
        // loading row.
        return arrManga.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < arrManga.size() ? TYPE_MANGA : TYPE_LOADING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == TYPE_LOADING)
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {
            };
        return new MangaHolder(inflater.inflate(R.layout.item_manga, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind.
        if (!(holder instanceof MangaHolder))
            return;

        MangaModel manga = arrManga.get(position);
        MangaHolder row = (MangaHolder) holder;
        row.txtName.setText(manga.Name);
        row.txtChapter.setText(manga.Chapter);
        String info = manga.Views;
        // Views "100" with a date D gives "100 · D". Empty views gives just D, and an empty date
        // leaves the views text alone.
        if (!AppCommon.isEmpty(manga.UpdateDate))
            info = AppCommon.isEmpty(info) ? manga.UpdateDate : info + " · " + manga.UpdateDate;
        row.txtInfo.setText(info);
        // Holders are reused for other positions, so the listener is set again on each bind to
        // capture this row's manga.
        row.itemView.setOnLongClickListener(v -> {
            showDescription(manga, v);
            return true;
        });
    }

    private void showDescription(MangaModel manga, View view) {
        // With no layout or no description nothing is shown, and an earlier tooltip stays up.
        if (toolTipLayout == null || AppCommon.isEmpty(manga.Description))
            return;

        // Removing the previous tooltip keeps at most one from this adapter on screen.
        if (toolTipView != null)
            toolTipView.remove();
        toolTipView = toolTipLayout.showToolTipForView(new ToolTip()
                .withText(manga.Description)
                .withColor(Color.parseColor("#FFF9C4"))
                .withTextColor(Color.BLACK)
                .withShadow(), view);
    }

    /**
     * Holds the three text views found once at creation, so binding does not search the row each
     * time.
     */
    private static class MangaHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final TextView txtChapter;
        final TextView txtInfo;

        MangaHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txtName);
            txtChapter = view.findViewById(R.id.txtChapter);
            txtInfo = view.findViewById(R.id.txtInfo);
        }
    }
}
